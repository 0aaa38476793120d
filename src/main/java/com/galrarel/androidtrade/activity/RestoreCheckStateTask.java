package com.galrarel.androidtrade.activity;

import android.text.TextUtils;

import com.galrarel.android.jb.R;

class RestoreCheckStateTask implements Runnable {
    final EditRestoreTask this$1;

    RestoreCheckStateTask(EditRestoreTask editTask) {
        this.this$1 = editTask;
    }

    @Override
    public void run() {
        String stopPrice = this.this$1.val$bundle.getString("stopPrice");
        String limitPrice = this.this$1.val$bundle.getString("limitPrice");
        if (!TextUtils.isEmpty(limitPrice)) {
            this.this$1.this$0.profitCheck.setChecked(true);
        }
        if (!TextUtils.isEmpty(stopPrice)) {
            this.this$1.this$0.lossCheck.setChecked(true);
        }
        if (this.this$1.this$0.lotAmounts != null) {
            String lots = this.this$1.val$bundle.getString("lots");
            // Lots that are missing or not in the list keep the lot size the form shows.
            int lotPosition = this.this$1.this$0.lotIndex;
            for (int i = 0; i < this.this$1.this$0.lotAmounts.length; i++) {
                if (this.this$1.this$0.lotAmounts[i].equals(lots)) {
                    lotPosition = i;
                    break;
                }
            }
            this.this$1.this$0.lotIndex = lotPosition;
            this.this$1.this$0.etLots.setText(this.this$1.this$0.lotAmounts[this.this$1.this$0.lotIndex]);
            // The amount sent is the amount spinner's choice, so it shows the order's lots too.
            this.this$1.this$0.spAmount.setSelection(lotPosition);
        }
        this.this$1.this$0.etStopLoss.setText(stopPrice);
        this.this$1.this$0.etStopProfit.setText(limitPrice);
        this.this$1.this$0.editOrderNo = this.this$1.val$bundle.getString("orderNo");
        this.this$1.this$0.etOrderPrice.setText(this.this$1.val$bundle.getString("price"));
        this.this$1.this$0.orderType = this.this$1.val$bundle.getInt("orderType");
        if (this.this$1.this$0.orderType == 1) {
            this.this$1.this$0.rgDealType.check(R.id.store_add);
        } else if (this.this$1.this$0.orderType == 2) {
            this.this$1.this$0.rgDealType.check(R.id.store_sub);
        }
    }
}
