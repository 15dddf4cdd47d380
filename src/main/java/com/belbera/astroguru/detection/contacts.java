/*
 * A plain holder for a contact's name and a second string, each read and written through its own
 * getter and setter.
 */
package com.belbera.astroguru.detection;

/**
 * 用于存储联系人信息的模型类
 */
public class contacts {

    private String name;
    private String cn;

    public String getCn() {
        return cn;
    }

    public String getN() {
        return name;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setN(String name) {
        this.name = name;
    }

}
