/*
 * Holds the live room detail response: a cover image, the teacher name, a follow flag, the anchor
 * id and an introduction for one room.
 */
package com.zalvavia.mm.bean;

/**
 * 用户端直播间详情（/apiC2/live/detail）的返回
 * data : {"cover":"","teacher_name":"","is_followed":0,"anchor_id":1,"intro":""}
 */
public class LiveDetailResultBean {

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

    public static class Data {
        private String cover;
        private String teacher_name;
        /**
         * 是否关注 0：未关注；1：已关注
         */
        private Integer is_followed;
        private int anchor_id;
        private String intro;

        public String getCover() {
            return cover;
        }

        public String getTeacher_name() {
            return teacher_name;
        }

        /**
         * Returns the boxed flag, so unboxing it to compare with 1 throws NullPointerException
         * when the key was absent; check for null first or compare with equals.
         */
        public Integer getIs_followed() {
            return is_followed;
        }

        public int getAnchor_id() {
            return anchor_id;
        }

        public String getIntro() {
            return intro;
        }
    }
}
