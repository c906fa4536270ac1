/*
 * Read-only model of the home-page series course list. data is a flat list of series entries, each
 * with display text, counts and a payment_type that decides how the entry is treated.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 首页系列课
 */
public class IndexSeriesColumnBean {

    private int code;
    private String message;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Data> getData() {
        return data;
    }

    /**
     * payment_type：0 付费，1 免费，2 已购买
     */
    public static class Data {

        private int id;
        private String name;
        private String thumbnail;
        private String merchant_name;
        /**
         * Text, shown as received, while series_column_count below is an int.
         */
        private String visit;
        private int series_column_count;
        /**
         * Values outside 0 to 2 have no meaning here. A missing field reads as 0, the same as
         * paid.
         */
        private int payment_type;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getMerchant_name() {
            return merchant_name;
        }

        public String getVisit() {
            return visit;
        }

        public int getSeries_column_count() {
            return series_column_count;
        }

        public int getPayment_type() {
            return payment_type;
        }
    }
}
