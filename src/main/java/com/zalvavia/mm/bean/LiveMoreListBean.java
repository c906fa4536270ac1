/*
 * Holds the categorized live list response: Data wraps a list of entries, each identifying a live
 * room and a session, with a title, teacher name, display count and cover.
 */
package com.zalvavia.mm.bean;

/**
 * 分类直播列表（/apiC2/live/list）的返回
 * data : {"list":[{"live_room_id":1,"live_session_id":1,"title":"","teacher_name":"","display_count":0,"cover":""}]}
 */
public class LiveMoreListBean {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * 这里的 List 指本类的内部类，java.util.List 要写全名
         */
        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {
            /**
             * The room id and the session id together identify an entry; either one reads as 0
             * rather than null when absent.
             */
            private int live_room_id;
            private int live_session_id;
            private String title;
            private String teacher_name;
            /**
             * Held as a String, so it is shown as sent and must be parsed before any arithmetic;
             * it is null when the key is absent.
             */
            private String display_count;
            private String cover;

            public int getLive_room_id() {
                return live_room_id;
            }

            public int getLive_session_id() {
                return live_session_id;
            }

            public String getTitle() {
                return title;
            }

            public String getTeacher_name() {
                return teacher_name;
            }

            public String getDisplay_count() {
                return display_count;
            }

            public String getCover() {
                return cover;
            }
        }
    }
}
