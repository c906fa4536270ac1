/*
 * Read-only response to creating a series-course payment order. The nested PayParams carries the
 * signed values that are passed on to start a WeChat payment, and they are read through getters
 * after Gson fills the fields.
 */
package com.zalvavia.mm.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 系列课创建支付订单结果，pay_params 用于调起微信支付
 */
public class CreatePayOrderSuccessBean {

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

        private PayParams pay_params;

        public PayParams getPay_params() {
            return pay_params;
        }

        public static class PayParams {

            /**
             * Apart from packageX, every field relies on its name matching the JSON key, so
             * renaming one leaves it unfilled.
             */
            private String appid;
            private String partnerid;
            private String prepayid;
            /**
             * package is a Java keyword and cannot name a field, so the field is called packageX
             * and the annotation maps it back to the key package. Removing the annotation loses
             * this value, while renaming the field does not.
             */
            @SerializedName("package")
            private String packageX;
            private String noncestr;
            private String timestamp;
            private String sign;

            public String getAppid() {
                return appid;
            }

            public String getPartnerid() {
                return partnerid;
            }

            public String getPrepayid() {
                return prepayid;
            }

            public String getPackageX() {
                return packageX;
            }

            public String getNoncestr() {
                return noncestr;
            }

            public String getTimestamp() {
                return timestamp;
            }

            public String getSign() {
                return sign;
            }
        }
    }
}
