/*
 * One node of a region tree: code and name come from the JSON, children recurse to the next level,
 * and the two setters let sorting data be attached after decoding.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 省市区（assets/city.json），children 为下一级；pinyin、firstLetter 由 RegionPickerDialog 算好后填入
 * [{"code":"110000","name":"北京市","children":[...]}]
 */
public class RegionBean {

    private String code;
    private String name;
    private List<RegionBean> children;
    private String pinyin;
    private String firstLetter;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<RegionBean> getChildren() {
        return children;
    }

    /**
     * Treats both a missing and an empty children array as a leaf, so a district with [] stops the
     * descent just like one without the key.
     */
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }
}
