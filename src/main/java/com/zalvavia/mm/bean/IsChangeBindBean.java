/*
 * Two-level holder: an outer bean with an Integer dev and a Data payload of m_id, user_id and a
 * PublicBean common.
 */
package com.zalvavia.mm.bean;

//是否更改绑定手机号
public class IsChangeBindBean {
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

    /**
     * Data is built only through its three-argument constructor at the end of the class; any
     * argument may be null, since every field is a boxed Integer or an object reference.
     */
    public static class Data {
        private Integer m_id;
        private Integer user_id;
        private PublicBean common;

        public Integer getM_id() {
            return m_id;
        }

        public void setM_id(Integer m_id) {
            this.m_id = m_id;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public Data(Integer m_id, Integer user_id, PublicBean common) {
            this.m_id = m_id;
            this.user_id = user_id;
            this.common = common;
        }
    }
}
