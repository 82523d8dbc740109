/*
 * Adapts BillingResultListener to MainActivity: each billing result and its list are handed,
 * together with the stored activity, to MainActivity.handleBillingResult.
 */
package app.map.overlay;

import com.lansatec.netspot.MainActivity;

import java.util.List;

import billing.BillingResultListener;

public final class BillingCallback implements BillingResultListener {
    public final MainActivity activity;

    public BillingCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBillingResult(com.android.billingclient.api.d_2 result, List list) {
        MainActivity.handleBillingResult(this.activity, result, list);
    }
}
