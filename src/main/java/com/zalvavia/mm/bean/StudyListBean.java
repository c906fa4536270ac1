/*
 * Maps the study course list: one entry per course with start and end times, a title and
 * thumbnail, visits and the last study record; it has a message but no code.
 */
package com.zalvavia.mm.bean;

/**
 * 学习课程列表，列表项与首页课程列表相同
 * list : [{"start_datetime":0,"end_datetime":0,"course_info":{"title":"","thumbnail":""},"visits":"","last_record_at":""}]
 */
public class StudyListBean {

    private String message;
    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {
            /**
             * 秒级时间戳
             */
            private int start_datetime;
            private int end_datetime;
            /**
             * May be null, so check it before reading title or thumbnail.
             */
            private CourseInfo course_info;
            /**
             * visits and last_record_at stay the strings that were received.
             */
            private String visits;
            private String last_record_at;

            public int getStart_datetime() {
                return start_datetime;
            }

            public int getEnd_datetime() {
                return end_datetime;
            }

            public CourseInfo getCourse_info() {
                return course_info;
            }

            public String getVisits() {
                return visits;
            }

            public String getLast_record_at() {
                return last_record_at;
            }

            public static class CourseInfo {
                private String title;
                private String thumbnail;

                public String getTitle() {
                    return title;
                }

                public String getThumbnail() {
                    return thumbnail;
                }
            }
        }
    }
}
