/*
 * Pairs a nested Data payload with a nullable Integer dev value. The outer class has only the
 * implicit no-argument constructor, so callers build a Data through one of its constructors and
 * attach it with setData. Data carries paging values (page, limit), a sort_id, an optional
 * keyword, a type string, an optional user_id and a shared PublicBean reference. No method checks
 * or transforms its input, so every value is stored exactly as passed.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:课程列表
 */
public class SeriesColumnListBean
{
    private Data data;
    /**
     * dev is an Integer rather than an int, so it stays null until setDev is called.
     */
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

    public static class Data {
        private int page;
        private int limit;
        private int sort_id;

       private PublicBean common;
         private String type;
         private String keyword;
         private int user_id;

        /**
         * The no-argument form leaves page, limit, sort_id and user_id at 0 and common, type and
         * keyword at null, so the setters must fill it.
         */
        public Data() {
        }

        public Data(int page, int limit, int sort_id, String keyword, PublicBean common, String type, int user_id) {
            this.page = page;
            this.limit = limit;
            this.sort_id = sort_id;
            this.keyword = keyword;
            this.common = common;
            this.type = type;
            this.user_id= user_id;
        }

        /**
         * Same as the seven-argument form but without user_id, which therefore stays 0; an omitted
         * user cannot be told apart from an explicit 0.
         */
        public Data(int page, int limit, int sort_id, String keyword, PublicBean common, String type) {
            this.page = page;
            this.limit = limit;
            this.sort_id = sort_id;
            this.keyword = keyword;
            this.common = common;
            this.type = type;
        }

        /**
         * Omits both keyword and user_id, so keyword stays null and user_id stays 0.
         */
        public Data(int page, int limit, int sort_id,  PublicBean common , String type) {
            this.page = page;
            this.limit = limit;
            this.sort_id = sort_id;
            this.common = common;
            this.type = type;
        }


        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public int getSort_id() {
            return sort_id;
        }

        public void setSort_id(int sort_id) {
            this.sort_id = sort_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }
    }
}
