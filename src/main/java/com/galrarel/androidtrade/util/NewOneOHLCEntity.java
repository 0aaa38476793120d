/*
 * The newest chart bar received by ChartFragment2's ONECHART reply. Unlike NewOHLCEntity the
 * fields are static, so one bar (and olddata, the date label of the last bar added) is shared by
 * every instance; ChartFragment2 writes them through the class name.
 */
package com.galrarel.androidtrade.util;

public class NewOneOHLCEntity {

    public static String ID;

    public static String data;

    public static String open;

    public static String high;

    public static String low;

    public static String close;

    public static String olddata;
}
