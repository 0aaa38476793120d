/*
 * Second step of refilling the form for an edited order, run once the product spinner is set: it
 * keeps the selected product's name, locks the product spinner, restores the direction, then
 * selects the saved validity and hands over to RestoreCheckStateTask.
 */
package com.galrarel.androidtrade.activity;

import android.os.Bundle;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;

class EditRestoreTask implements Runnable {
    final Bundle bundle;
    final LimitedAddActivity activity;

    EditRestoreTask(LimitedAddActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        this.activity.productName = ((PriceList) this.activity.priceLists.get(this.activity.spProduct.getSelectedItemPosition())).getPricelistName();
        this.activity.spProduct.setEnabled(false);
        // Checking a radio fires the buy/sell listener, which recomputes the default prices for
        // that side.
        this.activity.buySellDirection = Integer.parseInt(this.bundle.getString("sellbuy"));
        if (this.activity.buySellDirection == 1) {
            this.activity.rgBuySell.check(R.id.buy_radio);
        } else if (this.activity.buySellDirection == 2) {
            this.activity.rgBuySell.check(R.id.sell_radio);
        }
        this.activity.selectSpinnerItem(this.activity.spValidity, this.activity.validityAdapter, this.bundle.getString("duration"), new RestoreCheckStateTask(this));
    }
}
