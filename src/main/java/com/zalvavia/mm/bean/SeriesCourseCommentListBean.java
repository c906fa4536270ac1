/*
 * Holds a nullable Integer dev value and a Data payload made of a user id, a column id and a
 * shared PublicBean. Data is built only through its three-argument constructor and then attached
 * with setData. Getters return the stored references as given, with no checks.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:课程评论详情
 */
public class SeriesCourseCommentListBean {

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
         * Both ids are boxed, so a null passed to the constructor stays null.
         */
        private Integer user_id;
        private Integer column_id;
        private PublicBean common;

        public Data( Integer user_id, Integer column_id, PublicBean common) {
            this.user_id = user_id;
            this.column_id = column_id;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getColumn_id() {
            return column_id;
        }

        public void setColumn_id(Integer column_id) {
            this.column_id = column_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
