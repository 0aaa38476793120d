/*
 * Rows of the pending limit/stop order list. LimitPriceFragment reads the product, validity,
 * stop-loss and take-profit texts back from a clicked row to fill the edit screen, so the product
 * is the localized name LimitedAddActivity lists, the validity is the matching R.array.validity
 * entry, and an unset stop or limit price is left empty. The delete button posts
 * Message{what=4616, arg1=row} to the fragment's handler.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.Limit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds each Limit to its row. The side text and colour come from the order's buy/sell code, lots
 * get a label, and validity and prices are turned into the texts the edit screen reads back. Each
 * delete button posts its row's position.
 */
public class LimitOrderAdapter extends BaseAdapter {

    /** Message code the fragment's handler treats as "delete the order in row arg1". */
    private static final int MSG_DELETE = 4616;
    /**
     * The same green and red as the price list's up and down colours.
     */
    private static final int BUY_COLOR = 0xFF46ED00;
    private static final int SELL_COLOR = 0xFFFF0200;

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Limit> orders;
    private final Handler handler;
    /**
     * The validity names are read once in the constructor, so later changes to the resources do
     * not reach rows already built.
     */
    private final String[] validityNames;

    public LimitOrderAdapter(Context context, List<Limit> orders, Handler handler) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders != null ? orders : new ArrayList<Limit>();
        this.handler = handler;
        this.validityNames = context.getResources().getStringArray(R.array.validity);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position is final because the delete listener created below captures it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_limit_order, parent, false);
            holder = new ViewHolder();
            holder.product = (TextView) convertView.findViewById(R.id.news_product);
            holder.side = (TextView) convertView.findViewById(R.id.item_limit_side);
            holder.lots = (TextView) convertView.findViewById(R.id.item_limit_lots);
            holder.price = (TextView) convertView.findViewById(R.id.news_deal);
            holder.validity = (TextView) convertView.findViewById(R.id.validitytime);
            holder.stopLoss = (TextView) convertView.findViewById(R.id.new_stoploss);
            holder.stopProfit = (TextView) convertView.findViewById(R.id.news_stopProfit);
            holder.delete = (Button) convertView.findViewById(R.id.item_limit_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Limit order = orders.get(position);
        // The Chinese product name is used when it is not empty; otherwise the plain product name
        // is used, and null gives "".
        holder.product.setText(!TextUtils.isEmpty(order.getProductCH()) ? order.getProductCH() : text(order.getProduct()));
        // Code "1" is a green buy and "2" a red sell; any other code is shown as raw text in
        // white, so a reused row loses its old colour.
        if ("1".equals(order.getSellorbuy())) {
            holder.side.setText(R.string.buy);
            holder.side.setTextColor(BUY_COLOR);
        } else if ("2".equals(order.getSellorbuy())) {
            holder.side.setText(R.string.sell);
            holder.side.setTextColor(SELL_COLOR);
        } else {
            holder.side.setText(text(order.getSellorbuy()));
            holder.side.setTextColor(Color.WHITE);
        }
        // When lots are present, the label and the number are joined by a space; with no lots the
        // cell is empty, so no bare label is shown.
        holder.lots.setText(TextUtils.isEmpty(order.getLots()) ? ""
                : context.getString(R.string.lists_lots) + " " + order.getLots());
        holder.price.setText(text(order.getPrice()));
        holder.validity.setText(validityName(order.getValiditytime()));
        holder.stopLoss.setText(priceOrEmpty(order.getStoploss()));
        holder.stopProfit.setText(priceOrEmpty(order.getProfit()));
        // A new listener is set on every bind, so a reused row's button posts its current position
        // and not the position it was first inflated for.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // With no handler the button does nothing; arg2 is always 0.
                    handler.obtainMessage(MSG_DELETE, position, 0).sendToTarget();
                }
            }
        });
        return convertView;
    }

    /** Duration "1", "2", "3" is validity entry 0, 1, 2 (as LimitedAddActivity sends it). */
    private String validityName(String duration) {
        // Example: " 2 " trims to 2, gives index 1 and shows the second entry. "0", a number past
        // the array, null or non-numeric text all fall through to the raw value, and null becomes
        // "".
        try {
            int index = Integer.parseInt(duration.trim()) - 1;
            if (index >= 0 && index < validityNames.length) {
                return validityNames[index];
            }
        } catch (Exception ignored) {
        }
        return text(duration);
    }

    /** An unset price ("", "0", "0.00") shows as empty, so editing leaves that box unchecked. */
    private static String priceOrEmpty(String price) {
        // "0.00" has signum 0 and gives ""; " 1.50 " gives "1.50"; text that is not a number, such
        // as "abc", is shown trimmed.
        if (price == null || price.trim().isEmpty()) {
            return "";
        }
        try {
            if (new BigDecimal(price.trim()).signum() == 0) {
                return "";
            }
        } catch (NumberFormatException ignored) {
        }
        return price.trim();
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static class ViewHolder {
        TextView product;
        TextView side;
        TextView lots;
        TextView price;
        TextView validity;
        TextView stopLoss;
        TextView stopProfit;
        Button delete;
    }
}
