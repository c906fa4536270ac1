/*
 * Holds the live room goods list response: Data wraps a list of goods, each with an id, cover,
 * title and price.
 */
package com.zalvavia.mm.bean;

/**
 * 直播间商品列表（/apiC2/live/goods/list）的返回
 * data : {"list":[{"goods_id":1,"title":"","cover":"","price":"0.00"}]}
 */
public class LiveUserGoodsResultBean {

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
            private int goods_id;
            private String cover;
            private String title;
            /**
             * The price stays a decimal string such as "0.00", which keeps both fraction digits
             * for display; parse it with BigDecimal rather than float before doing sums.
             */
            private String price;

            public int getGoods_id() {
                return goods_id;
            }

            public String getCover() {
                return cover;
            }

            public String getTitle() {
                return title;
            }

            public String getPrice() {
                return price;
            }
        }
    }
}
