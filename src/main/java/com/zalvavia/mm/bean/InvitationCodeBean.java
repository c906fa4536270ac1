/*
 * Holds the activation code usage records response, where data is a JSON array decoded straight
 * into a java.util.List of Data records, one per use, each with titles, a state and two
 * timestamps.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 用户激活码使用记录（/apiC2/user/userServiceShere），data 是数组
 * data : [{"column_title":"","state_text":"","column_plan_title":"","state":0,"created_at":"","updated_at":""}]
 */
public class InvitationCodeBean {

    private int code;
    /**
     * Null when the response carries no data key, since the field has no initializer; an empty
     * array gives an empty list instead.
     */
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String column_title;
        private String state_text;
        private String column_plan_title;
        /**
         * 0待接受 1同意 2取消
         */
        private int state;
        private String created_at;
        private String updated_at;

        public String getColumn_title() {
            return column_title;
        }

        public String getState_text() {
            return state_text;
        }

        public String getColumn_plan_title() {
            return column_plan_title;
        }

        /**
         * A missing state reads as 0, the same value as pending, so the two cannot be told apart
         * here.
         */
        public int getState() {
            return state;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getUpdated_at() {
            return updated_at;
        }
    }
}
