/*
 * Holds the My Courses entry check response, whose single object my_kecheng gives a boxed status
 * code and a url.
 */
package com.zalvavia.mm.bean;

/**
 * “我的课程”入口查询的返回（明文 GET，不走加密）
 * {"my_kecheng":{"code":200,"url":""}}
 */
public class MyClassShowBean {

    private MyKecheng my_kecheng;

    public MyKecheng getMy_kecheng() {
        return my_kecheng;
    }

    public static class MyKecheng {
        private Integer code;
        private String url;

        public Integer getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }
    }
}
