/*
 * Opens the app's single SQLite database, shared by PriceHandDatabase and DataRepository. It
 * creates pricehandtab (product settings from INIT), pricetable (one row per product, rebuilt by
 * PriceHandDatabase, plus the latest quote that DataRepository stores), searchhistab (account
 * search history) and resulttab (result code texts in simplified Chinese, traditional Chinese and
 * English). resulttab is seeded here with exactly the result codes the trading server can send.
 * Each caller makes its own helper, so every table is created "if not exists" and the seed rows
 * are written with "insert or replace": two helpers creating the database at once do no harm.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "galrarel_trade.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Result code texts: {reson_id, reson_ch, reson_hk, reson_en}. 3xxx are the demo texts and
     * 4xxx the live texts of the same limit order failures. Keep this set equal to the codes of
     * the trading server.
     */
    private static final String[][] RESULT_TEXTS = {
            {"100", "限价单已提交。", "限價單已提交。", "Limit order accepted."},
            {"6000", "限价单已删除。", "限價單已刪除。", "Limit order deleted."},
            {"6001", "未找到该限价单。", "未找到該限價單。", "Limit order not found."},
            {"7000", "品种设置保存失败。", "品種設置保存失敗。", "Failed to save the product settings."},
            {"7001", "品种设置已保存。", "品種設置已保存。", "Product settings saved."},
            {"51", "下单数量无效。", "下單數量無效。", "Invalid order amount."},
            {"52", "价格已偏离市价过大，请重新下单。", "價格已偏離市價過大，請重新下單。",
                    "The price has moved too far from the market price, please order again."},
            {"53", "保证金不足。", "保證金不足。", "Insufficient margin."},
            {"54", "该品种暂停交易。", "該品種暫停交易。", "This product cannot be traded now."},
            {"3101", "模拟账户：限价单价格方向错误或离市价太近。", "模擬賬戶：限價單價格方向錯誤或離市價太近。",
                    "Demo account: the limit price is on the wrong side of or too close to the market price."},
            {"3102", "模拟账户：限价单数量无效。", "模擬賬戶：限價單數量無效。",
                    "Demo account: invalid limit order amount."},
            {"3103", "模拟账户：未找到要修改的限价单。", "模擬賬戶：未找到要修改的限價單。",
                    "Demo account: the limit order to edit was not found."},
            {"3104", "模拟账户：保证金不足。", "模擬賬戶：保證金不足。",
                    "Demo account: insufficient margin."},
            {"4101", "限价单价格方向错误或离市价太近。", "限價單價格方向錯誤或離市價太近。",
                    "The limit price is on the wrong side of or too close to the market price."},
            {"4102", "限价单数量无效。", "限價單數量無效。", "Invalid limit order amount."},
            {"4103", "未找到要修改的限价单。", "未找到要修改的限價單。", "The limit order to edit was not found."},
            {"4104", "保证金不足。", "保證金不足。", "Insufficient margin."},
            {"80", "止损/止盈已更新。", "止損/止盈已更新。", "Stop loss / take profit updated."},
            {"81", "未找到该持仓。", "未找到該持倉。", "Position not found."},
            {"82", "止损/止盈价格无效。", "止損/止盈價格無效。", "Invalid stop loss / take profit price."},
    };

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Product settings, one row per INIT item (PriceHandDatabase.replacePriceHands).
        db.execSQL("create table if not exists pricehandtab(pricename text, name_id text, name_ch text,"
                + " name_hk text, isselect text, hands text, change text, defaultnum text, ndigit text,"
                + " limitorder text, ratecontrol text, spread real, price_mantissa text, level text,"
                + " leveldata text, chartname text, active text, cgp_is_show text)");
        // One row per product in INIT order (_id keeps that order). The first ten columns are
        // written by PriceHandDatabase; the rest hold the latest quote from DataRepository: sell
        // (bid) and buy (ask) formatted to price_mantissa, day high and low, the original bid and
        // ask, the quote time and the unchanged price item text.
        db.execSQL("create table if not exists pricetable(_id integer primary key autoincrement,"
                + " pricename text, name_id text, spread real, sdf text, isselect text,"
                + " price_mantissa text, sellcolor text, buycolor text, active text, cgp_is_show text,"
                + " sell text, buy text, high text, low text, obid text, oask text, pricetime text,"
                + " rawprice text)");
        db.execSQL("create table if not exists searchhistab(search_id text)");
        db.execSQL("create table if not exists resulttab(reson_id text primary key, reson_ch text,"
                + " reson_hk text, reson_en text)");
        seedResultTexts(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here is rebuilt from the server after login, so an upgrade starts afresh.
        db.execSQL("drop table if exists pricehandtab");
        db.execSQL("drop table if exists pricetable");
        db.execSQL("drop table if exists searchhistab");
        db.execSQL("drop table if exists resulttab");
        onCreate(db);
    }

    private void seedResultTexts(SQLiteDatabase db) {
        for (String[] row : RESULT_TEXTS) {
            db.execSQL("insert or replace into resulttab(reson_id,reson_ch,reson_hk,reson_en) values (?,?,?,?)",
                    new Object[]{row[0], row[1], row[2], row[3]});
        }
    }
}
