/*
 * Maps the detail response of one series course down to its link_url, which is read through
 * getData().
 */
package com.zalvavia.mm.bean;

/**
 * 系列课课程详情（/apiC2/series/seriesCourseInfo），调用方只读 link_url
 */
public class SeriesCourseInfoBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String link_url;

        public String getLink_url() {
            return link_url;
        }
    }
}
