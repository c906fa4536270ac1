/*
 * Wraps a nested Data and a dev number. Data holds a user id, an optional course plan id and a
 * PublicBean.
 */
package com.zalvavia.mm.bean;

public class CourseDetailBean {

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
        private PublicBean common;
        /**
         * Stays null when the two-argument constructor is used. Only the three-argument
         * constructor or setCourse_plan_id fills it in.
         */
        private Integer course_plan_id;

        public Data(Integer user_id, PublicBean common) {
            this.user_id = user_id;
            this.common = common;
        }

        /**
         * Takes the same arguments as the two-argument form plus course_plan_id, placed between
         * user_id and common.
         */
        public Data(Integer user_id, Integer course_plan_id, PublicBean common) {
            this.user_id = user_id;
            this.course_plan_id = course_plan_id;
            this.common = common;
        }

        public Integer getCourse_plan_id() {
            return course_plan_id;
        }

        public void setCourse_plan_id(Integer course_plan_id) {
            this.course_plan_id = course_plan_id;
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
