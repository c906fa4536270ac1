/*
 * Maps the column comment list: a count plus one entry per comment with the avatar, author, time,
 * text, the title of the course commented on, and a rating.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课栏目评论列表（/apiC2/series/seriesColumnCommentList）
 * data : {"count":1,"list":[{"headimgurl":"","user_name":"","created_at":1700000000,"content":"","course_detail":{"title":""},"rating":5.0}]}
 */
public class SeriesCourseCommentListResultBean {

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
        private int count;
        /**
         * 这里的 List 指本类的内部类，java.util.List 要写全名
         */
        private java.util.List<List> list;

        public int getCount() {
            return count;
        }

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {
            private String headimgurl;
            private String user_name;
            /**
             * 秒级时间戳
             */
            private int created_at;
            private String content;
            /**
             * May be null, so read getTitle only after a null check.
             */
            private CourseDetail course_detail;
            private float rating;

            public String getHeadimgurl() {
                return headimgurl;
            }

            public String getUser_name() {
                return user_name;
            }

            public int getCreated_at() {
                return created_at;
            }

            public String getContent() {
                return content;
            }

            public CourseDetail getCourse_detail() {
                return course_detail;
            }

            public float getRating() {
                return rating;
            }

            public static class CourseDetail {
                private String title;

                public String getTitle() {
                    return title;
                }
            }
        }
    }
}
