/*
 * Two-level holder pairing a Data payload with an Integer dev value. Data holds a user id,
 * optional content, type and image URL, and a PublicBean common. Callers build Data through one of
 * three constructors and then set it on the outer bean, which has only the implicit no-argument
 * constructor, so data stays null until setData runs.
 */
package com.zalvavia.mm.bean;

//意见反馈
public class FeedBackBean {
    private FeedBackBean.Data data;
    private Integer dev;

    public FeedBackBean.Data getData() {
        return data;
    }

    public void setData(FeedBackBean.Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    /**
     * Data has no no-argument constructor, so every instance starts from one of the three below;
     * any field a constructor does not take stays null.
     */
    public static class Data {
        private Integer user_id;
        private String content;
        private Integer type;
        private String img_url;
        private PublicBean common;

        /**
         * Minimal form: content, type and img_url all stay null.
         */
        public Data(Integer user_id, PublicBean common) {
            this.user_id = user_id;
            this.common = common;
        }

        /**
         * Adds content only; type and img_url remain null.
         */
        public Data(Integer user_id, String content, PublicBean common) {
            this.user_id = user_id;
            this.content = content;
            this.common = common;
        }

        public Data(Integer user_id, String content, Integer type, String img_url, PublicBean common) {
            this.user_id = user_id;
            this.content = content;
            this.type = type;
            this.img_url = img_url;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }
    }
}
