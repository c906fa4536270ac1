/*
 * Holds the temporary QR code response, with data as an image address string and no message field.
 */
package com.zalvavia.mm.bean;

/**
 * 临时二维码（/apiC2/wxLogin/createQrcode）的返回，data 是图片地址字符串
 * {"code":200,"message":"","data":"https://..."}
 */
public class QrCodeBean {

    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
