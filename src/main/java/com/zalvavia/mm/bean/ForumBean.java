/*
 * Two-level holder: an outer bean with a Data payload and an Integer dev, where Data carries a
 * user id, page, size and a PublicBean common.
 */
package com.zalvavia.mm.bean;

public class ForumBean {
    private Data data;
    private Integer dev;

    public Data getData() {
        return data;
    }

    /**
     * The outer bean has no constructor taking data, so it stays null until this setter is called.
     */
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
     * Data has only the all-argument constructor, so each field is supplied at creation; page and
     * size are Integer and accept null, and no range check is made on them.
     */
    public static class Data {
        private Integer user_id;
        private Integer page;
        private Integer size;
        private PublicBean common;

        public Data(Integer user_id, Integer page, Integer size, PublicBean common) {
            this.user_id = user_id;
            this.page = page;
            this.size = size;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getPage() {
            return page;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public Integer getSize() {
            return size;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }



}
