package com.galrarel.androidtrade.activity;

import android.os.Bundle;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;

class EditRestoreTask implements Runnable {
    final Bundle val$bundle;
    final LimitedAddActivity this$0;

    EditRestoreTask(LimitedAddActivity activity, Bundle bundle) {
        this.this$0 = activity;
        this.val$bundle = bundle;
    }

    @Override
    public void run() {
        LimitedAddActivity limitedAddActivity = this.this$0;
        limitedAddActivity.productName = ((PriceList) limitedAddActivity.priceLists.get(this.this$0.spProduct.getSelectedItemPosition())).getPricelistName();
        this.this$0.spProduct.setEnabled(false);
        this.this$0.buySellDirection = Integer.parseInt(this.val$bundle.getString("sellbuy"));
        if (this.this$0.buySellDirection == 1) {
            this.this$0.rgBuySell.check(R.id.buy_radio);
        } else if (this.this$0.buySellDirection == 2) {
            this.this$0.rgBuySell.check(R.id.sell_radio);
        }
        this.this$0.selectSpinnerItem(this.this$0.spValidity, this.this$0.validityAdapter, this.val$bundle.getString("duration"), new RestoreCheckStateTask(this));
    }
}
