/*
 * Maps the customer service message history: each entry is a text, image, quote reply or course
 * card, marked as sent by the user or by service, and the card fields are filled only for course
 * cards.
 */
package com.zalvavia.mm.bean;

/**
 * 客服消息历史（/apiC2/message/getServiceMessageList）
 * data : {"list":[{"type":1,"content":"","source":1,"created_at":"","title":"","lecturer_name":"","thumbnail":"",
 * "start_datetime":"","course_end_time":"","access_end_time":"","column_course_plan_id":0,"course_id":0,"column_id":0,"column_plan_id":0}]}
 */
public class ServiceMessageBean {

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
             * 1 文本，2 图片，5 引用回复，7 课程卡片
             */
            private Integer type;
            private String content;
            /**
             * 0 用户发送，1 客服发送
             */
            private Integer source;
            /**
             * Kept as the raw string sent by the server.
             */
            private String created_at;
            // 以下为课程卡片（type 7）的字段
            private String title;
            private String lecturer_name;
            private String thumbnail;
            private String start_datetime;
            private String course_end_time;
            private String access_end_time;
            /**
             * These ids are Integer; compare two of them with equals, because == compares
             * references and fails for values outside -128 to 127.
             */
            private Integer column_course_plan_id;
            private Integer course_id;
            private Integer column_id;
            private Integer column_plan_id;

            public Integer getType() {
                return type;
            }

            public String getContent() {
                return content;
            }

            public Integer getSource() {
                return source;
            }

            public String getCreated_at() {
                return created_at;
            }

            public String getTitle() {
                return title;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public String getThumbnail() {
                return thumbnail;
            }

            public String getStart_datetime() {
                return start_datetime;
            }

            public String getCourse_end_time() {
                return course_end_time;
            }

            public String getAccess_end_time() {
                return access_end_time;
            }

            public Integer getColumn_course_plan_id() {
                return column_course_plan_id;
            }

            public Integer getCourse_id() {
                return course_id;
            }

            public Integer getColumn_id() {
                return column_id;
            }

            public Integer getColumn_plan_id() {
                return column_plan_id;
            }
        }
    }
}
