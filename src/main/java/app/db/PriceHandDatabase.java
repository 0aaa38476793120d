/*
 * Stores and reads trading-instrument settings and search history through a SQLite database from
 * DbOpenHelper. replacePriceHands is the bulk entry point: it parses a JSON array into
 * pricehandtab and then derives pricetable from those rows, all in one transaction. The getters
 * look up single columns of pricehandtab or resulttab by pricename, name_id or reason id. Every
 * method opens the shared database field lazily when it is null or closed. Some methods close it
 * again afterwards and the getters leave it open, so callers can use closeDatabase when they are
 * done.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrarel.androidtrade.activity.BaseActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceHandDatabase {
    /**
     * Shared across all instances; cleared once replacePriceHands has committed both tables, and
     * not set back to true by any code here.
     */
    public static boolean reloadNeeded = true;
    /**
     * Connection shared by every method; any method may reopen it, and some close it afterwards,
     * so it must not be cached outside this class.
     */
    private SQLiteDatabase database;
    /**
     * Rebuilt for each pricetable row from that row's price_mantissa.
     */
    private DecimalFormat decimalFormat;
    private DbOpenHelper dbHelper;

    public PriceHandDatabase(Context context) {
        super();
        this.dbHelper = new DbOpenHelper(context);
    }

    /**
     * Replaces pricehandtab with the JSON array's rows and then rebuilds pricetable from them; any
     * exception rolls back both tables and is swallowed.
     */
    public void replacePriceHands(String priceJsonStr) {
        int i;
        JSONArray jsonArray;
        JSONObject jsonObj;
        double spread;
        String ndigit2;
        Cursor cursor;
        String pattern;
        try {
            // Drops any connection left open by an earlier call, so the transaction below always
            // starts on a freshly opened handle.
            if(this.database != null && this.database.isOpen()) {
                this.database.close();
            }

            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            // Both deletes and all inserts share this transaction, so a bad element halfway
            // through leaves the old rows of both tables in place.
            this.database.beginTransaction();
            this.database.execSQL("delete from pricehandtab");
            jsonArray = new JSONArray(priceJsonStr);
            i = 0;
            while(i < jsonArray.length()) {
                jsonObj = jsonArray.getJSONObject(i);
                // DefaultAmount is an underscore-separated list whose element 0 is skipped; it
                // needs at least two parts, because "a" alone makes amountParts[1] throw, which
                // aborts the whole import.
                String[] amountParts = jsonObj.getString("DefaultAmount").split("_");
                String hands = "";
                // Joins elements 1 to n-2 with trailing underscores; e.g. "a_b_c_d" gives "b_c_"
                // here and "b_c_d" after the next step, while "a_b" skips the loop and gives "b".
                int j = 1;
                while(true) {
                    if(j >= amountParts.length - 1) {
                        break;
                    }

                    hands = hands + amountParts[j] + "_";
                    ++j;
                }

                hands = hands + amountParts[amountParts.length - 1];
                spread = Double.parseDouble(jsonObj.getString("spread_over_standard"));
                try {
                    // CGPIsShow is optional: if it is missing or not an int, getInt throws and the
                    // value defaults to "1".
                    ndigit2 = String.valueOf(jsonObj.getInt("CGPIsShow"));
                }
                catch(Exception err) {
                    ndigit2 = "1";
                }

                new StringBuilder().append("addPriceHand: name = ").append(jsonObj.getString("ItemName_Sim")).append("   active = ").append(jsonObj.getBoolean("Active")).append("  CGPIsShow  = ").append(ndigit2);
                // From DefaultAmount, "a_b_c_d" stores hands "b_c_d", change "d" (last part) and
                // defaultnum "b". Active is stored as "1" or "0", and integer fields are stored as
                // strings.
                this.database.execSQL("insert into pricehandtab(pricename,name_id,name_ch,name_hk,isselect,hands,change,defaultnum,ndigit,limitorder,ratecontrol,spread,price_mantissa,level,leveldata,chartname,active,cgp_is_show) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{jsonObj.getString("ItemName_eng"), jsonObj.getString("ccy_pair_id"), jsonObj.getString("ItemName_Sim"), jsonObj.getString("ItemName_Tra"), String.valueOf(jsonObj.getInt("IsShow")), hands, amountParts[amountParts.length - 1], amountParts[1], String.valueOf(jsonObj.getInt("n_digit")), jsonObj.getString("limit_order"), jsonObj.getString("rate_control"), Double.valueOf(spread), String.valueOf(jsonObj.getInt("decimal_format")), jsonObj.getString("spread_lot"), jsonObj.getString("spread_level"), jsonObj.getString("ChartName"), jsonObj.getBoolean("Active") ? "1" : "0", ndigit2});
                ++i;
            }

            // pricetable is derived entirely from the pricehandtab rows just inserted, so it has
            // to be rebuilt after the loop above.
            this.database.execSQL("delete from pricetable");
            cursor = this.database.rawQuery("select pricename,name_id,spread,isselect,price_mantissa,active,cgp_is_show from pricehandtab", new String[0]);
            while(cursor.moveToNext()) {
                ndigit2 = "";
                i = 0;
                // Builds one zero per price_mantissa digit; e.g. 3 gives "000" and the pattern
                // "0.000".
                while(i < Integer.parseInt(cursor.getString(cursor.getColumnIndex("price_mantissa")))) {
                    ndigit2 = ndigit2 + "0";
                    ++i;
                }

                pattern = "0." + ndigit2;
                this.decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
                // The spread is rounded through the pattern (with a point in every locale) and
                // parsed back, e.g. 1.23456 with mantissa 3 becomes 1.235. The pattern string
                // itself is stored as sdf, and both colour columns start as "1".
                this.database.execSQL("insert into pricetable(pricename,name_id,spread,sdf,isselect,price_mantissa,sellcolor,buycolor,active,cgp_is_show) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{cursor.getString(cursor.getColumnIndex("pricename")), cursor.getString(cursor.getColumnIndex("name_id")), Double.parseDouble(this.decimalFormat.format(cursor.getDouble(cursor.getColumnIndex("spread")))), pattern, cursor.getString(cursor.getColumnIndex("isselect")), cursor.getString(cursor.getColumnIndex("price_mantissa")), "1", "1", cursor.getString(cursor.getColumnIndex("active")), cursor.getString(cursor.getColumnIndex("cgp_is_show"))});
            }

            cursor.close();
            // Marks the transaction successful only after both tables are fully written, so that
            // endTransaction commits.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            PriceHandDatabase.reloadNeeded = false;
            this.database.close();
        }
        catch(Exception e) {
            // Without setTransactionSuccessful, ending the transaction here rolls back the deletes
            // and inserts.
            this.database.endTransaction();
        }
    }

    /**
     * Appends one search id and closes the connection; failures are only printed.
     */
    public void addSearchHistory(String id) {
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            this.database.execSQL("insert into searchhistab(search_id) values (?)", new Object[]{id});
            this.database.close();
            return;
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Releases the connection that the getters leave open; does nothing when it is already closed
     * or was never opened.
     */
    public void closeDatabase() {
        if(this.database != null && this.database.isOpen()) {
            this.database.close();
        }
    }

    /**
     * Deletes every stored search id; returns false, not an exception, when the delete fails.
     */
    public boolean clearSearchHistory() {
        boolean result;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            this.database.execSQL("delete from searchhistab");
            this.database.close();
            result = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the chartname of the pricehandtab row matching pricename, or null when there is no
     * match or the query fails.
     */
    public String getChartName(String pricename) {
        String chartName = null;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }
            Cursor cursor = this.database.rawQuery("select chartname from pricehandtab where pricename= ?", new String[]{pricename});
            // If several rows share the pricename, the last row the cursor returns wins; the same
            // rule holds in the getters below.
            while(cursor.moveToNext()) {
                chartName = cursor.getString(cursor.getColumnIndex("chartname"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return chartName;
        }

        return chartName;
    }

    /**
     * Looks up the change column (the last DefaultAmount part) by name_id; returns "" rather than
     * null when there is no row or an error occurs.
     */
    public String getChange(String id) {
        String change = "";
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            Cursor cursor = this.database.rawQuery("select change from pricehandtab where name_id= ?", new String[]{id});
            while(cursor.moveToNext()) {
                change = cursor.getString(cursor.getColumnIndex("change"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return change;
        }

        return change;
    }

    /**
     * Returns "ratecontrol_ndigit_price_mantissa" for the pricename, or null when no row matches
     * or the query fails.
     */
    public String getPriceDigitsInfo(String pricename) {
        Cursor cursor;

        String info = null;

        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            cursor = this.database.rawQuery("select ratecontrol,ndigit,price_mantissa,limitorder from pricehandtab where pricename= ?", new String[]{pricename});
            while(cursor.moveToNext()) {
                // limitorder is selected but not appended, so the result has three parts.
                info = cursor.getString(cursor.getColumnIndex("ratecontrol")) + "_" + cursor.getString(cursor.getColumnIndex("ndigit")) + "_" + cursor.getString(cursor.getColumnIndex("price_mantissa"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return info;
        }

        return info;
    }

    /**
     * Like getPriceDigitsInfo, but appends limitorder as a fourth underscore-separated part.
     */
    public String getPriceFullInfo(String pricename) {
        String info = null;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            Cursor cursor = this.database.rawQuery("select ratecontrol,ndigit,price_mantissa,limitorder from pricehandtab where pricename= ?", new String[]{pricename});
            while(cursor.moveToNext()) {
                info = cursor.getString(cursor.getColumnIndex("ratecontrol")) + "_" + cursor.getString(cursor.getColumnIndex("ndigit")) + "_" + cursor.getString(cursor.getColumnIndex("price_mantissa")) + "_" + cursor.getString(cursor.getColumnIndex("limitorder"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            // Only reached on failure, where info is whatever the cursor loop had set before the
            // exception, or null.
            System.out.println("priceNdigit : " + info);
            return info;
        }

        return info;
    }

    /**
     * Returns the hands string (DefaultAmount without its first element) for a pricename, or null
     * when there is no match.
     */
    public String getHands(String pricename) {
        Cursor cursor;

        String hands = null;

        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }
            cursor = this.database.rawQuery("select hands from pricehandtab where pricename= ?", new String[]{pricename});
            while(cursor.moveToNext()) {
                hands = cursor.getString(cursor.getColumnIndex("hands"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return hands;
        }

        return hands;
    }

    /**
     * Same as getHands, but keyed on name_id instead of pricename.
     */
    public String getHandsById(String nameid) {
        String hands = null;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            Cursor cursor = this.database.rawQuery("select hands from pricehandtab where name_id= ?", new String[]{nameid});
            while(cursor.moveToNext()) {
                hands = cursor.getString(cursor.getColumnIndex("hands"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return hands;
        }

        return hands;
    }

    /**
     * Maps a pricename to its name_id, or null when no row matches or the query fails.
     */
    public String getNameId(String pricename) {
        String nameid = null;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            Cursor cursor = this.database.rawQuery("select name_id from pricehandtab where pricename= ?", new String[]{pricename});
            while(cursor.moveToNext()) {
                nameid = cursor.getString(cursor.getColumnIndex("name_id"));
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return nameid;
        }

        return nameid;
    }

    /**
     * Looks up the text for a reason id in resulttab, in the column chosen by
     * BaseActivity.countryCode.
     */
    public String getResultReason(String reasonId) {
        String reason = null;
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            // CN reads reson_ch, TW and HK read reson_hk, and any other code reads reson_en. A
            // null countryCode throws here, is caught, and the method returns null.
            if(BaseActivity.countryCode.equals("CN")) {
                Cursor cursor = this.database.rawQuery("select reson_ch from resulttab where reson_id= ?", new String[]{reasonId});
                while(cursor.moveToNext()) {
                    reason = cursor.getString(cursor.getColumnIndex("reson_ch"));
                }
                cursor.close();
                // An unknown reasonId gets a fixed fallback message for its branch; null is
                // returned only when an exception occurs.
                if(reason == null) {
                    reason = "其他错误";
                }
            }
            else if(BaseActivity.countryCode.equals("TW") || BaseActivity.countryCode.equals("HK")) {
                Cursor cursor = this.database.rawQuery("select reson_hk from resulttab where reson_id= ?", new String[]{reasonId});
                while(cursor.moveToNext()) {
                    reason = cursor.getString(cursor.getColumnIndex("reson_hk"));
                }
                cursor.close();
                if(reason == null) {
                    reason = "其他錯誤";
                }
            }
            else {
                Cursor cursor = this.database.rawQuery("select reson_en from resulttab where reson_id= ?", new String[]{reasonId});
                while(cursor.moveToNext()) {
                    reason = cursor.getString(cursor.getColumnIndex("reson_en"));
                }
                cursor.close();
                if(reason == null) {
                    reason = "Other Errors";
                }
            }
        }
        catch(Exception e2) {
            e2.printStackTrace();
        }
        return reason;
    }

    /**
     * Returns every stored search id as a string in a raw List; on failure it returns the ids read
     * so far, possibly none.
     */
    public List getSearchHistory() {
        List result = new ArrayList();
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            Cursor cursor = this.database.rawQuery("select search_id from searchhistab", null);
            while(cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("search_id")));
            }
            cursor.close();
            // Closed here, unlike the lookup getters, so the next method call reopens the
            // connection.
            this.database.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            return result;
        }

        return result;
    }

    /**
     * Empties pricehandtab only and leaves pricetable and reloadNeeded unchanged.
     */
    public void clearPriceHands() {
        try {
            if(this.database == null || !this.database.isOpen()) {
                this.database = this.dbHelper.getWritableDatabase();
            }

            this.database.execSQL("delete from pricehandtab");
            this.database.close();
            return;
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
