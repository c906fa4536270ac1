/*
 * Response with a code and data whose single Boolean answers the change-binding question.
 */
package com.zalvavia.mm.bean;

/**
 * 用户是否同步当前商户的换绑信息
 */
public class ChangeBindBean {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * A boxed Boolean, so it stays null when the key is missing, and unboxing it directly then
         * throws.
         */
        private Boolean is_change_binding;

        public Boolean getIs_change_binding() {
            return is_change_binding;
        }
    }
}
