/*
 * One preset amount in the lot settings dialog: the amount, whether it is the chosen default and
 * the product's per-lot divisor.
 */
package com.galrarel.androidtrade.bean;

public class LotSettingsBean {

    private String amount;

    private boolean choose;

    private String lot;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }
}
