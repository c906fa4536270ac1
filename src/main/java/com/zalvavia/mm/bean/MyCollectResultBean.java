/*
 * Holds the series course collection list response: Data wraps entries, each naming a collected
 * course with its column and course ids, title, lecturer, course number, thumbnail and a nested
 * Uswr watch progress object.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课收藏列表的返回
 * data : {"list":[{"id":1,"series_column_id":1,"series_course_id":1,"course_title":"","lecturer_name":"","course_number":1,
 * "thumbnail":"","uswr":{"resource_total_times":600,"progress_times":120}}]}
 */
public class MyCollectResultBean {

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
             * 调用方判空，用包装类型
             */
            private Integer id;
            /**
             * Unlike id, these ids are primitive and read as 0 when absent.
             */
            private int series_column_id;
            private int series_course_id;
            private String course_title;
            private String lecturer_name;
            private int course_number;
            private String thumbnail;
            /**
             * Null when the entry has no uswr object, so check it before reading progress.
             */
            private Uswr uswr;

            public Integer getId() {
                return id;
            }

            public int getSeries_column_id() {
                return series_column_id;
            }

            public int getSeries_course_id() {
                return series_course_id;
            }

            public String getCourse_title() {
                return course_title;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public int getCourse_number() {
                return course_number;
            }

            public String getThumbnail() {
                return thumbnail;
            }

            public Uswr getUswr() {
                return uswr;
            }

            /**
             * 观看进度，单位秒
             */
            public static class Uswr {
                private int resource_total_times;
                /**
                 * With the sample 120 of 600 seconds, progress_times * 100 / resource_total_times
                 * gives 20 in int arithmetic; multiplying first matters, since 120 / 600 * 100
                 * gives 0, and a total of 0 throws ArithmeticException.
                 */
                private int progress_times;

                public int getResource_total_times() {
                    return resource_total_times;
                }

                public int getProgress_times() {
                    return progress_times;
                }
            }
        }
    }
}
