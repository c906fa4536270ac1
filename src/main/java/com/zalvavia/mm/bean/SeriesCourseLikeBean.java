/*
 * Builds the like or collect request for one series course; status picks add or cancel, and in the
 * sample course_ids is simply the same id written as a string.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课单个课程点赞 / 收藏（/apiC2/series/seriesCourseLike、/apiC2/series/seriesCourseCollect），只发送 Data 部分
 * {"user_id":0,"course_ids":"0","course_id":0,"type":1,"status":1,"common":{...}}
 * status 1 点赞/收藏，2 取消
 */
public class SeriesCourseLikeBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int user_id;
        private String course_ids;
        private int course_id;
        private int type;
        private int status;
        private PublicBean common;

        /**
         * Both course_ids and course_id are sent; they are set only here because Data has no
         * setters.
         */
        public Data(int user_id, String course_ids, int course_id, int type, int status, PublicBean common) {
            this.user_id = user_id;
            this.course_ids = course_ids;
            this.course_id = course_id;
            this.type = type;
            this.status = status;
            this.common = common;
        }
    }
}
