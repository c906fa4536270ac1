/*
 * Request body pairing the common device and user block with the id of the address to delete.
 */
package com.zalvavia.mm.bean;

/**
 * 删除收货地址，整个对象即请求体：{"common":{...},"id":0}
 */
public class AddressDeletBean {

    private PublicBean common;
    private int id;

    public AddressDeletBean(PublicBean common, int id) {
        this.common = common;
        this.id = id;
    }
}
