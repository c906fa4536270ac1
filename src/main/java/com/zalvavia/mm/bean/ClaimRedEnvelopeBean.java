/*
 * Wraps a nested Data and a dev number. Data pairs two primitive int ids with a PublicBean, and a
 * single three-argument constructor sets all three.
 */
package com.zalvavia.mm.bean;

public class ClaimRedEnvelopeBean {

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
         * Both int fields default to 0 and can never be null, so a caller still has to pass a
         * number for each of them.
         */
        private int user_id;
        private int column_course_plan_id;
        private PublicBean common;

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public int getColumn_course_plan_id() {
            return column_course_plan_id;
        }

        public void setColumn_course_plan_id(int column_course_plan_id) {
            this.column_course_plan_id = column_course_plan_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        /**
         * The only way to create a Data, because declaring this constructor removes the implicit
         * no-argument one.
         */
        public Data(int user_id, int column_course_plan_id, PublicBean common) {
            this.user_id = user_id;
            this.column_course_plan_id = column_course_plan_id;
            this.common = common;
        }

    }
}
