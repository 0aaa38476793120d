/*
 * Last step of refilling the form for an edited order, run after the validity spinner is set. It
 * ticks the stop boxes when their extras are non-empty, picks the saved lots, then writes the
 * saved prices, order number and deal type.
 */
package com.galrarel.androidtrade.activity;

import android.text.TextUtils;

import com.galrarel.android.jb.R;

class RestoreCheckStateTask implements Runnable {
    final EditRestoreTask editTask;

    RestoreCheckStateTask(EditRestoreTask editTask) {
        this.editTask = editTask;
    }

    @Override
    public void run() {
        String stopPrice = this.editTask.bundle.getString("stopPrice");
        String limitPrice = this.editTask.bundle.getString("limitPrice");
        // Ticking fires the box listeners, which fill in default stops; the saved stop and limit
        // prices written below replace those defaults, so this order matters.
        if (!TextUtils.isEmpty(limitPrice)) {
            this.editTask.activity.profitCheck.setChecked(true);
        }
        if (!TextUtils.isEmpty(stopPrice)) {
            this.editTask.activity.lossCheck.setChecked(true);
        }
        if (this.editTask.activity.lotAmounts != null) {
            String lots = this.editTask.bundle.getString("lots");
            // Lots that are missing or not in the list keep the lot size the form shows.
            int lotPosition = this.editTask.activity.lotIndex;
            for (int i = 0; i < this.editTask.activity.lotAmounts.length; i++) {
                if (this.editTask.activity.lotAmounts[i].equals(lots)) {
                    lotPosition = i;
                    break;
                }
            }
            this.editTask.activity.lotIndex = lotPosition;
            this.editTask.activity.etLots.setText(this.editTask.activity.lotAmounts[this.editTask.activity.lotIndex]);
            // The amount sent is the amount spinner's choice, so it shows the order's lots too.
            this.editTask.activity.spAmount.setSelection(lotPosition);
        }
        this.editTask.activity.etStopLoss.setText(stopPrice);
        this.editTask.activity.etStopProfit.setText(limitPrice);
        this.editTask.activity.editOrderNo = this.editTask.bundle.getString("orderNo");
        this.editTask.activity.etOrderPrice.setText(this.editTask.bundle.getString("price"));
        // getInt returns 0 when the extra is absent, which leaves both deal-type radios as they
        // are.
        this.editTask.activity.orderType = this.editTask.bundle.getInt("orderType");
        if (this.editTask.activity.orderType == 1) {
            this.editTask.activity.rgDealType.check(R.id.store_add);
        } else if (this.editTask.activity.orderType == 2) {
            this.editTask.activity.rgDealType.check(R.id.store_sub);
        }
    }
}
