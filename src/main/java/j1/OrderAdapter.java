/*
 * Expandable list of today's deals. Each group row shows product, side and deal price; its one
 * child row shows amount, lots, commission, deal time (already formatted by DealOrderStorage)
 * and the user who entered the order.
 */
package j1;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.DealOrderStorage;

import java.util.List;

/**
 * Binds one DealOrderStorage per group. The group row and its single child row read the same item
 * at groupPosition.
 */
public class OrderAdapter extends SingleChildAdapter<DealOrderStorage> {

    /**
     * Side colours: BUY_COLOR is used when sellbuy is "1", and SELL_COLOR for any other value,
     * null included.
     */
    private static final int BUY_COLOR = 0xFF46ED00;
    private static final int SELL_COLOR = 0xFFFF0200;

    public OrderAdapter(Context context, List<DealOrderStorage> orders) {
        super(context, orders);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // Group and child rows are inflated from different layouts and carry different holder
        // types in their tags. The group holder is created only for a fresh view and is read back
        // from the tag on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_group, parent, false);
            holder = new GroupHolder();
            holder.product = (TextView) convertView.findViewById(R.id.item_order_product);
            holder.side = (TextView) convertView.findViewById(R.id.item_order_side);
            holder.price = (TextView) convertView.findViewById(R.id.item_order_price);
            holder.indicator = (TextView) convertView.findViewById(R.id.item_order_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        DealOrderStorage order = items.get(groupPosition);
        holder.product.setText(text(order.getProduct()));
        holder.side.setText(text(order.getSellbuyName()));
        // "1".equals(...) is null-safe, so an order with no sellbuy value is coloured as a sell.
        holder.side.setTextColor("1".equals(order.getSellbuy()) ? BUY_COLOR : SELL_COLOR);
        holder.price.setText(text(order.getDealPrice()));
        // The indicator shows the collapse string while the child row is open and the expand
        // string otherwise. It is set on each bind, so recycled rows follow the current state.
        holder.indicator.setText(isExpanded ? R.string.lists_collapse : R.string.lists_expand);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_child, parent, false);
            holder = new ChildHolder();
            holder.amount = (TextView) convertView.findViewById(R.id.item_order_amount);
            holder.lots = (TextView) convertView.findViewById(R.id.item_order_lots);
            holder.commission = (TextView) convertView.findViewById(R.id.item_order_commission);
            holder.time = (TextView) convertView.findViewById(R.id.item_order_time);
            holder.inputUser = (TextView) convertView.findViewById(R.id.item_order_input_user);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // childPosition is ignored: the single child row shows more fields of the group's own
        // order, so the order is looked up by groupPosition.
        DealOrderStorage order = items.get(groupPosition);
        holder.amount.setText(text(order.getAmountOrigin()));
        holder.lots.setText(text(order.getLotsOrigin()));
        holder.commission.setText(text(order.getCommission()));
        holder.time.setText(text(order.getInputDate()));
        holder.inputUser.setText(text(order.getInputUser()));
        return convertView;
    }

    /**
     * Holder for the group row's views, kept as the row's tag.
     */
    private static class GroupHolder {
        TextView product;
        TextView side;
        TextView price;
        TextView indicator;
    }

    /**
     * Holder for the child row's views, kept as the child row's tag.
     */
    private static class ChildHolder {
        TextView amount;
        TextView lots;
        TextView commission;
        TextView time;
        TextView inputUser;
    }
}
