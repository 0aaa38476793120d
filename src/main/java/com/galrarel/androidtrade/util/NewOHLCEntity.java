/*
 * The newest chart bar received by ChartFragment's ONECHART reply, kept as the server's strings:
 * the chart id, the bar's date label, its prices, and olddata, the date label of the last bar
 * already added to the chart.
 */
package com.galrarel.androidtrade.util;

public class NewOHLCEntity {

    public String ID;

    public String data;

    public String open;

    public String high;

    public String low;

    public String close;

    public String olddata;
}
