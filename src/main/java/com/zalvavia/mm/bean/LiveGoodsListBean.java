/*
 * Two-level holder: an outer bean with an Integer dev and a Data payload carrying a live session
 * id, a keyword, page and limit values, and a PublicBean common.
 */
package com.zalvavia.mm.bean;

public class LiveGoodsListBean {

    /**
     * The outer bean has no constructor, so data is null until setData runs.
     */
    private Data data;
    private Integer dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    /**
     * Data has only the five-argument constructor, so a caller must pass every field at once; null
     * is allowed for keyword or any Integer, since no checks are made.
     */
    public static class Data {

        private Integer live_session_id;
        private String keyword;
        private Integer page;
        private Integer limit;
        private PublicBean common;

        public Data(Integer live_session_id, String keyword, Integer page, Integer limit, PublicBean common) {
            this.live_session_id = live_session_id;
            this.keyword = keyword;
            this.page = page;
            this.limit = limit;
            this.common = common;
        }

        public Integer getLive_session_id() {
            return live_session_id;
        }

        public void setLive_session_id(Integer live_session_id) {
            this.live_session_id = live_session_id;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public Integer getPage() {
            return page;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(Integer limit) {
            this.limit = limit;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
