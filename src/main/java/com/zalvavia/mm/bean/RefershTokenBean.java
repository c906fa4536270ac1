/*
 * Wraps a refresh token string in Data and pairs it with an int dev value; both objects can be
 * built only through their argument constructors, then read or replaced through accessors.
 */
package com.zalvavia.mm.bean;

/**
 * 刷新短token，生成新的短token
 */
public class RefershTokenBean {



    public RefershTokenBean(Data data, int dev) {
        this.data = data;
        this.dev = dev;
    }

    /**
     * data : {"refresh_token":"1"}
     * dev : 0
     */



    private Data data;
    /**
     * dev is a primitive int, so it always holds a number and cannot be null, unlike the boxed dev
     * in the other request beans.
     */
    private int dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int getDev() {
        return dev;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }

    public static class Data {
        /**
         * refresh_token : 1
         */

        private String refresh_token;

        public String getRefresh_token() {
            return refresh_token;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        public Data(String refresh_token) {
            this.refresh_token = refresh_token;
        }
    }
}
