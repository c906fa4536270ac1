/*
 * Builds the batch collect or uncollect request, which names several courses in one
 * comma-separated string.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课批量收藏 / 取消收藏（/apiC2/series/seriesCourseCollect），只发送 Data 部分
 * {"user_id":0,"course_ids":"12,15","type":1,"status":2,"common":{...}}
 */
public class SeriesCourseLikesBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int user_id;
        /**
         * 逗号分隔的课程 id
         */
        private String course_ids;
        private int type;
        private int status;
        private PublicBean common;

        /**
         * The values are fixed at construction because Data has no setters.
         */
        public Data(int user_id, String course_ids, int type, int status, PublicBean common) {
            this.user_id = user_id;
            this.course_ids = course_ids;
            this.type = type;
            this.status = status;
            this.common = common;
        }
    }
}
