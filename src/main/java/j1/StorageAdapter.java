/*
 * Expandable list of open positions. Each group row shows product, side and lots; its one child
 * row shows deal price, market price, amount, stop loss, take profit and floating profit (green
 * when positive, red when negative), with two buttons that open StorageStopPrice to set the stop
 * loss ("type" "1") or the take profit ("type" "2") of that position.
 */
package j1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.StorageStopPrice;
import com.galrarel.androidtrade.util.Storage;

import java.math.BigDecimal;
import java.util.List;

/**
 * Binds one Storage position per group. The child row also wires the two buttons that start
 * StorageStopPrice for the position shown in that row.
 */
public class StorageAdapter extends SingleChildAdapter<Storage> {

    /**
     * Used for the side label (UP when sellbuy is "1") and for the sign of floating profit;
     * NEUTRAL_COLOR is for zero or text that does not parse.
     */
    private static final int UP_COLOR = 0xFF46ED00;
    private static final int DOWN_COLOR = 0xFFFF0200;
    private static final int NEUTRAL_COLOR = 0xFFFFFFFF;

    /**
     * Kept for getString in the lots label and for starting the stop-price activity.
     */
    private final Context context;

    public StorageAdapter(Context context, List<Storage> positions) {
        super(context, positions);
        this.context = context;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_storage_group, parent, false);
            holder = new GroupHolder();
            holder.product = (TextView) convertView.findViewById(R.id.item_storage_product);
            holder.side = (TextView) convertView.findViewById(R.id.item_storage_side);
            holder.lots = (TextView) convertView.findViewById(R.id.item_storage_lots);
            holder.indicator = (TextView) convertView.findViewById(R.id.item_storage_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        Storage position = items.get(groupPosition);
        // The label prefers getProductCH when it is non-empty and otherwise falls back to the
        // product code, or "" when that is null.
        holder.product.setText(!TextUtils.isEmpty(position.getProductCH()) ? position.getProductCH() : text(position.getProduct()));
        holder.side.setText(text(position.getSellbuyName()));
        holder.side.setTextColor("1".equals(position.getSellbuy()) ? UP_COLOR : DOWN_COLOR);
        // The label is the lots string, a space, then the normalised number; for example lots
        // "2.0" is shown as that string followed by " 2".
        holder.lots.setText(context.getString(R.string.lists_lots) + " " + plainNumber(position.getLots()));
        holder.indicator.setText(isExpanded ? R.string.lists_collapse : R.string.lists_expand);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_storage_child, parent, false);
            holder = new ChildHolder();
            holder.dealPrice = (TextView) convertView.findViewById(R.id.item_storage_deal_price);
            holder.marketPrice = (TextView) convertView.findViewById(R.id.item_storage_market_price);
            holder.amount = (TextView) convertView.findViewById(R.id.item_storage_amount);
            holder.floatingPL = (TextView) convertView.findViewById(R.id.item_storage_floating_pl);
            holder.stopLoss = (TextView) convertView.findViewById(R.id.item_storage_stop_loss);
            holder.takeProfit = (TextView) convertView.findViewById(R.id.item_storage_take_profit);
            holder.stopLossButton = (Button) convertView.findViewById(R.id.item_storage_stop_loss_button);
            holder.takeProfitButton = (Button) convertView.findViewById(R.id.item_storage_take_profit_button);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // The position is captured by the listeners. The listeners are replaced on every bind, so
        // a recycled row's buttons open the position the row now shows, not the one it showed
        // before.
        final Storage position = items.get(groupPosition);
        holder.dealPrice.setText(text(position.getDealPrice()));
        holder.marketPrice.setText(text(position.getMarketPrice()));
        holder.amount.setText(text(position.getNumber()));
        holder.floatingPL.setText(text(position.getFloatingProfit()));
        holder.floatingPL.setTextColor(signColor(position.getFloatingProfit()));
        // priceOrEmpty treats a missing or zero price as unset. The row shows "--" for it, but the
        // editor gets the empty string, not "--".
        final String stopLoss = priceOrEmpty(position.getStopLoss());
        final String takeProfit = priceOrEmpty(position.getProfit());
        holder.stopLoss.setText(stopLoss.isEmpty() ? "--" : stopLoss);
        holder.takeProfit.setText(takeProfit.isEmpty() ? "--" : takeProfit);
        // Type "1" opens the editor for stop loss and "2" for take profit, each with that price as
        // it is shown.
        holder.stopLossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStopPrice(groupPosition, position, "1", stopLoss);
            }
        });
        holder.takeProfitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStopPrice(groupPosition, position, "2", takeProfit);
            }
        });
        return convertView;
    }

    /** Opens the stop-loss ("1") or take-profit ("2") editor for the position in row index. */
    private void openStopPrice(int index, Storage position, String type, String currentPrice) {
        // The extras tell the editor which row and order it edits (index, orderNo), its product
        // and side, which price it sets, and that price's current value.
        Intent intent = new Intent(context, StorageStopPrice.class);
        intent.putExtra("index", index);
        intent.putExtra("orderNo", position.getOrderNo());
        intent.putExtra("product", position.getProduct());
        intent.putExtra("sellbuy", position.getSellbuy());
        intent.putExtra("type", type);
        intent.putExtra("price", currentPrice);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android; from an Activity the editor opens in the current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An unset price ("", "0", "0.00") is empty. */
    private static String priceOrEmpty(String price) {
        // null, "" and whitespace-only prices are unset.
        if (price == null || price.trim().isEmpty()) {
            return "";
        }
        try {
            // Any numeric zero counts as unset: "0", "0.00" and "-0.0" all have signum 0.
            if (new BigDecimal(price.trim()).signum() == 0) {
                return "";
            }
        } catch (NumberFormatException ignored) {
        }
        // Non-zero numbers and non-numeric text are returned trimmed: " 1.25 " becomes "1.25", and
        // "abc" stays "abc".
        return price.trim();
    }

    /** "2.0" as "2", "0.50" as "0.5"; other text as it is. */
    private static String plainNumber(String value) {
        if (value == null) {
            return "";
        }
        try {
            // stripTrailingZeros alone would turn "100" into 1E+2, so toPlainString is needed to
            // give "100" back; "0.50" becomes "0.5".
            return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            // Unparsable text is returned as given, without trimming.
            return value;
        }
    }

    /**
     * Same rule as CustomerAdapter's signColor: the colour comes from the sign of the trimmed
     * BigDecimal, and null or unparsable text is caught and gets NEUTRAL_COLOR.
     */
    private static int signColor(String value) {
        try {
            int sign = new BigDecimal(value.trim()).signum();
            return sign > 0 ? UP_COLOR : sign < 0 ? DOWN_COLOR : NEUTRAL_COLOR;
        } catch (Exception e) {
            return NEUTRAL_COLOR;
        }
    }

    private static class GroupHolder {
        TextView product;
        TextView side;
        TextView lots;
        TextView indicator;
    }

    /**
     * Holder for the child row's views and both buttons, kept as the child row's tag.
     */
    private static class ChildHolder {
        TextView dealPrice;
        TextView marketPrice;
        TextView amount;
        TextView floatingPL;
        TextView stopLoss;
        TextView takeProfit;
        Button stopLossButton;
        Button takeProfitButton;
    }
}
