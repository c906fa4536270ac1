/*
 * Pairs a PublicBean with one String stored under the field name plsh_url. The only constructor
 * sets both, there is no no-argument constructor, and setters can replace either value later.
 */
package com.zalvavia.mm.bean;

public class ByPushUrlBean {

    private PublicBean common;
    private String plsh_url;

    public ByPushUrlBean(PublicBean common, String plsh_url) {
        this.common = common;
        this.plsh_url = plsh_url;
    }

    public PublicBean getCommon() {
        return common;
    }

    public void setCommon(PublicBean common) {
        this.common = common;
    }

    public String getPlsh_url() {
        return plsh_url;
    }

    public void setPlsh_url(String plsh_url) {
        this.plsh_url = plsh_url;
    }

}
