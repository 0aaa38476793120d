/*
 * One product with its latest quote, as DataRepository reads it from pricetable: id (ccy_pair_id),
 * English key and Chinese names, the full sell (bid) and buy (ask) prices and each split into three
 * display parts that join back to the full price, the tick colour codes (0 up, 1 unchanged, 2
 * down), the active flag ("1"/"0"), day high and low and the original ask and bid.
 */
package com.galrarel.androidtrade.bean;

/**
 * Apart from the two colour codes, every field is a String that starts as null, and the class does
 * no arithmetic or checking. A partly filled row returns null for each field not yet set.
 */
public class PriceList {

    private String pricelistId;

    private String pricelistName;

    private String pricelistNameCH;

    private String pricelistNameHK;

    /**
     * The full bid and its three display parts are separate fields, so setting pricelistSell does
     * not update Sell1 to Sell3. Set all four together, or the parts will no longer join back to
     * the full price.
     */
    private String pricelistSell;

    private String pricelistSell1;

    private String pricelistSell2;

    private String pricelistSell3;

    /**
     * The same holds for the ask: pricelistBuy and Buy1 to Buy3 are set independently, and nothing
     * here keeps them in step.
     */
    private String pricelistBuy;

    private String pricelistBuy1;

    private String pricelistBuy2;

    private String pricelistBuy3;

    /**
     * Tick colour codes; 1 (unchanged) until a quote is compared.
     */
    private int priceSellColor = 1;

    /**
     * This has the same default as priceSellColor. The two sides are set separately, so a rising
     * bid and a falling ask can show different colours.
     */
    private int priceBuyColor = 1;

    /**
     * The flag is kept as text, so test it with "1".equals(active), which also treats a row whose
     * flag was never set as inactive.
     */
    private String active;

    /**
     * The day high is stored under the buy side's name and the day low under the sell side's.
     * There is no separate sell high or buy low.
     */
    private String pricelistBuyHigh;

    private String pricelistSellLow;

    /**
     * The original ask and bid are separate from pricelistBuy and pricelistSell, so writing a new
     * quote there leaves these two unchanged.
     */
    private String oAskPrice;

    private String oBidPrice;

    public String getPricelistId() {
        return pricelistId;
    }

    public void setPricelistId(String pricelistId) {
        this.pricelistId = pricelistId;
    }

    public String getPricelistName() {
        return pricelistName;
    }

    public void setPricelistName(String pricelistName) {
        this.pricelistName = pricelistName;
    }

    public String getPricelistNameCH() {
        return pricelistNameCH;
    }

    public void setPricelistNameCH(String pricelistNameCH) {
        this.pricelistNameCH = pricelistNameCH;
    }

    public String getPricelistNameHK() {
        return pricelistNameHK;
    }

    public void setPricelistNameHK(String pricelistNameHK) {
        this.pricelistNameHK = pricelistNameHK;
    }

    public String getPricelistSell() {
        return pricelistSell;
    }

    public void setPricelistSell(String pricelistSell) {
        this.pricelistSell = pricelistSell;
    }

    public String getPricelistSell1() {
        return pricelistSell1;
    }

    public void setPricelistSell1(String pricelistSell1) {
        this.pricelistSell1 = pricelistSell1;
    }

    public String getPricelistSell2() {
        return pricelistSell2;
    }

    public void setPricelistSell2(String pricelistSell2) {
        this.pricelistSell2 = pricelistSell2;
    }

    public String getPricelistSell3() {
        return pricelistSell3;
    }

    public void setPricelistSell3(String pricelistSell3) {
        this.pricelistSell3 = pricelistSell3;
    }

    public String getPricelistBuy() {
        return pricelistBuy;
    }

    public void setPricelistBuy(String pricelistBuy) {
        this.pricelistBuy = pricelistBuy;
    }

    public String getPricelistBuy1() {
        return pricelistBuy1;
    }

    public void setPricelistBuy1(String pricelistBuy1) {
        this.pricelistBuy1 = pricelistBuy1;
    }

    public String getPricelistBuy2() {
        return pricelistBuy2;
    }

    public void setPricelistBuy2(String pricelistBuy2) {
        this.pricelistBuy2 = pricelistBuy2;
    }

    public String getPricelistBuy3() {
        return pricelistBuy3;
    }

    public void setPricelistBuy3(String pricelistBuy3) {
        this.pricelistBuy3 = pricelistBuy3;
    }

    public int getPriceSellColor() {
        return priceSellColor;
    }

    public void setPriceSellColor(int priceSellColor) {
        this.priceSellColor = priceSellColor;
    }

    public int getPriceBuyColor() {
        return priceBuyColor;
    }

    public void setPriceBuyColor(int priceBuyColor) {
        this.priceBuyColor = priceBuyColor;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getPricelistBuyHigh() {
        return pricelistBuyHigh;
    }

    public void setPricelistBuyHigh(String pricelistBuyHigh) {
        this.pricelistBuyHigh = pricelistBuyHigh;
    }

    public String getPricelistSellLow() {
        return pricelistSellLow;
    }

    public void setPricelistSellLow(String pricelistSellLow) {
        this.pricelistSellLow = pricelistSellLow;
    }

    /**
     * The accessors capitalise the field's leading o. Under JavaBeans naming, getOAskPrice
     * therefore names the property OAskPrice rather than the field name oAskPrice.
     */
    public String getOAskPrice() {
        return oAskPrice;
    }

    public void setOAskPrice(String oAskPrice) {
        this.oAskPrice = oAskPrice;
    }

    public String getOBidPrice() {
        return oBidPrice;
    }

    public void setOBidPrice(String oBidPrice) {
        this.oBidPrice = oBidPrice;
    }
}
