/*
 * Two-level holder: a Data payload with a phone string, a password string and a PublicBean common,
 * plus an Integer dev on the outer bean.
 */
package com.zalvavia.mm.bean;

public class PassWordLoginBean {
    private PassWordLoginBean.Data data;
    private Integer dev;

    public PassWordLoginBean.Data getData() {
        return data;
    }

    public void setData(PassWordLoginBean.Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }


    /**
     * Data can be created only with all three values at once.
     */
    public static class Data{

        private String phone;
        /**
         * The password is held as a plain String in this object and returned unchanged by its
         * getter, so any code holding the bean can read it.
         */
        private String password;
        private PublicBean common;

        public Data(String phone, String password, PublicBean common) {
            this.phone = phone;
            this.password = password;
            this.common = common;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
