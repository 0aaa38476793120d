/*
 * One row of the account page's per-product position list: the product's display name and the
 * bought, sold and net amounts as the server sent them.
 */
package com.galrarel.androidtrade.bean;

public class AccPosList {

    private String posProduct;

    private String posBuyhand;

    private String posSellhand;

    private String posNetValue;

    public String getPosProduct() {
        return posProduct;
    }

    public void setPosProduct(String posProduct) {
        this.posProduct = posProduct;
    }

    public String getPosBuyhand() {
        return posBuyhand;
    }

    public void setPosBuyhand(String posBuyhand) {
        this.posBuyhand = posBuyhand;
    }

    public String getPosSellhand() {
        return posSellhand;
    }

    public void setPosSellhand(String posSellhand) {
        this.posSellhand = posSellhand;
    }

    public String getPosNetValue() {
        return posNetValue;
    }

    public void setPosNetValue(String posNetValue) {
        this.posNetValue = posNetValue;
    }
}
