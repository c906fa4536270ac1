/*
 * Request body for the home live list, fixed through the constructor and serialized as is, with no
 * getters or setters.
 */
package com.zalvavia.mm.bean;

/**
 * 首页直播列表（/apiC2/index/liveList）的请求参数，整个对象直接发送
 * {"user_id":0,"keyword":"","limit":10}
 */
public class LiveListBean {

    private int user_id;
    private String keyword;
    private int limit;

    public LiveListBean(int user_id, String keyword, int limit) {
        this.user_id = user_id;
        this.keyword = keyword;
        this.limit = limit;
    }
}
