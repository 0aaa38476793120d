/*
 * Holds one deal order record as display strings, plus a product id and a decimal place count. The
 * commission, deal price and lot setters round their input to decimalFormat places, so
 * setDecimalFormat must be called before them; each reads the count at call time, and a later
 * change does not reformat values already stored. Input that cannot be parsed as a number leaves
 * the previous value in place, which is null if never set.
 */
package com.galrarel.androidtrade.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DealOrderStorage {

    private String accountNo;//账号

    private String product;//产品

    private String sellbuy;

    private String sellbuyName;

    private String dealPrice;

    private String amountOrigin;

    private String commission;

    private String inputDate;

    private String limitPrice;

    private String stopPrice;

    private String lotsOrigin;

    private String inputUser;

    private String orderNo;

    private String rateToCustomer;

    private int productId;

    /**
     * Number of decimal places used by the formatting setters; 0 until set, and a negative value
     * builds no zeros, the same as 0.
     */
    private int decimalFormat;

    public String getAccountNo() {
        return accountNo;
    }

    public String getAmountOrigin() {
        return amountOrigin;
    }

    public String getCommission() {
        return commission;
    }

    public String getDealPrice() {
        return dealPrice;
    }


    public int getDecimalFormat() {
        return decimalFormat;
    }

    public String getInputDate() {
        return inputDate;
    }

    public String getInputUser() {
        return inputUser;
    }

    public String getLimitPrice() {
        return limitPrice;
    }

    public String getLotsOrigin() {
        return lotsOrigin;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getProduct() {
        return product;
    }

    public int getProductId() {
        return productId;
    }

    public String getRateToCustomer() {
        return rateToCustomer;
    }

    public String getSellbuy() {
        return sellbuy;
    }

    public String getSellbuyName() {
        return sellbuyName;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setAmountOrigin(String amountOrigin) {
        this.amountOrigin = amountOrigin;
    }

    public void setCommission(String commission) {
        try {
            //按decimalFormat位小数格式化，解析失败时保留原值
            String tempStr = "";
            // Builds one zero per place: with decimalFormat 3 the pattern is 0.000, so 12.34567
            // becomes 12.346 under DecimalFormat's default HALF_EVEN rounding.
            for (int index = 0; index < this.getDecimalFormat(); index++) {
                tempStr += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + tempStr);
            // new BigDecimal throws for null, empty or non-numeric text, and the catch then leaves
            // the field unchanged; formatting uses the default locale's symbols, so the decimal
            // separator may be a comma.
            this.commission = df.format(new BigDecimal(commission));

        } catch (Exception e) {
        }
    }

    public void setDealPrice(String dealPrice) {

        try {
            //按decimalFormat位小数格式化，解析失败时保留原值
            String tempStr = "";
            for (int index = 0; index < this.getDecimalFormat(); index++) {
                tempStr += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + tempStr);
            // Same rounding as setCommission: with decimalFormat 2, 0.125 is exact in BigDecimal
            // and HALF_EVEN gives 0.12, not 0.13.
            this.dealPrice = df.format(new BigDecimal(dealPrice));

        } catch (Exception e) {
        }
    }

    public void setDecimalFormat(int decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    /**
     * Stores the result of TimeUtils.dealDateFormat rather than the raw input.
     */
    public void setInputDate(String inputDate) {
        //格式化时间
        this.inputDate = TimeUtils.dealDateFormat(inputDate);
    }

    public void setInputUser(String inputUser) {
        this.inputUser = inputUser;
    }

    public void setLimitPrice(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setLotsOrigin(String lotsOrigin) {

        try {
            //按decimalFormat位小数格式化，解析失败时保留原值
            String tempStr = "";
            for (int index = 0; index < this.getDecimalFormat(); index++) {
                tempStr += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + tempStr);
            // Lots use the same place count as prices, so with decimalFormat 5 a lot of 1 is
            // stored as 1.00000.
            this.lotsOrigin = df.format(new BigDecimal(lotsOrigin));

        } catch (Exception e) {
        }
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setRateToCustomer(String rateToCustomer) {
        this.rateToCustomer = rateToCustomer;
    }

    public void setSellbuy(String sellbuy) {
        this.sellbuy = sellbuy;
    }

    public void setSellbuyName(String sellbuyName) {
        this.sellbuyName = sellbuyName;
    }

    public void setStopPrice(String stopPrice) {
        this.stopPrice = stopPrice;
    }
}
