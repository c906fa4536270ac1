/*
 * Carries a paged lookup payload together with a nullable Integer dev value. Data holds user_id,
 * page, limit and service_id as primitive ints, plus a shared PublicBean. Data has only the
 * five-argument constructor, so every field is given at creation. The setters let a caller change
 * one value, such as page, on an existing object instead of building a new one.
 */
package com.zalvavia.mm.bean;

public class ServiceMessageListBean {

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

    public static class Data {
        /**
         * Unlike the boxed ids in the neighbouring beans, these are primitive ints. They can never
         * be null and must be supplied as numbers, so 0 is the only way to express an absent
         * value.
         */
        private int user_id;
        private int page;
        private int limit;
        private int service_id;

        private PublicBean common;

        public Data(int user_id, int page, int limit, int service_id, PublicBean common) {
            this.user_id = user_id;
            this.page = page;
            this.limit = limit;
            this.service_id = service_id;
            this.common = common;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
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

        public int getService_id() {
            return service_id;
        }

        public void setService_id(int service_id) {
            this.service_id = service_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
