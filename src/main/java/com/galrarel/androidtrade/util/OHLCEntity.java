/*
 * One chart bar: open, high, low and close prices, the date label (from
 * TimeUtils.interceptionTime) and the title of the product it belongs to.
 */
package com.galrarel.androidtrade.util;

public class OHLCEntity {

    private final double open;

    private final double high;

    private final double low;

    private final double close;

    private final String date;

    private final String title;

    public OHLCEntity(double open, double high, double low, double close, String date, String title) {
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.date = date;
        this.title = title;
    }

    public double getOpen() {
        return open;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getClose() {
        return close;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }
}
