/*
 * Rows of the lot settings dialog: each preset amount is editable, and what is typed is written
 * straight back into its LotSettingsBean. The radio button picks the single default row: the
 * chosen bean gets setChoose(true) and every other one setChoose(false).
 */
package adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.LotSettingsBean;

import java.util.ArrayList;
import java.util.List;

public class LotSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<LotSettingsBean> lots;

    public LotSettingsAdapter(Context context, List<LotSettingsBean> lots) {
        this.inflater = LayoutInflater.from(context);
        this.lots = lots != null ? lots : new ArrayList<LotSettingsBean>();
    }

    @Override
    public int getCount() {
        return lots.size();
    }

    @Override
    public Object getItem(int position) {
        return lots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (parent instanceof ListView && !((ListView) parent).getItemsCanFocus()) {
            // Let the amount fields keep the focus (and the keyboard) when the list lays out.
            ((ListView) parent).setItemsCanFocus(true);
            parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lot_setting, parent, false);
            holder = new ViewHolder();
            holder.index = (TextView) convertView.findViewById(R.id.item_lot_index);
            holder.amount = (EditText) convertView.findViewById(R.id.item_lot_amount);
            holder.choose = (RadioButton) convertView.findViewById(R.id.item_lot_default);
            holder.amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text set while binding a row is not an edit.
                    if (!holder.binding && holder.position >= 0 && holder.position < lots.size()) {
                        lots.get(holder.position).setAmount(s.toString());
                    }
                }
            });
            holder.choose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(holder.position);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LotSettingsBean lot = lots.get(position);
        holder.binding = true;
        holder.position = position;
        holder.index.setText(String.valueOf(position + 1));
        String amount = lot.getAmount() != null ? lot.getAmount() : "";
        if (!amount.equals(holder.amount.getText().toString())) {
            holder.amount.setText(amount);
        }
        holder.choose.setChecked(lot.isChoose());
        // A rebound row shows its state at once, without the check animation.
        holder.choose.jumpDrawablesToCurrentState();
        holder.binding = false;
        return convertView;
    }

    /** Makes row position the only chosen one. */
    private void choose(int position) {
        if (position < 0 || position >= lots.size()) {
            return;
        }
        for (int i = 0; i < lots.size(); i++) {
            lots.get(i).setChoose(i == position);
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView index;
        EditText amount;
        RadioButton choose;
        int position = -1;
        boolean binding;
    }
}
