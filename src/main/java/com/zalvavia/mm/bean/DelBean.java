/*
 * Wraps a nested Data and a dev number. Data carries one primitive int id and a PublicBean, and
 * its only constructor requires both.
 */
package com.zalvavia.mm.bean;

public class DelBean {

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
         * A primitive int, so it defaults to 0 and cannot be null. A deliberate 0 cannot be told
         * apart from an unset id.
         */
        private int id;
        private PublicBean common;

        public Data(int id, PublicBean common) {
            this.id = id;
            this.common = common;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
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
