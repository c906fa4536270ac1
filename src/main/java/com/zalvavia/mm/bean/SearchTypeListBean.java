/*
 * Pairs a dev value with Data, which names a search type, such as allStation in the sample, and
 * carries the shared PublicBean block; the outer class is filled through setters, and Data is
 * created through its two-argument constructor.
 */
package com.zalvavia.mm.bean;

/**
 * 获取/全局搜索页搜索项 数据
 */
public class SearchTypeListBean {


    /**
     * data : {"type":"allStation","common":{"longitude":0,"from_client":"3","latitude":0}}
     * dev : 0
     */

    private Data data;
    private Integer dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    public static class Data {
        /**
         * type : allStation
         * common : {"longitude":0,"from_client":"3","latitude":0}
         */

        private String type;
        private PublicBean common;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        /**
         * Data has no no-argument constructor, so each instance is built with both the type string
         * and the common block; type is stored as given, with no check against a fixed set.
         */
        public Data(String type, PublicBean common) {
            this.type = type;
            this.common = common;
        }
    }
}
