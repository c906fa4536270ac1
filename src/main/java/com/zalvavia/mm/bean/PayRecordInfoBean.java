/*
 * Two-level holder: a Data payload naming one order by an Integer order_id together with a
 * PublicBean common, plus an Integer dev on the outer bean.
 */
package com.zalvavia.mm.bean;

//订单详情
public class PayRecordInfoBean {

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
        private Integer order_id;
        private PublicBean common;


        /**
         * Sole Data constructor; order_id may be null since it is boxed, and nothing here checks
         * it.
         */
        public Data(Integer order_id, PublicBean common) {
            this.order_id = order_id;
            this.common = common;
        }

        public Integer getOrder_id() {
            return order_id;
        }

        public void setOrder_id(Integer order_id) {
            this.order_id = order_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
