/*
 * Data carries the keyword, the user id and the common parameters; only the four-argument
 * constructor sets type.
 */
package com.zalvavia.mm.bean;

/**
 * 搜索请求：首页搜索（带 type）和客服通讯录搜索（不带 type）
 * 只发送 Data 部分：{"keyword":"","user_id":0,"common":{...},"type":"android"}
 */
public class SearchBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private String keyword;
        /**
         * user_id is primitive and always serialized, 0 included, unlike the boxed user_id inside
         * common, which can be null.
         */
        private int user_id;
        private PublicBean common;
        /**
         * 三参构造不设置，为 null 时 Gson 不输出该键。
         */
        private String type;

        public Data(String keyword, int user_id, PublicBean common) {
            this.keyword = keyword;
            this.user_id = user_id;
            this.common = common;
        }

        public Data(String keyword, int user_id, PublicBean common, String type) {
            this.keyword = keyword;
            this.user_id = user_id;
            this.common = common;
            this.type = type;
        }
    }
}
