/*
 * Holds the study record list response: Data gives a count and a list of records, each tying a
 * series column id and course id to a nested Course summary, watch progress in seconds, the last
 * update time and a merchant name. Reaching a course title means walking data, then list, then
 * course, and any of them is null when its key is absent.
 */
package com.zalvavia.mm.bean;

/**
 * 学习记录（/apiC2/series/recordList）的返回
 * data : {"count":1,"list":[{"series_column_id":1,"course_id":1,"course":{"id":1,"title":"","course_number":1,"thumbnail":""},
 * "resource_total_times":600,"times":120,"updated_at":"","merchant_name":""}]}
 */
public class InvitationStudyListBean {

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
         * The count comes from the server separately from list; nothing here ties it to
         * list.size(), and it reads as 0 when absent.
         */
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
            private int series_column_id;
            private int course_id;
            private Course course;
            /**
             * 总时长、已观看时长，单位秒
             */
            private int resource_total_times;
            /**
             * Seconds already watched. Both counters are int, so 120 / 600 gives 0 by integer
             * division; casting one side gives 0.2, and a total of 0 must be checked before
             * dividing.
             */
            private int times;
            private String updated_at;
            private String merchant_name;

            public int getSeries_column_id() {
                return series_column_id;
            }

            public int getCourse_id() {
                return course_id;
            }

            public Course getCourse() {
                return course;
            }

            public int getResource_total_times() {
                return resource_total_times;
            }

            public int getTimes() {
                return times;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public String getMerchant_name() {
                return merchant_name;
            }

            /**
             * Nested course summary; the course field is null when the record has no course
             * object.
             */
            public static class Course {
                private int id;
                private String title;
                private int course_number;
                private String thumbnail;

                public int getId() {
                    return id;
                }

                public String getTitle() {
                    return title;
                }

                public int getCourse_number() {
                    return course_number;
                }

                public String getThumbnail() {
                    return thumbnail;
                }
            }
        }
    }
}
