/*
 * Holds the app open statistic response, where Data nests an android object carrying two counters.
 */
package com.zalvavia.mm.bean;

/**
 * 打开 app 的统计的返回
 * data : {"android":{"pv":0,"uv":0}}
 */
public class OpenAppSuccessBean {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Null when the response has no android key, so check it before reading pv or uv; missing
         * counters read as 0.
         */
        private Android android;

        public Android getAndroid() {
            return android;
        }

        public static class Android {
            /**
             * 人次
             */
            private int pv;
            /**
             * 人数
             */
            private int uv;

            public int getPv() {
                return pv;
            }

            public int getUv() {
                return uv;
            }
        }
    }
}
