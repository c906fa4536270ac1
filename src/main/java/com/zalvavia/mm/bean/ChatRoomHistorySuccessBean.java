/*
 * Response whose data block lists past chat messages. Each message has a message id, room, sender
 * id, nickname, avatar, text, type and creation time.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊历史记录（调用方不检查 code）
 */
public class ChatRoomHistorySuccessBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * The fully qualified java.util.List is required here because the nested class List
         * shadows that name inside Data.
         */
        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {

            private String msg_id;
            private int room_id;
            private int user_id;
            private String nickname;
            private String avatar;
            private String content;
            /**
             * An int code whose values are not interpreted in this class.
             */
            private int msg_type;
            /**
             * Kept as the server's string, unparsed.
             */
            private String created_at;

            public String getMsg_id() {
                return msg_id;
            }

            public int getRoom_id() {
                return room_id;
            }

            public int getUser_id() {
                return user_id;
            }

            public String getNickname() {
                return nickname;
            }

            public String getAvatar() {
                return avatar;
            }

            public String getContent() {
                return content;
            }

            public int getMsg_type() {
                return msg_type;
            }

            public String getCreated_at() {
                return created_at;
            }
        }
    }
}
