/*
 * Holds a report about a user. Data carries the reporting and reported user ids, a channel, a
 * type, text content, an evidence type and evidence text, plus the shared PublicBean block, and
 * the outer class pairs Data with dev. The outer class has only the implicit no-argument
 * constructor, so data and dev are filled through their setters.
 */
package com.zalvavia.mm.bean;

/**
 * 举报
 */
public class ReportingBean {


    /**
     * data : {"report_user_id":0,"channel":1,"be_report_user_id":2,"type":3,"content":"4","evidence_type":5,"evidence_materials":"6","common":{"longitude":7,"from_client":"9","latitude":8}}
     * dev : 0
     */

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
        /**
         * report_user_id : 0
         * channel : 1
         * be_report_user_id : 2
         * type : 3
         * content : 4
         * evidence_type : 5
         * evidence_materials : 6
         * common : {"longitude":7,"from_client":"9","latitude":8}
         */


        private Integer report_user_id;
        private Integer be_report_user_id;
        private Integer channel;
        private Integer type;
        /**
         * content is free text, with no length or null check in this class.
         */
        private String content;
        /**
         * evidence_type and evidence_materials are set independently; nothing here checks that a
         * type comes with matching materials, or the other way round.
         */
        private Integer evidence_type;
        private String evidence_materials;
        private PublicBean common;


        /**
         * The parameters run report_user_id, be_report_user_id, channel, type, which differs from
         * the key order in the sample above, where channel comes second; the first four are all
         * Integer, so passing them in the sample's order compiles and silently swaps the reported
         * user id with the channel.
         */
        public Data(Integer report_user_id, Integer be_report_user_id, Integer channel, Integer type, String content, Integer evidence_type, String evidence_materials, PublicBean common) {
            this.report_user_id = report_user_id;
            this.be_report_user_id = be_report_user_id;
            this.channel = channel;
            this.type = type;
            this.content = content;
            this.evidence_type = evidence_type;
            this.evidence_materials = evidence_materials;
            this.common = common;
        }

        public Integer getReport_user_id() {
            return report_user_id;
        }

        public void setReport_user_id(Integer report_user_id) {
            this.report_user_id = report_user_id;
        }

        public Integer getChannel() {
            return channel;
        }

        public void setChannel(Integer channel) {
            this.channel = channel;
        }

        public Integer getBe_report_user_id() {
            return be_report_user_id;
        }

        public void setBe_report_user_id(Integer be_report_user_id) {
            this.be_report_user_id = be_report_user_id;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Integer getEvidence_type() {
            return evidence_type;
        }

        public void setEvidence_type(Integer evidence_type) {
            this.evidence_type = evidence_type;
        }

        public String getEvidence_materials() {
            return evidence_materials;
        }

        public void setEvidence_materials(String evidence_materials) {
            this.evidence_materials = evidence_materials;
        }
    }
}
