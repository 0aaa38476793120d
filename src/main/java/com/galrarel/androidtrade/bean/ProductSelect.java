/*
 * A product for the product pickers: its id (ccy_pair_id, a numeric string), its localized name
 * and whether it is shown on the home list ("1") or not ("0").
 */
package com.galrarel.androidtrade.bean;

public class ProductSelect {

    private String productId;

    private String productName;

    private String isShowed;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getIsShowed() {
        return isShowed;
    }

    public void setIsShowed(String isShowed) {
        this.isShowed = isShowed;
    }
}
