/*
 * Carousel response: a status code, a message and a list of entries, each with an img_url and an
 * h5_url.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 首页轮播图
 */
public class BannerBean {

    private int code;
    private String message;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when the response has no data field, so check it before building the carousel.
     */
    public List<Data> getData() {
        return data;
    }

    public static class Data {

        private String img_url;
        private String h5_url;

        public String getImg_url() {
            return img_url;
        }

        public String getH5_url() {
            return h5_url;
        }
    }
}
