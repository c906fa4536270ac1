/*
 * Shared common parameters nested in request Data objects, fixed at construction with no getters
 * or setters.
 */
package com.zalvavia.mm.bean;

/**
 * 公共参数 common，几乎每个请求的 data 里都带着它
 * common : {"android_id":"<deviceId>","user_id":0}
 * user_id 为 null 时 Gson 不输出该键；from_h5 只有 H5 链接登录时才设置（键名为推测）。
 */
public class PublicBean {

    private String android_id;
    private Integer user_id;
    private Integer from_h5;

    public PublicBean(String android_id, Integer user_id) {
        this.android_id = android_id;
        this.user_id = user_id;
    }

    /**
     * The primitive argument is boxed into from_h5, while the two-argument constructor leaves it
     * null.
     */
    public PublicBean(String android_id, Integer user_id, int from_h5) {
        this.android_id = android_id;
        this.user_id = user_id;
        this.from_h5 = from_h5;
    }
}
