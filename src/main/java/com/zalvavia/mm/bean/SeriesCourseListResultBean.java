/*
 * Maps one page of a column's courses, each with an id, a title and a payment state, plus a total
 * count across all pages.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课课程列表返回（/apiC2/series/seriesCourseList）
 * data : {"list":[{"id":1,"title":"","is_payment":1}],"count":1}
 */
public class SeriesCourseListResultBean {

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
        /**
         * 所有页的总数，不是本页条数
         */
        private int count;

        public java.util.List<List> getList() {
            return list;
        }

        public int getCount() {
            return count;
        }

        public static class List {
            private int id;
            private String title;
            /**
             * 0 付费未购买，1 免费，2 已购买
             */
            private int is_payment;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public int getIs_payment() {
                return is_payment;
            }
        }
    }
}
