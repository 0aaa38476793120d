/*
 * Rows of the sales user's customer list: account, name, product type, market profit/loss
 * (green when positive, red when negative) and net equity. The column titles are the header row
 * of CustomListView.
 */
package j1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.Customer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter that binds each Customer to an item_customer row. Recycled rows keep their
 * looked-up TextViews in a ViewHolder stored as the row's tag.
 */
public class CustomerAdapter extends BaseAdapter {

    /**
     * Text colours for the market P/L cell: PROFIT for a positive value, LOSS for a negative one,
     * NEUTRAL for zero or for text that does not parse.
     */
    private static final int PROFIT_COLOR = 0xFF46ED00;
    private static final int LOSS_COLOR = 0xFFFF0200;
    private static final int NEUTRAL_COLOR = 0xFFFFFFFF;

    private final LayoutInflater inflater;
    private final List<Customer> customers;

    public CustomerAdapter(Context context, List<Customer> customers) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 instead of throwing. The
        // caller's list is kept by reference, not copied, so later changes to it show up the next
        // time rows are bound.
        this.customers = customers != null ? customers : new ArrayList<Customer>();
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Object getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so the ids shift whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once, and its five TextViews are found and kept in the tag. A
        // recycled row reuses that holder, so the cast at the else branch relies on every
        // convertView having been made by this method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_customer, parent, false);
            holder = new ViewHolder();
            holder.account = (TextView) convertView.findViewById(R.id.item_customer_account);
            holder.name = (TextView) convertView.findViewById(R.id.item_customer_name);
            holder.product = (TextView) convertView.findViewById(R.id.item_customer_product);
            holder.marketPL = (TextView) convertView.findViewById(R.id.item_customer_market_pl);
            holder.netEquity = (TextView) convertView.findViewById(R.id.item_customer_net_equity);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Customer customer = customers.get(position);
        // text() turns null fields into "", so a recycled row never keeps the previous customer's
        // text.
        holder.account.setText(text(customer.getAccount()));
        holder.name.setText(text(customer.getUserName()));
        holder.product.setText(text(customer.getProduct()));
        holder.marketPL.setText(text(customer.getMarketPL()));
        // The colour is set on every bind, zero included, because a recycled row would otherwise
        // keep its last colour.
        holder.marketPL.setTextColor(signColor(customer.getMarketPL()));
        holder.netEquity.setText(text(customer.getAssetValue()));
        return convertView;
    }

    /**
     * Parses the trimmed text as a BigDecimal and picks the colour by its sign: "-12.5" has signum
     * -1 and gets LOSS_COLOR, while "0.00" gets NEUTRAL_COLOR. A null value throws on trim and
     * "abc" throws NumberFormatException; both are caught, so they get NEUTRAL_COLOR.
     */
    private static int signColor(String value) {
        try {
            int sign = new BigDecimal(value.trim()).signum();
            return sign > 0 ? PROFIT_COLOR : sign < 0 ? LOSS_COLOR : NEUTRAL_COLOR;
        } catch (Exception e) {
            return NEUTRAL_COLOR;
        }
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static class ViewHolder {
        TextView account;
        TextView name;
        TextView product;
        TextView marketPL;
        TextView netEquity;
    }
}
