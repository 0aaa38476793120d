/*
 * Rows of the account page's position list: product, then the bought, sold and net amounts of
 * that product.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.AccPosList;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds each AccPosList to four texts shown exactly as stored, with no number formatting or
 * colour; the list is held by reference.
 */
public class AccountPositionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<AccPosList> positions;

    public AccountPositionAdapter(Context context, List<AccPosList> positions) {
        this.inflater = LayoutInflater.from(context);
        // A null list is replaced by an empty one, so the adapter shows no rows instead of
        // failing.
        this.positions = positions != null ? positions : new ArrayList<AccPosList>();
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public Object getItem(int position) {
        return positions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row is inflated and its four TextViews cached in the tag only on first use; a reused
        // row takes its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_account_position, parent, false);
            holder = new ViewHolder();
            holder.product = (TextView) convertView.findViewById(R.id.item_position_product);
            holder.buy = (TextView) convertView.findViewById(R.id.item_position_buy);
            holder.sell = (TextView) convertView.findViewById(R.id.item_position_sell);
            holder.net = (TextView) convertView.findViewById(R.id.item_position_net);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All four texts are set on each bind, so a reused row never keeps another position's
        // values.
        AccPosList item = positions.get(position);
        holder.product.setText(text(item.getPosProduct()));
        holder.buy.setText(text(item.getPosBuyhand()));
        holder.sell.setText(text(item.getPosSellhand()));
        holder.net.setText(text(item.getPosNetValue()));
        return convertView;
    }

    /**
     * Turns null into "", so a missing value clears its cell instead of leaving an older text.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    private static class ViewHolder {
        TextView product;
        TextView buy;
        TextView sell;
        TextView net;
    }
}
