/*
 * Two-level holder: a Data payload carrying a course id, a resource_total_times value, a type and
 * a PublicBean common, with a primitive int dev on the outer bean.
 */
package com.zalvavia.mm.bean;

public class NewReportingBean {

    private Data data;
    /**
     * dev is a primitive int here, so it defaults to 0 when never set, while FeedBackBean and
     * similar beans use a nullable Integer.
     */
    private int dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int getDev() {
        return dev;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }

    /**
     * Data has only the four-argument constructor; its numeric fields are primitive ints, so none
     * can be null and none is range-checked.
     */
    public static class Data {

        private int course_id;
        private int resource_total_times;
        private int type;
        private PublicBean common;

        public Data(int course_id, int resource_total_times, int type, PublicBean common) {
            this.course_id = course_id;
            this.resource_total_times = resource_total_times;
            this.type = type;
            this.common = common;
        }

        public int getCourse_id() {
            return course_id;
        }

        public void setCourse_id(int course_id) {
            this.course_id = course_id;
        }

        public int getResource_total_times() {
            return resource_total_times;
        }

        public void setResource_total_times(int resource_total_times) {
            this.resource_total_times = resource_total_times;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }


    }
}
