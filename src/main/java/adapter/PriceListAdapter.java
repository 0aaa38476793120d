/*
 * Rows of the home price list: the product name in the device's language, then the sell and buy
 * prices, each drawn from its three display parts (the middle part larger) in the colour of its
 * last tick: 0 green, 1 white, anything else red. A product that is not active ("0") is greyed
 * out and marked as closed.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.bean.PriceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are reused: the view for a position may carry another product's texts and colours, so
 * getView sets every text, colour and visibility on each bind. The list is kept by reference, so
 * after changing it the caller must call notifyDataSetChanged for the rows to follow.
 */
public class PriceListAdapter extends BaseAdapter {

    private static final int UP_COLOR = 0xFF46ED00;
    private static final int SAME_COLOR = 0xFFFFFFFF;
    private static final int DOWN_COLOR = 0xFFFF0200;
    private static final int INACTIVE_COLOR = 0xFF777777;

    private final LayoutInflater inflater;
    private final List<PriceList> prices;

    public PriceListAdapter(Context context, List<PriceList> prices) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.prices = prices != null ? prices : new ArrayList<PriceList>();
    }

    @Override
    public int getCount() {
        return prices.size();
    }

    @Override
    public Object getItem(int position) {
        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it moves with the row when the list changes and does not
        // name a product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no view is given to reuse; its four TextViews are looked
        // up once and kept in the tag for later binds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_price_list, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_price_name);
            holder.inactive = (TextView) convertView.findViewById(R.id.item_price_inactive);
            holder.sell = (TextView) convertView.findViewById(R.id.item_price_sell);
            holder.buy = (TextView) convertView.findViewById(R.id.item_price_buy);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PriceList price = prices.get(position);
        // Only the exact text "0" closes a product; null, "1" or any other value counts as active.
        boolean active = !"0".equals(price.getActive());
        holder.name.setText(localizedName(price));
        // The colour is set back on every bind, so a reused row that showed a closed product loses
        // its grey.
        holder.name.setTextColor(active ? SAME_COLOR : INACTIVE_COLOR);
        // Setting GONE on the active branch clears the closed mark a reused row may still show.
        holder.inactive.setVisibility(active ? View.GONE : View.VISIBLE);

        holder.sell.setText(joinParts(price.getPricelistSell1(), price.getPricelistSell2(), price.getPricelistSell3()));
        // A closed product's grey replaces the tick colour, so its prices show no direction.
        holder.sell.setTextColor(active ? tickColor(price.getPriceSellColor()) : INACTIVE_COLOR);
        holder.buy.setText(joinParts(price.getPricelistBuy1(), price.getPricelistBuy2(), price.getPricelistBuy3()));
        holder.buy.setTextColor(active ? tickColor(price.getPriceBuyColor()) : INACTIVE_COLOR);
        return convertView;
    }

    /**
     * With countryCode "HK" and an empty traditional name, the English name is used; a null
     * English name gives "".
     */
    private static String localizedName(PriceList price) {
        String name = null;
        if ("CN".equals(BaseActivity.countryCode)) {
            name = price.getPricelistNameCH();
        } else if ("TW".equals(BaseActivity.countryCode) || "HK".equals(BaseActivity.countryCode)) {
            name = price.getPricelistNameHK();
        }
        if (TextUtils.isEmpty(name)) {
            name = price.getPricelistName();
        }
        return name != null ? name : "";
    }

    /**
     * Code 2, which DataRepository stores for a falling price, reaches the last branch along with
     * every unknown code.
     */
    private static int tickColor(int code) {
        if (code == 0) {
            return UP_COLOR;
        } else if (code == 1) {
            return SAME_COLOR;
        }
        return DOWN_COLOR;
    }

    /** The three parts as one text; part 2 larger and bold, part 3 a little smaller. */
    private static CharSequence joinParts(String part1, String part2, String part3) {
        String p1 = part1 != null ? part1 : "";
        String p2 = part2 != null ? part2 : "";
        String p3 = part3 != null ? part3 : "";
        // With no quote, every part is "", so the cell shows "--" instead of staying blank.
        if (p1.isEmpty() && p2.isEmpty() && p3.isEmpty()) {
            return "--";
        }
        SpannableStringBuilder text = new SpannableStringBuilder(p1);
        // start marks where part 2 begins, so the spans cover only that part. For "234", "5.6",
        // "0", the text is "2345.60": characters 3 to 6 are 1.6 times larger and bold, and
        // character 6 is 0.9 times the size.
        int start = text.length();
        text.append(p2);
        text.setSpan(new RelativeSizeSpan(1.6f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = text.length();
        text.append(p3);
        text.setSpan(new RelativeSizeSpan(0.9f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private static class ViewHolder {
        TextView name;
        TextView inactive;
        TextView sell;
        TextView buy;
    }
}
