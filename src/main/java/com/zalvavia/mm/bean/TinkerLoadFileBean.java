/*
 * Maps the update check response: whether an update exists, whether it is forced, the package URL,
 * a description and the version.
 */
package com.zalvavia.mm.bean;

/**
 * 检查更新返回（/apiC2/common/hotUpdate）
 * data : {"apk_url":"","is_update":false,"is_forced_updating":0,"desc":"","version":""}
 */
public class TinkerLoadFileBean {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String apk_url;
        /**
         * Boxed, so an absent is_update is null; test it with Boolean.TRUE.equals(is_update) to
         * avoid an unboxing NullPointerException.
         */
        private Boolean is_update;
        /**
         * An int, unlike is_update, so it reads 0 when missing, as in the sample.
         */
        private int is_forced_updating;
        private String desc;
        private String version;

        public String getApk_url() {
            return apk_url;
        }

        public Boolean getIs_update() {
            return is_update;
        }

        public int getIs_forced_updating() {
            return is_forced_updating;
        }

        public String getDesc() {
            return desc;
        }

        public String getVersion() {
            return version;
        }
    }
}
