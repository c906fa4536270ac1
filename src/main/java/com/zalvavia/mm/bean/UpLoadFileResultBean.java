/*
 * Maps the upload response, whose data holds the URL of the uploaded file.
 */
package com.zalvavia.mm.bean;

/**
 * 上传文件返回
 * data : {"url":""}
 */
public class UpLoadFileResultBean {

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
         * Null when the response has no data.url.
         */
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
