/*
 * Maps the column list and column search responses, which share one shape: code, message and
 * data.list of columns, each with a name, merchant, visit count, course count, payment type and
 * free period.
 */
package com.zalvavia.mm.bean;

/**
 * 公开课栏目列表 / 栏目搜索的返回（/apiC2/series/seriesColumnList、/apiC2/series/seriesColumnSearch）
 * data : {"list":[{"id":1,"name":"","thumbnail":"","merchant_name":"","visit":"","series_column_count":0,"payment_type":0,"free_period":""}]}
 */
public class SericesColumnListBean {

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
             * Reads 0 when the key is absent.
             */
            private int id;
            private String name;
            private String thumbnail;
            private String merchant_name;
            private String visit;
            private int series_column_count;
            /**
             * 0 付费，1 免费，2 已购买；可能为 null
             */
            private Integer payment_type;
            private String free_period;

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

            public Integer getPayment_type() {
                return payment_type;
            }

            public String getFree_period() {
                return free_period;
            }
        }
    }
}
