/*
 * Holds one open position as display strings: order number, English and localized product name,
 * side ("1" buy, anything else sell) and its label, deal price, current market price, amount, lots,
 * the product-to-customer rate, stop loss, take profit, status and the floating profit.
 * setFloatingProfit computes the floating profit from the values already set, so it must be called
 * after them and again whenever the market price changes.
 */
package com.galrarel.androidtrade.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Storage {

    private String orderNo;//订单号

    private String product;//产品（英文）

    private String productCH;//产品（本地化名称）

    private String sellbuy;

    private String sellbuyName;

    private String dealPrice;//成交价

    private String marketPrice;//市价

    private String number;//数量

    private String lots;//手数

    private String exchangerate;

    private String stopLoss;

    private String profit;

    private String status;

    private String floatingProfit;//浮动盈亏

    public String getExchangerate() {
        return exchangerate;
    }

    public String getFloatingProfit() {
        return floatingProfit;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getProduct() {
        return product;
    }

    public String getProductCH() {
        return productCH;
    }

    public String getProfit() {
        return profit;
    }

    public String getSellbuy() {
        return sellbuy;
    }

    public String getSellbuyName() {
        return sellbuyName;
    }

    public String getLots() {
        return lots;
    }

    public String getStatus() {
        return status;
    }

    public String getStopLoss() {
        return stopLoss;
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setExchangerate(String exchangerate) {
        this.exchangerate = exchangerate;
    }

    /**
     * Floating profit = (market price - deal price) x amount x rate for a buy (sellbuy "1"), and
     * (deal price - market price) x amount x rate for a sell, kept with 2 decimals (half up). When
     * any of these values is missing or not a number, for example while no quote is known, it
     * becomes "" rather than keeping a stale figure.
     */
    public void setFloatingProfit() {
        try {
            BigDecimal difference = new BigDecimal(marketPrice).subtract(new BigDecimal(dealPrice));
            if (!"1".equals(sellbuy)) {
                difference = difference.negate();
            }
            BigDecimal result = difference.multiply(new BigDecimal(number)).multiply(new BigDecimal(exchangerate));
            this.floatingProfit = result.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            this.floatingProfit = "";
        }
    }

    public void setMarketPrice(String marketPrice) {
        this.marketPrice = marketPrice;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProductCH(String productCH) {
        this.productCH = productCH;
    }

    public void setProfit(String profit) {
        this.profit = profit;
    }

    public void setSellbuy(String sellbuy) {
        this.sellbuy = sellbuy;
    }

    public void setSellbuyName(String sellbuyName) {
        this.sellbuyName = sellbuyName;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStopLoss(String stopLoss) {
        this.stopLoss = stopLoss;
    }

    public void setDealPrice(String dealPrice) {
        this.dealPrice = dealPrice;
    }
}
