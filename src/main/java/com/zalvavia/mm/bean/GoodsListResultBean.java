/*
 * Only the nested Data is defined. The outer class has no fields and just groups Data, which is
 * parsed on its own.
 */
package com.zalvavia.mm.bean;

/**
 * 主播端直播间商品列表（调用方只用到 Data）
 */
public class GoodsListResultBean {


    public static class Data {

        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        /**
         * status 1 上架，0 下架；price 按整数累加成总价。
         */
        public static class List {

            private int relation_id;
            private String title;
            private String price_text;
            /**
             * A plain int, so values other than 1 and 0 pass through unchanged.
             */
            private int status;
            private String cover;
            private String spec;
            /**
             * price_text is kept separately for display and is never derived from this number
             * here.
             */
            private int price;

            public int getRelation_id() {
                return relation_id;
            }

            public String getTitle() {
                return title;
            }

            public String getPrice_text() {
                return price_text;
            }

            public int getStatus() {
                return status;
            }

            public String getCover() {
                return cover;
            }

            public String getSpec() {
                return spec;
            }

            public int getPrice() {
                return price;
            }
        }
    }
}
