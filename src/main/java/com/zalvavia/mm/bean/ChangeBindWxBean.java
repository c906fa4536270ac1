/*
 * Wraps a nested Data object and a dev number. Data carries a code string, a user id, an optional
 * repeat_confirm value and a PublicBean. Data has two constructors, which differ only in whether
 * repeat_confirm is supplied.
 */
package com.zalvavia.mm.bean;

public class ChangeBindWxBean {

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
        private String code;
        private Integer user_id;
        private PublicBean common;
        /**
         * The three-argument constructor leaves this null. Only the four-argument constructor or
         * setRepeat_confirm fills it in.
         */
        private Integer repeat_confirm;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getRepeat_confirm() {
            return repeat_confirm;
        }

        public void setRepeat_confirm(Integer repeat_confirm) {
            this.repeat_confirm = repeat_confirm;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }


        /**
         * The parameter order puts repeat_confirm before common, which is the reverse of the field
         * order, so match arguments to the parameter list and not to the fields.
         */
        public Data(String code, Integer user_id, Integer repeat_confirm, PublicBean common) {
            this.code = code;
            this.user_id = user_id;
            this.repeat_confirm = repeat_confirm;
            this.common = common;
        }

        /**
         * Leaves repeat_confirm null, so a getRepeat_confirm result unboxed into an int would
         * throw NullPointerException.
         */
        public Data(String code, Integer user_id, PublicBean common) {
            this.code = code;
            this.user_id = user_id;
            this.common = common;
        }


    }
}
