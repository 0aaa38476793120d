/*
 * Formats a price string to the number of decimals (price_mantissa) of a product, looked up by its
 * English name (pricename) through PriceHandDatabase.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.db.PriceHandDatabase;

public class DecimalUtils {

    /**
     * Returns value rounded half up to the product's decimals, e.g. "2345.6" with 2 decimals gives
     * "2345.60". A value that is not a number, or a product without settings, returns value
     * unchanged.
     */
    public static String getFormatDecimal(Context ctx, String value, String itemName) {
        PriceHandDatabase database = new PriceHandDatabase(ctx);
        try {
            // "ratecontrol_ndigit_price_mantissa"; the third part is the number of decimals.
            String info = database.getPriceDigitsInfo(itemName);
            if (info == null) {
                return value;
            }
            int decimals = Integer.parseInt(info.split("_")[2]);
            return new BigDecimal(value.trim()).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return value;
        } finally {
            database.closeDatabase();
        }
    }
}
