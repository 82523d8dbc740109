package billing;

import java.util.List;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.d_2;

/**
 * Receives the billing client's result of a purchase flow with the purchases it brought.
 */
public interface BillingResultListener extends BillingClient.Listener {
    @Override
    void onBillingResult(d_2 result, List list);
}
