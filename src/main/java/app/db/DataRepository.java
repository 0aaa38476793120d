/*
 * The price and product store. It shares the database of PriceHandDatabase (DbOpenHelper): the
 * product rows of pricetable, which PriceHandDatabase rebuilds from INIT, get the latest quote of
 * each price message stored into them here, and names and lot units come from pricehandtab.
 *
 * A price message is {"PriceTime":"yyyy-MM-dd HH:mm:ss","Prices":[{"ccy_pair_id":"1",
 * "ItemName_eng":"LLGUSD","Bid":"..","Ask":"..","OriginalBid":"..","OriginalAsk":"..","High":"..",
 * "Low":"..","Active":true},...]}. Sell is the bid and buy the ask, both kept with the product's
 * price_mantissa decimals; each store sets the tick colour codes against the stored price (0 up,
 * 1 unchanged, 2 down). Product names follow BaseActivity.countryCode like
 * PriceHandDatabase.getResultReason does (CN: name_ch, TW/HK: name_hk, else the English pricename).
 *
 * Every method holds one lock shared by all instances, because the price service stores prices
 * on a worker thread while screens read them. The connection is opened lazily, so the instance
 * can be used again after close().
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.bean.ProductSelect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataRepository {
    /**
     * Serialises database work across all instances (the service's and the screens').
     */
    private static final Object LOCK = new Object();

    /**
     * Columns read for a PriceList, in this order; the names come from pricehandtab.
     */
    private static final String PRICE_LIST_QUERY = "select p.pricename,p.name_id,p.sell,p.buy,p.sellcolor,"
            + "p.buycolor,p.active,p.high,p.low,p.obid,p.oask,"
            + "(select h.name_ch from pricehandtab h where h.pricename=p.pricename limit 1),"
            + "(select h.name_hk from pricehandtab h where h.pricename=p.pricename limit 1)"
            + " from pricetable p";

    /**
     * Columns read for a ProductSelect, in this order.
     */
    private static final String PRODUCT_QUERY = "select p.pricename,p.name_id,p.isselect,"
            + "(select h.name_ch from pricehandtab h where h.pricename=p.pricename limit 1),"
            + "(select h.name_hk from pricehandtab h where h.pricename=p.pricename limit 1)"
            + " from pricetable p";

    private final DbOpenHelper dbHelper;
    private SQLiteDatabase database;

    public DataRepository(Context context) {
        this.dbHelper = new DbOpenHelper(context);
    }

    /**
     * Opens the connection now; every other method also opens it when needed.
     */
    public void open() {
        synchronized (LOCK) {
            try {
                getDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes this instance's connection; the next call reopens it.
     */
    public void close() {
        synchronized (LOCK) {
            if (this.database != null && this.database.isOpen()) {
                this.database.close();
            }
        }
    }

    /**
     * Runs one raw SQL statement; failures are only printed.
     */
    public void executeSql(String sql) {
        synchronized (LOCK) {
            try {
                getDatabase().execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the message has a PriceTime and a non-empty Prices array.
     */
    public boolean checkPrice(JSONObject priceJson) {
        if (priceJson == null || priceJson.isNull("PriceTime") || priceJson.optString("PriceTime").isEmpty()) {
            return false;
        }
        JSONArray prices = priceJson.optJSONArray("Prices");
        return prices != null && prices.length() > 0;
    }

    /**
     * Same as savePrices.
     */
    public void storePrices(JSONObject priceJson) {
        savePrices(priceJson);
    }

    /**
     * Stores each item of the message into the pricetable row of its product (found by
     * ItemName_eng, else by ccy_pair_id): sell and buy with the product's decimals and their colour
     * codes against the stored prices, high and low, the original bid and ask, the active flag and
     * the price time (the item's own PriceTime if it has one, else the message's). Items of unknown
     * products and values that are not numbers are skipped. All items are written in one
     * transaction; failures are only printed.
     */
    public void savePrices(JSONObject priceJson) {
        final String messageTime = priceJson == null || priceJson.isNull("PriceTime") ? null : priceJson.optString("PriceTime");
        writeEachPrice(priceJson, new PriceItemWriter() {
            @Override
            public void write(SQLiteDatabase db, JSONObject item) {
                savePriceItem(db, item, messageTime);
            }
        });
    }

    /**
     * Keeps each item's unchanged JSON text in its product's row (rawprice).
     */
    public void saveRawPrices(JSONObject priceJson) {
        writeEachPrice(priceJson, new PriceItemWriter() {
            @Override
            public void write(SQLiteDatabase db, JSONObject item) {
                String rowId = findRowId(db, item.optString("ItemName_eng"), item.optString("ccy_pair_id"));
                if (rowId != null) {
                    ContentValues values = new ContentValues();
                    values.put("rawprice", item.toString());
                    db.update("pricetable", values, "_id=?", new String[]{rowId});
                }
            }
        });
    }

    /** Writes one item of a price message into the database. */
    private interface PriceItemWriter {
        void write(SQLiteDatabase db, JSONObject item);
    }

    /**
     * Hands each item of the message's Prices to the writer, all in one transaction; a message
     * without Prices writes nothing, and failures are only printed.
     */
    private void writeEachPrice(JSONObject priceJson, PriceItemWriter writer) {
        synchronized (LOCK) {
            if (priceJson == null) {
                return;
            }
            JSONArray prices = priceJson.optJSONArray("Prices");
            if (prices == null) {
                return;
            }
            try {
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < prices.length(); i++) {
                        JSONObject item = prices.optJSONObject(i);
                        if (item != null) {
                            writer.write(db, item);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the message's PriceTime to every product whose stored time is missing or older, so
     * no product's time moves backwards (the "yyyy-MM-dd HH:mm:ss" texts compare in time order).
     */
    public void savePriceTime(String priceTime) {
        synchronized (LOCK) {
            if (priceTime == null || priceTime.isEmpty()) {
                return;
            }
            try {
                getDatabase().execSQL("update pricetable set pricetime=? where pricetime is null or pricetime<?",
                        new Object[]{priceTime, priceTime});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The price time of the product with this ccy_pair_id (or pricename). With a null or empty id,
     * or for a product without a time, it is the newest time stored for any product. "" when none
     * is known.
     */
    public String getPriceTime(String ccyPairId) {
        synchronized (LOCK) {
            String priceTime = null;
            try {
                SQLiteDatabase db = getDatabase();
                if (ccyPairId != null && !ccyPairId.isEmpty()) {
                    priceTime = queryString(db, "select pricetime from pricetable where name_id=?", ccyPairId);
                    if (priceTime == null) {
                        priceTime = queryString(db, "select pricetime from pricetable where pricename=?", ccyPairId);
                    }
                }
                if (priceTime == null) {
                    priceTime = queryString(db, "select max(pricetime) from pricetable", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return priceTime == null ? "" : priceTime;
        }
    }

    /**
     * The products shown on the home list (isselect "1") in pricetable order, with their latest
     * quotes. Never null; empty before INIT has been stored.
     */
    public List<PriceList> getPriceLists() {
        synchronized (LOCK) {
            List<PriceList> result = new ArrayList<PriceList>();
            try {
                Cursor cursor = getDatabase().rawQuery(PRICE_LIST_QUERY + " where p.isselect=? order by p._id",
                        new String[]{"1"});
                while (cursor.moveToNext()) {
                    result.add(readPriceList(cursor));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * One product (by pricename, else by ccy_pair_id) with its latest quote. Never null: an
     * unknown product gives a PriceList named pricename whose prices are "".
     */
    public PriceList getPriceList(String pricename) {
        synchronized (LOCK) {
            try {
                SQLiteDatabase db = getDatabase();
                String rowId = findRowId(db, pricename, pricename);
                if (rowId != null) {
                    Cursor cursor = db.rawQuery(PRICE_LIST_QUERY + " where p._id=?", new String[]{rowId});
                    try {
                        if (cursor.moveToFirst()) {
                            return readPriceList(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PriceList empty = new PriceList();
            String name = pricename == null ? "" : pricename;
            empty.setPricelistId("");
            empty.setPricelistName(name);
            empty.setPricelistNameCH(name);
            empty.setPricelistNameHK(name);
            fillPrices(empty, null, null);
            empty.setActive("1");
            empty.setPricelistBuyHigh("");
            empty.setPricelistSellLow("");
            empty.setOAskPrice("");
            empty.setOBidPrice("");
            return empty;
        }
    }

    /**
     * The sell colour code of the product ("0" up, "1" unchanged, "2" down), "" when unknown.
     */
    public String getPriceColor(String pricename) {
        synchronized (LOCK) {
            String color = queryByName("sellcolor", pricename);
            return color == null ? "" : color;
        }
    }

    /**
     * "sell,buy" of the product, e.g. "2345.10,2345.60"; "" while it has no quote.
     */
    public String getPriceString(String pricename) {
        synchronized (LOCK) {
            String sell = queryByName("sell", pricename);
            String buy = queryByName("buy", pricename);
            if (sell == null || sell.isEmpty() || buy == null || buy.isEmpty()) {
                return "";
            }
            return sell + "," + buy;
        }
    }

    /**
     * Same as getPriceString.
     */
    public String getQuote(String pricename) {
        return getPriceString(pricename);
    }

    /**
     * Same as getPriceString.
     */
    public String getPrices(String pricename) {
        return getPriceString(pricename);
    }

    /**
     * "price_unit" for an open position: the price that closes it (the sell price for a buy,
     * buySell "1", else the buy price; "" while there is no quote) and the product's lot unit
     * (pricehandtab change, "1" when unknown), e.g. "2345.10_100".
     */
    public String getMarketPriceInfo(String productName, String buySell) {
        synchronized (LOCK) {
            String price = closingPrice(productName, buySell);
            String unit = null;
            try {
                SQLiteDatabase db = getDatabase();
                unit = queryString(db, "select change from pricehandtab where pricename=?", productName);
                if (unit == null || unit.isEmpty()) {
                    unit = queryString(db, "select change from pricehandtab where name_id=?", productName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (unit == null || unit.isEmpty()) {
                unit = "1";
            }
            return price + "_" + unit;
        }
    }

    /**
     * The price that closes a position on that side, as in getMarketPriceInfo; "" when unknown.
     */
    public String queryMarketPrice(String productName, String buySell) {
        synchronized (LOCK) {
            return closingPrice(productName, buySell);
        }
    }

    /**
     * The product's ccy_pair_id (name_id), "" when unknown.
     */
    public String getCcypairId(String pricename) {
        synchronized (LOCK) {
            String id = queryByName("name_id", pricename);
            return id == null ? "" : id;
        }
    }

    /**
     * The product's price decimals (price_mantissa); 2 when unknown.
     */
    public int getDecimalPlaces(String pricename) {
        synchronized (LOCK) {
            try {
                return Integer.parseInt(queryByName("price_mantissa", pricename));
            } catch (Exception e) {
                return 2;
            }
        }
    }

    /**
     * The localized name of a product given by pricename; "" when unknown.
     */
    public String getDisplayName(String pricename) {
        synchronized (LOCK) {
            String name = localizedName(pricename);
            return name == null ? "" : name;
        }
    }

    /**
     * The localized name of a product given by its ccy_pair_id or its pricename. Never null: an
     * unknown key is returned as it is.
     */
    public String getProductName(String key) {
        synchronized (LOCK) {
            String name = localizedName(key);
            if (name == null) {
                name = key == null ? "" : key;
            }
            return name;
        }
    }

    /**
     * The localized name of a product given by its English name; an unknown name is returned as
     * it is.
     */
    public String translate(String productNameEng) {
        return getProductName(productNameEng);
    }

    /**
     * Same as translate.
     */
    public String translateProductName(String productName) {
        return getProductName(productName);
    }

    /**
     * The products shown on the home list, in pricetable order, for the lot settings dialog.
     */
    public List<ProductSelect> getProducts() {
        synchronized (LOCK) {
            return readProducts(" where p.isselect=? order by p._id", new String[]{"1"});
        }
    }

    /**
     * Every product with its shown flag ("1"/"0"), in pricetable order, for the product picker.
     */
    public List<ProductSelect> getProductList() {
        synchronized (LOCK) {
            return readProducts(" order by p._id", null);
        }
    }

    /**
     * Stores the shown flags of [{"ProductId":1,"IsShow":1},...] into isselect of pricetable and
     * pricehandtab, matched by name_id, in one transaction.
     */
    public void updateShownProducts(String json) {
        synchronized (LOCK) {
            try {
                JSONArray products = new JSONArray(json);
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        String productId = product.getString("ProductId");
                        String isShow = String.valueOf(product.getInt("IsShow"));
                        db.execSQL("update pricetable set isselect=? where name_id=?", new Object[]{isShow, productId});
                        db.execSQL("update pricehandtab set isselect=? where name_id=?", new Object[]{isShow, productId});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.dbHelper.getWritableDatabase();
        }
        return this.database;
    }

    /**
     * Writes one price item into its product's row; see savePrices.
     */
    private void savePriceItem(SQLiteDatabase db, JSONObject item, String messageTime) {
        Cursor cursor = db.rawQuery("select _id,price_mantissa,sell,buy from pricetable where pricename=?",
                new String[]{item.optString("ItemName_eng")});
        if (cursor.getCount() == 0) {
            cursor.close();
            cursor = db.rawQuery("select _id,price_mantissa,sell,buy from pricetable where name_id=?",
                    new String[]{item.optString("ccy_pair_id")});
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String rowId = cursor.getString(0);
        int decimals;
        try {
            decimals = Integer.parseInt(cursor.getString(1));
        } catch (Exception e) {
            decimals = -1;
        }
        String oldSell = cursor.getString(2);
        String oldBuy = cursor.getString(3);
        cursor.close();

        ContentValues values = new ContentValues();
        String sell = formatPrice(item, "Bid", decimals);
        if (sell != null) {
            values.put("sell", sell);
            values.put("sellcolor", String.valueOf(colorCode(sell, oldSell)));
        }
        String buy = formatPrice(item, "Ask", decimals);
        if (buy != null) {
            values.put("buy", buy);
            values.put("buycolor", String.valueOf(colorCode(buy, oldBuy)));
        }
        String high = formatPrice(item, "High", decimals);
        if (high != null) {
            values.put("high", high);
        }
        String low = formatPrice(item, "Low", decimals);
        if (low != null) {
            values.put("low", low);
        }
        // The original prices are sent back with orders, so they are kept exactly as received.
        if (!item.isNull("OriginalBid")) {
            values.put("obid", item.optString("OriginalBid"));
        }
        if (!item.isNull("OriginalAsk")) {
            values.put("oask", item.optString("OriginalAsk"));
        }
        if (!item.isNull("Active")) {
            values.put("active", item.optBoolean("Active", true) ? "1" : "0");
        }
        String priceTime = item.isNull("PriceTime") ? messageTime : item.optString("PriceTime");
        if (priceTime != null && !priceTime.isEmpty()) {
            values.put("pricetime", priceTime);
        }
        if (values.size() > 0) {
            db.update("pricetable", values, "_id=?", new String[]{rowId});
        }
    }

    /**
     * The item's value under key with the given decimals (half up; -1 keeps it as sent), or null
     * when it is missing or not a number.
     */
    private static String formatPrice(JSONObject item, String key, int decimals) {
        if (item.isNull(key)) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(item.optString(key).trim());
            if (decimals >= 0) {
                value = value.setScale(decimals, RoundingMode.HALF_UP);
            }
            return value.toPlainString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 when the new price is above the stored one, 2 when below, 1 when equal or when there is
     * no stored price to compare with.
     */
    private static int colorCode(String newPrice, String oldPrice) {
        try {
            int compare = new BigDecimal(newPrice).compareTo(new BigDecimal(oldPrice));
            if (compare > 0) {
                return 0;
            }
            return compare < 0 ? 2 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Splits a price into its three display parts: part 3 is the last digit, part 2 runs from the
     * second digit before it (a decimal point in between stays in part 2) and part 1 is the rest,
     * so the parts join back to the text. "1.23456" gives "1.23", "45", "6"; "2345.60" gives
     * "234", "5.6", "0".
     */
    private static String[] splitPrice(String text) {
        String[] parts = {"", "", ""};
        if (text == null || text.isEmpty()) {
            return parts;
        }
        int last = text.length() - 1;
        int start = last;
        int digits = 0;
        while (start > 0 && digits < 2) {
            start--;
            if (Character.isDigit(text.charAt(start))) {
                digits++;
            }
        }
        parts[0] = text.substring(0, start);
        parts[1] = text.substring(start, last);
        parts[2] = text.substring(last);
        return parts;
    }

    /**
     * Sets the full sell and buy prices ("" when missing) and their display parts.
     */
    private static void fillPrices(PriceList priceList, String sell, String buy) {
        sell = sell == null ? "" : sell;
        buy = buy == null ? "" : buy;
        String[] sellParts = splitPrice(sell);
        String[] buyParts = splitPrice(buy);
        priceList.setPricelistSell(sell);
        priceList.setPricelistSell1(sellParts[0]);
        priceList.setPricelistSell2(sellParts[1]);
        priceList.setPricelistSell3(sellParts[2]);
        priceList.setPricelistBuy(buy);
        priceList.setPricelistBuy1(buyParts[0]);
        priceList.setPricelistBuy2(buyParts[1]);
        priceList.setPricelistBuy3(buyParts[2]);
    }

    /**
     * Builds a PriceList from a row of PRICE_LIST_QUERY. Missing Chinese names fall back to the
     * English pricename, missing texts to "".
     */
    private static PriceList readPriceList(Cursor cursor) {
        PriceList priceList = new PriceList();
        String pricename = orEmpty(cursor.getString(0));
        priceList.setPricelistName(pricename);
        priceList.setPricelistId(orEmpty(cursor.getString(1)));
        fillPrices(priceList, cursor.getString(2), cursor.getString(3));
        priceList.setPriceSellColor(parseColor(cursor.getString(4)));
        priceList.setPriceBuyColor(parseColor(cursor.getString(5)));
        String active = cursor.getString(6);
        priceList.setActive(active == null || active.isEmpty() ? "1" : active);
        priceList.setPricelistBuyHigh(orEmpty(cursor.getString(7)));
        priceList.setPricelistSellLow(orEmpty(cursor.getString(8)));
        priceList.setOBidPrice(orEmpty(cursor.getString(9)));
        priceList.setOAskPrice(orEmpty(cursor.getString(10)));
        String nameCh = cursor.getString(11);
        String nameHk = cursor.getString(12);
        priceList.setPricelistNameCH(nameCh == null || nameCh.isEmpty() ? pricename : nameCh);
        priceList.setPricelistNameHK(nameHk == null || nameHk.isEmpty() ? pricename : nameHk);
        return priceList;
    }

    private List<ProductSelect> readProducts(String condition, String[] args) {
        List<ProductSelect> result = new ArrayList<ProductSelect>();
        try {
            Cursor cursor = getDatabase().rawQuery(PRODUCT_QUERY + condition, args);
            while (cursor.moveToNext()) {
                ProductSelect product = new ProductSelect();
                product.setProductId(orEmpty(cursor.getString(1)));
                product.setIsShowed("1".equals(cursor.getString(2)) ? "1" : "0");
                product.setProductName(chooseName(cursor.getString(0), cursor.getString(3), cursor.getString(4)));
                result.add(product);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The sell price for a buy position (buySell "1"), else the buy price; "" when unknown.
     */
    private String closingPrice(String productName, String buySell) {
        String price = queryByName("1".equals(buySell) ? "sell" : "buy", productName);
        return price == null ? "" : price;
    }

    /**
     * The localized name of the product whose pricename or name_id is key, or null when unknown.
     */
    private String localizedName(String key) {
        if (key == null) {
            return null;
        }
        try {
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery("select pricename,name_ch,name_hk from pricehandtab where pricename=?",
                    new String[]{key});
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = db.rawQuery("select pricename,name_ch,name_hk from pricehandtab where name_id=?",
                        new String[]{key});
            }
            try {
                if (cursor.moveToFirst()) {
                    return chooseName(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * CN: the simplified Chinese name, TW/HK: the traditional one, else the English pricename; an
     * empty Chinese name falls back to pricename.
     */
    private static String chooseName(String pricename, String nameCh, String nameHk) {
        String countryCode = BaseActivity.countryCode == null ? "" : BaseActivity.countryCode;
        String name = pricename;
        if (countryCode.equals("CN")) {
            name = nameCh;
        } else if (countryCode.equals("TW") || countryCode.equals("HK")) {
            name = nameHk;
        }
        if (name == null || name.isEmpty()) {
            name = pricename;
        }
        return orEmpty(name);
    }

    /**
     * One column of the pricetable row whose pricename (else name_id) is key, or null.
     */
    private String queryByName(String column, String key) {
        if (key == null) {
            return null;
        }
        try {
            SQLiteDatabase db = getDatabase();
            String rowId = findRowId(db, key, key);
            if (rowId != null) {
                return queryString(db, "select " + column + " from pricetable where _id=?", rowId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The _id of the pricetable row with this pricename, else of the row with this name_id; null
     * when neither exists.
     */
    private static String findRowId(SQLiteDatabase db, String pricename, String nameId) {
        String rowId = null;
        if (pricename != null) {
            rowId = queryString(db, "select _id from pricetable where pricename=?", pricename);
        }
        if (rowId == null && nameId != null) {
            rowId = queryString(db, "select _id from pricetable where name_id=?", nameId);
        }
        return rowId;
    }

    /**
     * The first column of the first row of a query with at most one argument, or null.
     */
    private static String queryString(SQLiteDatabase db, String sql, String arg) {
        Cursor cursor = db.rawQuery(sql, arg == null ? null : new String[]{arg});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static int parseColor(String code) {
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return 1;
        }
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
