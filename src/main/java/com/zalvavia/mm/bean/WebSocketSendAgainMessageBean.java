/*
 * Outgoing customer-service chat message for the socket. The caller sets source and type on the
 * outer object, then fills the nested Data and its User through getData() and getUser(). Only the
 * nested objects have getters and every scalar is write-only, so the object exists to be
 * serialised and sent.
 */
package com.zalvavia.mm.bean;

/**
 * 客服聊天 socket 发送的用户消息
 * {"source":"android","type":"userService","data":{"user_id":0,"content":"","source":0,"service_id":0,"state":0,"type":1,
 * "user":{"user_id":0,"name":""}}}
 * 调用方先 getData()、getUser() 再逐项填写，所以两者一开始就不为 null。
 */
public class WebSocketSendAgainMessageBean {

    private String source;
    private String type;
    /**
     * Created eagerly so getData() is never null unless setData(null) is called.
     */
    private Data data = new Data();

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    /**
     * Replaces the whole nested object, dropping anything already written through getData().
     */
    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int user_id;
        private String content;
        /**
         * 0 用户发送
         */
        private int source;
        private int service_id;
        private int state;
        /**
         * 1 文本，2 图片
         */
        private int type;
        /**
         * Created eagerly like data, so getData().getUser() can be chained at once.
         */
        private User user = new User();

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setSource(int source) {
            this.source = source;
        }

        public void setService_id(int service_id) {
            this.service_id = service_id;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * Content kind inside data (1 text, 2 image), separate from the string type on the outer
         * object.
         */
        public void setType(int type) {
            this.type = type;
        }

        public User getUser() {
            return user;
        }

        public static class User {
            private int user_id;
            private String name;

            public void setUser_id(int user_id) {
                this.user_id = user_id;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
