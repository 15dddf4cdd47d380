/*
 * Holds a label and an image resource id for one entry, with plain getters and setters; the fields
 * are also package-visible, so same-package code can read them directly.
 */
package com.belbera.astroguru;

public class DrawerItem {

    String itemName;
    int imgResId;

    public DrawerItem(String itemName, int imgResId) {
        this.itemName = itemName;
        this.imgResId = imgResId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getImgResID() {
        return imgResId;
    }

    public void setImgResID(int imgResId) {
        this.imgResId = imgResId;
    }


}
