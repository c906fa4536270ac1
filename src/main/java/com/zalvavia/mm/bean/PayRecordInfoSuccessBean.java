/*
 * Holds one purchase record detail response: Data flattens the order into course and lecturer
 * names, lesson counts, purchase time, three price strings, an order number and a payment channel
 * label.
 */
package com.zalvavia.mm.bean;

/**
 * 购买记录详情（/apiC2/series/payOrderDetail）的返回
 * data : {"thumbnail":"","course_name":"","lecturer_name":"","total_course_count":10,"updated_course_count":5,"purchase_time":"",
 * "pay_money":"0.00","guide_price":"0.00","order_no":"","current_price":"0.00","pay_channel_text":""}
 */
public class PayRecordInfoSuccessBean {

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
        private String thumbnail;
        private String course_name;
        private String lecturer_name;
        private int total_course_count;
        private int updated_course_count;
        private String purchase_time;
        /**
         * The three price fields are decimal strings like "0.00"; comparing guide_price with
         * current_price needs BigDecimal parsing, since string comparison puts "10.00" before
         * "9.00".
         */
        private String pay_money;
        private String guide_price;
        /**
         * The order number is text, so leading zeros and long values survive that an int would
         * lose.
         */
        private String order_no;
        private String current_price;
        /**
         * A ready-made label for the payment channel, shown as sent rather than mapped from a
         * code.
         */
        private String pay_channel_text;

        public String getThumbnail() {
            return thumbnail;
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

        public String getGuide_price() {
            return guide_price;
        }

        public String getOrder_no() {
            return order_no;
        }

        public String getCurrent_price() {
            return current_price;
        }

        public String getPay_channel_text() {
            return pay_channel_text;
        }
    }
}
