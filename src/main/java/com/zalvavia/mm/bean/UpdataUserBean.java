/*
 * Wraps a Data payload with a nullable Integer dev value. Data carries a user id, a headimgurl
 * string, a name and a shared PublicBean. Its single constructor takes all four, so a caller must
 * supply both headimgurl and name even when changing only one. A null passed in is accepted and
 * stored as null.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:头像名称上传
 */
public class UpdataUserBean {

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
        private Integer user_id;

        /**
         * Stored as a plain string, with no URL parsing or format check.
         */
        private String headimgurl;
        private String name;

        private PublicBean common;

        public Data(Integer user_id, String headimgurl, String name, PublicBean common) {
            this.user_id = user_id;
            this.headimgurl = headimgurl;
            this.name = name;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public void setHeadimgurl(String headimgurl) {
            this.headimgurl = headimgurl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
