/*
 * Holds the red envelope record response: Data gives the summed transfer amount and a list of
 * entries, each with text content and an update time.
 */
package com.zalvavia.mm.bean;

/**
 * 红包记录（/apiC2/user/redEnvelopeRecord）的返回
 * data : {"transfer_amount_sum":"12.50","list":[{"content":"","updated_at":""}]}
 */
public class RedMoneyListBean {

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
        /**
         * The sum is a decimal string like "12.50"; parse it with BigDecimal if it must be
         * compared or added, and expect null when the key is absent.
         */
        private String transfer_amount_sum;
        /**
         * 这里的 List 指本类的内部类，java.util.List 要写全名
         */
        private java.util.List<List> list;

        public String getTransfer_amount_sum() {
            return transfer_amount_sum;
        }

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {
            private String content;
            private String updated_at;

            public String getContent() {
                return content;
            }

            public String getUpdated_at() {
                return updated_at;
            }
        }
    }
}
