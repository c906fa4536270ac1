/*
 * Wraps a Data payload with a nullable Integer dev value. Data holds a user id, a
 * column_course_plan_id, an answer string and a shared PublicBean. Its three constructors build up
 * the same payload in steps: user only, then user plus plan id, then user plus plan id plus
 * answer. Fields a constructor skips stay null, so callers choose the shape by which constructor
 * they use.
 */
package com.zalvavia.mm.bean;

public class UserInfoBean {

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
        private Integer column_course_plan_id;
        private String answer;

        /**
         * Both column_course_plan_id and answer stay null.
         */
        public Data(Integer user_id, PublicBean common) {
            this.user_id = user_id;
            this.common = common;
        }

        /**
         * Leaves answer null. For example, Data(5, 12, common) yields user_id 5,
         * column_course_plan_id 12 and answer null.
         */
        public Data(Integer user_id, Integer column_course_plan_id, PublicBean common) {
            this.user_id = user_id;
            this.column_course_plan_id = column_course_plan_id;
            this.common = common;
        }

        public Data(Integer user_id, Integer column_course_plan_id, String answer, PublicBean common) {
            this.user_id = user_id;
            this.column_course_plan_id = column_course_plan_id;
            this.answer = answer;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getColumn_course_plan_id() {
            return column_course_plan_id;
        }

        public void setColumn_course_plan_id(Integer column_course_plan_id) {
            this.column_course_plan_id = column_course_plan_id;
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
