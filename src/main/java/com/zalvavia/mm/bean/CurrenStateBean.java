/*
 * Wraps a nested Data and a dev number. Data holds two Strings, android_id and state, and unlike
 * most Data types in this package it has no PublicBean.
 */
package com.zalvavia.mm.bean;

public class CurrenStateBean {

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
        private String android_id;
        /**
         * A free-form String, and nothing here enforces a set of allowed values.
         */
        private String state;

        /**
         * Both arguments are Strings, so passing them in swapped order compiles without error.
         */
        public Data(String android_id, String state) {
            this.android_id = android_id;
            this.state = state;
        }

        public String getAndroid_id() {
            return android_id;
        }

        public void setAndroid_id(String android_id) {
            this.android_id = android_id;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

    }
}
