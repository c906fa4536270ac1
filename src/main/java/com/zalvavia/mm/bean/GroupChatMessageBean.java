/*
 * Holds one group-chat broadcast. The outer object keeps only data and has no type field, so
 * whatever decides the message kind has to read the type separately. Data has a setter for every
 * field, so history entries can be built field by field and shown beside live ones.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊消息：{"type":"live_broadcast","data":{...}}
 */
public class GroupChatMessageBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * socket 推送的 live_broadcast 消息，历史记录也逐字段复制成这个类型，交给同一个适配器显示。
     */
    public static class Data {

        /**
         * A String, unlike the int room and user ids, so compare it with equals.
         */
        private String msg_id;
        private int room_id;
        private int user_id;
        private String nickname;
        private String avatar;
        private String content;
        /**
         * A plain int defaulting to 0; this class gives no value a meaning.
         */
        private int msg_type;
        /**
         * Text here, not the integer seconds used by the comment models, so it is displayed or
         * parsed as a string.
         */
        private String created_at;

        public String getMsg_id() {
            return msg_id;
        }

        public void setMsg_id(String msg_id) {
            this.msg_id = msg_id;
        }

        public int getRoom_id() {
            return room_id;
        }

        public void setRoom_id(int room_id) {
            this.room_id = room_id;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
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

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getMsg_type() {
            return msg_type;
        }

        public void setMsg_type(int msg_type) {
            this.msg_type = msg_type;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }
    }
}
