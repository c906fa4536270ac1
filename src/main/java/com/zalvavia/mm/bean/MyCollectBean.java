/*
 * Request parameters for the series course collection list: Data is built once through its
 * constructor and carries the shared common parameters alongside the user id, paging and type.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课收藏列表（/apiC2/series/seriesCourseCollectList）的请求参数，调用方发送 getData()
 * data : {"user_id":0,"page":1,"size":10,"type":1,"common":{...}}
 */
public class MyCollectBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Every field is fixed at construction, and Data has no setters or getters.
     */
    public static class Data {
        private int user_id;
        private int page;
        private int size;
        private int type;
        private PublicBean common;

        public Data(int user_id, int page, int size, int type, PublicBean common) {
            this.user_id = user_id;
            this.page = page;
            this.size = size;
            this.type = type;
            this.common = common;
        }
    }
}
