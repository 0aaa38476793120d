/*
 * One customer account row of a sales user's customer list: account number, name, product type
 * label, floating profit, net equity and the customer's group flag.
 */
package com.galrarel.androidtrade.bean;

public class Customer {

    private String account;

    private String userName;

    private String product;

    private String marketPL;

    private String assetValue;

    private String isGroup;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getMarketPL() {
        return marketPL;
    }

    public void setMarketPL(String marketPL) {
        this.marketPL = marketPL;
    }

    public String getAssetValue() {
        return assetValue;
    }

    public void setAssetValue(String assetValue) {
        this.assetValue = assetValue;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }
}
