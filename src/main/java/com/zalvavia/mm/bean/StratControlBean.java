/*
 * Maps the startup switches that turn app features on or off: the forum page, comments, activation
 * codes, live, and the course_back flag.
 */
package com.zalvavia.mm.bean;

/**
 * 启动开关（/apiC2/common/startControl）
 * data : {"show_pick":true,"show_comment":true,"show_activation_code":true,"show_live":true,"course_back":true}
 */
public class StratControlBean {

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
        /**
         * 是否显示论坛页
         */
        private boolean show_pick;
        /**
         * Primitive booleans default to false, so any switch missing from the response turns its
         * feature off.
         */
        private boolean show_comment;
        private boolean show_activation_code;
        private boolean show_live;
        private boolean course_back;

        public boolean isShow_pick() {
            return show_pick;
        }

        public boolean isShow_comment() {
            return show_comment;
        }

        public boolean isShow_activation_code() {
            return show_activation_code;
        }

        public boolean isShow_live() {
            return show_live;
        }

        public boolean isCourse_back() {
            return course_back;
        }
    }
}
