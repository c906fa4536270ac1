/*
 * Wraps a nested Data and a dev number. Data holds a user id, a series column id and a PublicBean,
 * which a single constructor sets together.
 */
package com.zalvavia.mm.bean;

public class CreatePayOrderBean {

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
        private Integer user_id;
        /**
         * Boxed, so null can be passed to the constructor and stored without any check.
         */
        private Integer series_column_id;
        private PublicBean common;

        /**
         * The only constructor. Both ids are Integer parameters, so passing them in swapped order
         * still compiles.
         */
        public Data(Integer user_id, Integer series_column_id, PublicBean common) {
            this.user_id = user_id;
            this.series_column_id = series_column_id;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getSeries_column_id() {
            return series_column_id;
        }

        public void setSeries_column_id(Integer series_column_id) {
            this.series_column_id = series_column_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

    }
}
