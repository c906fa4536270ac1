/*
 * Holds the purchase record list response: Data wraps orders, each with an order id, course and
 * lecturer names, total and updated course counts, purchase time, amount paid and a thumbnail.
 */
package com.zalvavia.mm.bean;

/**
 * 购买记录（/apiC2/series/payOrderList）的返回
 * data : {"list":[{"order_id":1,"course_name":"","lecturer_name":"","total_course_count":10,"updated_course_count":5,
 * "purchase_time":"","pay_money":"0.00","thumbnail":""}]}
 */
public class PayOrderListBean {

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
            private int order_id;
            private String course_name;
            private String lecturer_name;
            /**
             * Two independent ints, for example 10 and 5 in the sample; nothing here keeps
             * updated_course_count at or below total_course_count, and both read as 0 when absent.
             */
            private int total_course_count;
            private int updated_course_count;
            /**
             * The purchase time is passed through as the server's string, with no parsing here.
             */
            private String purchase_time;
            /**
             * The amount stays a decimal string such as "0.00"; keep it as text for display, or
             * parse it with BigDecimal, since float would round.
             */
            private String pay_money;
            private String thumbnail;

            public int getOrder_id() {
                return order_id;
            }

            public String getCourse_name() {
                return course_name;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public int getTotal_course_count() {
                return total_course_count;
            }

            public int getUpdated_course_count() {
                return updated_course_count;
            }

            public String getPurchase_time() {
                return purchase_time;
            }

            public String getPay_money() {
                return pay_money;
            }

            public String getThumbnail() {
                return thumbnail;
            }
        }
    }
}
