/*
 * A shared result for code and account requests that keeps data as a raw string, so each caller
 * interprets it.
 */
package com.zalvavia.mm.bean;

/**
 * 获取验证码、绑定手机、设置密码等接口共用的返回，data 是字符串
 * {"code":200,"message":"","data":"1"}
 */
public class PhoneCodeBean {

    private int code;
    private String message;
    private String data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
