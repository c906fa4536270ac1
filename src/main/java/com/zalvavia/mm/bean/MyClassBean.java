/*
 * Two-level holder: the outer bean holds a Data payload and an Integer dev, and Data holds page,
 * size, a keyword and a PublicBean common.
 */
package com.zalvavia.mm.bean;

public class MyClassBean {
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
         * page and size are primitive ints, so they can never be null, unlike the Integer page
         * fields in ForumBean and LiveGoodsListBean.
         */
        private int page;
        private int size;
        private String keyword;//搜索课程的参数
        private PublicBean common;

        /**
         * The no-argument form leaves page and size at 0 and keyword and common null, so setters
         * must fill them before use.
         */
        public Data() {
        }

        public Data(int page, int size, String keyword, PublicBean common) {
            this.page = page;
            this.size = size;
            this.keyword = keyword;
            this.common = common;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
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
    }

}
