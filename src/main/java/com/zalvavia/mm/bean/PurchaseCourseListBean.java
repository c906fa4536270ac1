/*
 * Holds the purchased course list response: Data gives a count plus a list of entries, each with a
 * series column id, course title, updated course count, purchase time, lecturer name and
 * thumbnail.
 */
package com.zalvavia.mm.bean;

/**
 * 已购课程（/apiC2/series/purchasedCourseList）的返回
 * data : {"count":1,"list":[{"series_column_id":1,"course_title":"","updated_course_count":5,"purchase_time":"",
 * "lecturer_name":"","thumbnail":""}]}
 */
public class PurchaseCourseListBean {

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
         * The count arrives beside list rather than being derived from it, so it can differ from
         * list.size(); it reads as 0 when absent.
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
            /**
             * The series column id is the only identifier in each entry, and it reads as 0 when
             * absent.
             */
            private int series_column_id;
            private String course_title;
            /**
             * Unlike the purchase record list, only the updated count is sent here, with no total
             * beside it.
             */
            private int updated_course_count;
            private String purchase_time;
            private String lecturer_name;
            private String thumbnail;

            public int getSeries_column_id() {
                return series_column_id;
            }

            public String getCourse_title() {
                return course_title;
            }

            public int getUpdated_course_count() {
                return updated_course_count;
            }

            public String getPurchase_time() {
                return purchase_time;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public String getThumbnail() {
                return thumbnail;
            }
        }
    }
}
