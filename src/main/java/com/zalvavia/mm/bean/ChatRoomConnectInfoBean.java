/*
 * Wraps a nested Data record and a dev number. Data holds two primitive int ids, user_id and
 * room_id, and five Strings, and a single seven-argument constructor sets all of them. Unlike most
 * Data types in this package, this Data has no PublicBean field.
 */
package com.zalvavia.mm.bean;

public class ChatRoomConnectInfoBean {

    private Data data;
    private Integer dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    public static class Data {
        /**
         * A primitive int, as room_id is, so it defaults to 0 and can never hold null.
         */
        private int user_id;
        private String chat_uid;
        private int room_id;
        private String nickname;
        private String avatar;
        private String user_role;
        private String room_name;

        /**
         * The two ints are interleaved with Strings in the order user_id, chat_uid, room_id and so
         * on. Swapping chat_uid with nickname or any later String argument still compiles, so
         * check argument positions at each call site.
         */
        public Data(int user_id, String chat_uid, int room_id,  String nickname, String avatar, String user_role, String room_name) {
            this.user_id = user_id;
            this.chat_uid = chat_uid;
            this.room_id = room_id;
            this.nickname = nickname;
            this.avatar = avatar;
            this.user_role = user_role;
            this.room_name = room_name;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public int getRoom_id() {
            return room_id;
        }

        public void setRoom_id(int room_id) {
            this.room_id = room_id;
        }

        public String getChat_uid() {
            return chat_uid;
        }

        public void setChat_uid(String chat_uid) {
            this.chat_uid = chat_uid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getUser_role() {
            return user_role;
        }

        public void setUser_role(String user_role) {
            this.user_role = user_role;
        }

        public String getRoom_name() {
            return room_name;
        }

        public void setRoom_name(String room_name) {
            this.room_name = room_name;
        }

    }
}
