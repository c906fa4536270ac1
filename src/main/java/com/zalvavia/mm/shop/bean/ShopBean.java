/*
 * Plain holder for one cart row: two text lines, two ints and a quantity, all set by the
 * constructor and read back through getters.
 */
package com.zalvavia.mm.shop.bean;

/**
 * 购物车里的本地示例商品
 * 调用方的用法：price 存的是图片资源 id（setImageResource），photoId 存的是单价（显示并参与合计）。
 */
public class ShopBean {

    private String text1;
    private String text2;
    private int price;
    private int num;
    private int photoId;

    public ShopBean(String text1, String text2, int price, int num, int photoId) {
        this.text1 = text1;
        this.text2 = text2;
        this.price = price;
        this.num = num;
        this.photoId = photoId;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public int getPrice() {
        return price;
    }

    public int getNum() {
        return num;
    }

    /**
     * Only the quantity can change after construction; every other field keeps its constructor
     * value.
     */
    public void setNum(int num) {
        this.num = num;
    }

    public int getPhotoId() {
        return photoId;
    }
}
