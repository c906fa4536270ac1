/*
 * Minimal holder of only a PublicBean common and an Integer dev, both null until their setters are
 * called.
 */
package com.zalvavia.mm.bean;

public class KeyBean {

    private PublicBean common;
    private Integer dev;

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }



    public PublicBean getCommon() {
        return common;
    }

    public void setCommon(PublicBean common) {
        this.common = common;
    }
}
