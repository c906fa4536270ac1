/*
 * Cart settlement response: a status code and message, plus data holding one shipping address and
 * the goods being settled. Each goods entry carries its id, name, cover image, unit price,
 * quantity and its chosen SKU options, and each option has its own id, spec name and price. Prices
 * arrive as strings, so any arithmetic needs parsing first.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 购物车结算
 */
public class CartSettleMentResultBean {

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
         * The nested type is spelled Adress, while the JSON key that fills it is the field name
         * address.
         */
        private Adress address;
        private List<GoodsList> goods_list;

        public Adress getAddress() {
            return address;
        }

        public List<GoodsList> getGoods_list() {
            return goods_list;
        }

        /**
         * address 为 null 时不能下单。
         */
        public static class Adress {

            private String receiver_name;
            private String receiver_phone;
            private String province_name;
            private String city_name;
            private String district_name;
            private String detail_address;
            /**
             * full_address arrives alongside the separate parts, so a display can use it without
             * joining province, city, district and detail itself.
             */
            private String full_address;

            public String getReceiver_name() {
                return receiver_name;
            }

            public String getReceiver_phone() {
                return receiver_phone;
            }

            public String getProvince_name() {
                return province_name;
            }

            public String getCity_name() {
                return city_name;
            }

            public String getDistrict_name() {
                return district_name;
            }

            public String getDetail_address() {
                return detail_address;
            }

            public String getFull_address() {
                return full_address;
            }
        }

        public static class GoodsList {

            private int goods_id;
            private String goods_name;
            private String cover_image;
            /**
             * A string. A line total such as 2 × "19.90" needs the price parsed before
             * multiplying.
             */
            private String unit_price;
            /**
             * Quantity of this goods entry, used with unit_price for the line total.
             */
            private int goods_num;
            /**
             * May hold several options per goods entry, each with its own price string separate
             * from unit_price.
             */
            private List<SkuOptions> sku_options;

            public int getGoods_id() {
                return goods_id;
            }

            public String getGoods_name() {
                return goods_name;
            }

            public String getCover_image() {
                return cover_image;
            }

            public String getUnit_price() {
                return unit_price;
            }

            public int getGoods_num() {
                return goods_num;
            }

            public List<SkuOptions> getSku_options() {
                return sku_options;
            }

            public static class SkuOptions {

                private int sku_id;
                private String spec_name;
                private String price;

                public int getSku_id() {
                    return sku_id;
                }

                public String getSpec_name() {
                    return spec_name;
                }

                public String getPrice() {
                    return price;
                }
            }
        }
    }
}
