/*
 * Unlike the other wrappers here, the outer class holds only Data. The dev number and the
 * PublicBean sit inside Data, next to a String that is also named data.
 */
package com.zalvavia.mm.bean;

public class DecryptDataBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * Shares its name with the outer field, so outer.getData().getData() returns this String,
         * while outer.getData() returns the Data object.
         */
        private String data;
        private Integer dev;
        private PublicBean common;

        /**
         * Takes the String first, then dev, then common, and assigns each as given with no checks.
         */
        public Data(String data, Integer dev, PublicBean common) {
            this.data = data;
            this.dev = dev;
            this.common = common;
        }

        public Integer getDev() {
            return dev;
        }

        public void setDev(Integer dev) {
            this.dev = dev;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

    }
}
