/*
 * Wraps a nested Data and a dev number. Data holds a user id, a course id, an int type, a comment
 * id and a PublicBean, and a single five-argument constructor sets all of them.
 */
package com.zalvavia.mm.bean;

public class CourseLikeBean {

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
        private Integer course_id;
        /**
         * The only primitive field in Data, so it defaults to 0 and cannot be null. By contrast,
         * user_id, course_id and comment_id can each be null.
         */
        private int type;
        private Integer comment_id;
        private PublicBean common;

        /**
         * Assigns all five fields without checks. Because comment_id and both other ids are boxed,
         * a caller can pass null for any of them.
         */
        public Data(Integer user_id, Integer course_id, int type, Integer comment_id, PublicBean common) {
            this.user_id = user_id;
            this.course_id = course_id;
            this.type = type;
            this.comment_id = comment_id;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getCourse_id() {
            return course_id;
        }

        public void setCourse_id(Integer course_id) {
            this.course_id = course_id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public Integer getComment_id() {
            return comment_id;
        }

        public void setComment_id(Integer comment_id) {
            this.comment_id = comment_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

    }
}
