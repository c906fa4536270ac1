/*
 * Only the nested Data is used; the outer class has no fields and just groups it.
 */
package com.zalvavia.mm.bean;

/**
 * 内部课程栏目列表的请求参数（/apiC2/department/columnList），调用方直接发送 Data
 * data : {"user_id":0,"common":{...},"page":1,"limit":10,"keyword":""}
 */
public class InternalLessonsBean {

    /**
     * Write-only request: set each field, then send. An unset page or limit goes out as 0, and an
     * unset keyword as null rather than empty.
     */
    public static class Data {
        private int user_id;
        private PublicBean common;
        private int page;
        private int limit;
        private String keyword;

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }
}
