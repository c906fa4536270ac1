/*
 * Response to an answer: a code, a message, and data holding whether the answer was right plus a
 * remaining count.
 */
package com.zalvavia.mm.bean;

/**
 * 答题结果
 */
public class AnswerResultBean {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private boolean is_right;
        private int remaining_count;

        /**
         * The getter keeps the is_ prefix of the JSON key instead of the usual isX boolean naming.
         */
        public boolean getIs_right() {
            return is_right;
        }

        public int getRemaining_count() {
            return remaining_count;
        }
    }
}
