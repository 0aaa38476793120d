/*
 * One pending limit/stop order: order number, English and localized product name, side ("1" buy,
 * "2" sell), order price, amount, lots, stop loss, take profit, validity and order type.
 */
package com.galrarel.androidtrade.bean;

/**
 * Every setter stores its argument as given and every getter returns it, with no checks or
 * conversion, so price, lots and stop loss stay as the text they were set with and callers parse
 * them.
 */
public class Limit {

    private String orderNo;

    private String product;

    private String productCH;

    /**
     * The side is a code string, not a boolean, so test it with "1".equals(...), which also treats
     * a null side as not a buy.
     */
    private String sellorbuy;

    private String price;

    /**
     * Amount and lots are held separately and nothing here keeps them consistent, so a caller that
     * changes one must also set the other.
     */
    private String number;

    private String stoploss;

    private String profit;

    private String validitytime;

    private String lots;

    /**
     * This is the only non-String field: it reads 0 until setOrderType is called, while every
     * String field reads null until set.
     */
    private int orderType;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProductCH() {
        return productCH;
    }

    public void setProductCH(String productCH) {
        this.productCH = productCH;
    }

    public String getSellorbuy() {
        return sellorbuy;
    }

    public void setSellorbuy(String sellorbuy) {
        this.sellorbuy = sellorbuy;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoploss() {
        return stoploss;
    }

    public void setStoploss(String stoploss) {
        this.stoploss = stoploss;
    }

    public String getProfit() {
        return profit;
    }

    public void setProfit(String profit) {
        this.profit = profit;
    }

    public String getValiditytime() {
        return validitytime;
    }

    public void setValiditytime(String validitytime) {
        this.validitytime = validitytime;
    }

    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }
}
