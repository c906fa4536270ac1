/*
 * Builds the comment request for one series course; the caller wraps a fully built Data, and only
 * that Data is sent.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课课程评论（/apiC2/series/seriesCourseComment），只发送 Data 部分
 * {"user_id":0,"course_id":0,"content":"","rating":5.0,"common":{...}}
 */
public class SeriesCourseCommentBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int user_id;
        private int course_id;
        private String content;
        private float rating;
        private PublicBean common;

        /**
         * Every value is fixed here, and Data has no getters or setters, so changing a value means
         * building a new Data.
         */
        public Data(int user_id, int course_id, String content, float rating, PublicBean common) {
            this.user_id = user_id;
            this.course_id = course_id;
            this.content = content;
            this.rating = rating;
            this.common = common;
        }
    }
}
