/*
 * Builds the paged course list request for a series column; the caller sets a Data that holds the
 * column id, page, page size, user and platform type.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课课程列表请求（/apiC2/series/seriesCourseList），只发送 Data 部分
 * {"series_column_id":1,"page":1,"limit":10,"common":{...},"user_id":0,"type":"android"}
 */
public class SeriesCourseListBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private Integer series_column_id;
        private int page;
        private int limit;
        private PublicBean common;
        private int user_id;
        private String type;

        /**
         * series_column_id is boxed, so null can be passed; the sample asks for page 1 with a
         * limit of 10, which is one page of ten courses.
         */
        public Data(Integer series_column_id, int page, int limit, PublicBean common, int user_id, String type) {
            this.series_column_id = series_column_id;
            this.page = page;
            this.limit = limit;
            this.common = common;
            this.user_id = user_id;
            this.type = type;
        }
    }
}
