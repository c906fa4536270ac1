/*
 * Read-only response to following or unfollowing a live room; only data.is_followed decides the
 * new state.
 */
package com.zalvavia.mm.bean;

/**
 * 直播间关注/取消关注
 */
public class FollowSuccessBean {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * 1 已关注，其他为未关注
     */
    public static class Data {

        /**
         * A missing field reads as 0, which counts as not followed.
         */
        private int is_followed;

        public int getIs_followed() {
            return is_followed;
        }
    }
}
