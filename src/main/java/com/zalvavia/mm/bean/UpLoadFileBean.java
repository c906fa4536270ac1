/*
 * Describes a file upload: the file to send and a Data holding the upload type and common
 * parameters.
 */
package com.zalvavia.mm.bean;

import java.io.File;

/**
 * 上传文件（/apiC2/common/upload）。文件走 multipart 的 file 字段，
 * Data 加密后放在 data 字段：{"type":"image","common":{...}}
 */
public class UpLoadFileBean {

    /**
     * Set-only, because no getter in this class reads it back.
     */
    private File file;
    private Data data;

    public void setFile(File file) {
        this.file = file;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String type;
        private PublicBean common;

        public Data(String type, PublicBean common) {
            this.type = type;
            this.common = common;
        }
    }
}
