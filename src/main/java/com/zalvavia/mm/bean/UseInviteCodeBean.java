/*
 * Wraps a Data payload with a nullable Integer dev value. Data holds a user id, an invite_code
 * string and a shared PublicBean, all set by its only constructor. The outer object has no
 * constructor of its own, so the payload is attached afterwards through setData.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:使用邀请码
 */
public class UseInviteCodeBean {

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
         * Kept exactly as given: no trimming, case folding or length check happens here.
         */
        private String invite_code;
        private PublicBean common;

        public Data(Integer user_id, String invite_code, PublicBean common) {
            this.user_id = user_id;
            this.invite_code = invite_code;
            this.common = common;
        }


        public String getInvite_code() {
            return invite_code;
        }

        public void setInvite_code(String invite_code) {
            this.invite_code = invite_code;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }

}
