/*
 * Rows of the chart's product picker. Each item is a map with "pricename" (the product key) and
 * "name_ch" (the localized name that is shown).
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.jb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only the "name_ch" value of each map is shown; getItem returns the whole map, so the caller can
 * read "pricename" from the row that was picked.
 */
public class PopupAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<HashMap<String, String>> items;

    public PopupAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.inflater = LayoutInflater.from(context);
        // A null list is replaced by an empty one, so the picker shows no rows instead of failing.
        this.items = items != null ? items : new ArrayList<HashMap<String, String>>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView nameView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_popup, parent, false);
        }
        // No holder is kept, so the TextView is looked up again each time a view is bound or
        // reused.
        nameView = (TextView) convertView.findViewById(R.id.item_popup_name);
        // A map without "name_ch" gets an empty row instead of a reused row's old name.
        Object name = items.get(position).get("name_ch");
        nameView.setText(name != null ? name.toString() : "");
        return convertView;
    }
}
