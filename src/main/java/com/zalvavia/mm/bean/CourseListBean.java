/*
 * Read-only model of today's course list response, plus two values the client works out for
 * itself. The server's millisecond time travels beside data, while each item's start and end are
 * in seconds, so comparing them needs a factor of 1000. playStatus and time_difference are the
 * only mutable fields, and both stay 0 until a setter runs.
 */
package com.zalvavia.mm.bean;

/**
 * 今日课程列表，time 为服务器毫秒时间
 */
public class CourseListBean {

    private int code;
    private String message;
    private Data data;
    /**
     * Kept as a String, so it must be parsed as a long before any arithmetic. A millisecond epoch
     * value is far above the int limit of 2147483647.
     */
    private String time;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public String getTime() {
        return time;
    }

    public static class Data {

        private java.util.List<List> list;
        /**
         * Read separately from list.size(); the two are not checked against each other here.
         */
        private int count;

        public java.util.List<List> getList() {
            return list;
        }

        public int getCount() {
            return count;
        }

        /**
         * 时间均为秒；playStatus 和 time_difference 由列表适配器根据服务器时间算出。
         */
        public static class List {

            private int id;
            private int course_id;
            private int column_id;
            private int column_plan_id;
            private int type;
            private String lecturer_name;
            /**
             * Text rather than a number, so it is shown as received and never added up.
             */
            private String visits;
            /**
             * Seconds, so scale by 1000L before comparing with the millisecond server time. For
             * example, a start of 1000 lines up with a time of 1000000.
             */
            private int start_datetime;
            private int end_datetime;
            private int lave_lang_at;
            private CourseInfo course_info;
            /**
             * Plain int defaulting to 0. Nothing here limits its range, so the meaning of each
             * value belongs to whatever sets it.
             */
            private int playStatus;
            /**
             * Also 0 by default, which looks the same as a real zero difference.
             */
            private int time_difference;

            public int getId() {
                return id;
            }

            public int getCourse_id() {
                return course_id;
            }

            public int getColumn_id() {
                return column_id;
            }

            public int getColumn_plan_id() {
                return column_plan_id;
            }

            public int getType() {
                return type;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public String getVisits() {
                return visits;
            }

            public int getStart_datetime() {
                return start_datetime;
            }

            public int getEnd_datetime() {
                return end_datetime;
            }

            public int getLave_lang_at() {
                return lave_lang_at;
            }

            public CourseInfo getCourse_info() {
                return course_info;
            }

            public int getPlayStatus() {
                return playStatus;
            }

            public void setPlayStatus(int playStatus) {
                this.playStatus = playStatus;
            }

            public int getTime_difference() {
                return time_difference;
            }

            public void setTime_difference(int time_difference) {
                this.time_difference = time_difference;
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
