/*
 * Request parameters for the categorized live list, filled through setters on the nested Data
 * before it is serialized; the outer class has no fields of its own.
 */
package com.zalvavia.mm.bean;

/**
 * 分类直播列表（/apiC2/live/list）的请求参数，调用方直接发送 Data（不带 common）
 * data : {"category_id":0,"page":1,"limit":10,"keyword":""}
 */
public class LiveSeriesColumnListBean {

    public static class Data {
        /**
         * Any setter left uncalled keeps its default, 0 for the int fields and null for keyword.
         */
        private int category_id;
        private int page;
        private int limit;
        private String keyword;

        public void setCategory_id(int category_id) {
            this.category_id = category_id;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }
}
