/*
 * Wraps a Data payload holding a user id, a course id, an answer string and a shared PublicBean,
 * together with a nullable Integer dev value. Data has a single four-argument constructor, so all
 * of its fields are set at creation and change afterwards only through the setters. The outer
 * object receives the payload through setData.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:提交作业
 */
public class SeriesCourseAnswerBean {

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
         * The ids are boxed Integers, so a null passed by a caller is kept as null rather than
         * turned into 0.
         */
        private Integer user_id;
        private Integer course_id;
        private String answer;

        private PublicBean common;

        public Data( Integer user_id, Integer course_id, String answer , PublicBean common) {
            this.user_id = user_id;
            this.course_id = course_id;
            this.answer = answer;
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

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }

}
