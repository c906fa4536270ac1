/*
 * Groups the fields for a single request: an outer object pairs a nested Data record with a
 * separate dev number. Data carries a user id, a course id, a content string, a parent id, a Float
 * rating, an is_forum number, a column course plan id and a shared PublicBean. The outer class has
 * only Java's implicit no-argument constructor, so callers create it empty and fill it through
 * setData and setDev. Data declares an eight-argument constructor and no no-argument one, so every
 * Data must be built through that constructor.
 */
package com.zalvavia.mm.bean;

public class AddCommentBean {

    /**
     * Null until setData is called, because no constructor sets it.
     */
    private Data data;
    /**
     * Boxed Integer, so it stays null rather than 0 when never set, and getDev can return null.
     */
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
        private String content;
        private Integer parent_id;
        private Float rating;
        /**
         * An Integer rather than a Boolean, so it is not limited to two values, and null means it
         * was not given.
         */
        private Integer is_forum;
        private Integer column_course_plan_id;
        /**
         * Stores the reference that was passed in. A PublicBean shared by several beans is the
         * same object in each of them.
         */
        private PublicBean common;

        /**
         * Assigns the arguments in declaration order and checks none of them. Every parameter is
         * boxed and may be null, and a rating such as 4.5f is kept exactly as given, with no range
         * applied.
         */
        public Data(Integer user_id, Integer course_id, String content, Integer parent_id, Float rating, Integer is_forum, Integer column_course_plan_id, PublicBean common) {
            this.user_id = user_id;
            this.course_id = course_id;
            this.content = content;
            this.parent_id = parent_id;
            this.rating = rating;
            this.is_forum = is_forum;
            this.column_course_plan_id = column_course_plan_id;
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

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Integer getParent_id() {
            return parent_id;
        }

        public void setParent_id(Integer parent_id) {
            this.parent_id = parent_id;
        }

        public Float getRating() {
            return rating;
        }

        public void setRating(Float rating) {
            this.rating = rating;
        }

        public Integer getIs_forum() {
            return is_forum;
        }

        public void setIs_forum(Integer is_forum) {
            this.is_forum = is_forum;
        }

        public Integer getColumn_course_plan_id() {
            return column_course_plan_id;
        }

        public void setColumn_course_plan_id(Integer column_course_plan_id) {
            this.column_course_plan_id = column_course_plan_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
