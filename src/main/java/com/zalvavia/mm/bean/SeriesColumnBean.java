/*
 * Pairs a dev value with Data, which holds a user id, an id and the shared PublicBean block; Data
 * is built through its three-argument constructor, and the outer object is filled through setters.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课试看集数
 */
public class SeriesColumnBean {


    /**
     * data : {"id":1,"user_id":0,"common":{"longitude":2,"from_client":"4","latitude":3}}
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
         * id : 1
         * user_id : 0
         * common : {"longitude":2,"from_client":"4","latitude":3}
         */
        private Integer user_id;
        private Integer id;
        private PublicBean common;


        /**
         * Arguments run user_id then id, the reverse of the sample's key order, and both are
         * Integer, so new Data(5, 9, common) sets user_id to 5 and id to 9, while swapping them
         * compiles and silently exchanges the two.
         */
        public Data(Integer user_id, Integer id, PublicBean common) {
            this.user_id = user_id;
            this.id = id;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }

}
