/*
 * Holds the SKU of the replacement subscription. Only the dialog's first choice (which == 0)
 * starts PurchasingService.purchase with it; any other choice does nothing.
 */
package k9;

import com.amazon.device.iap.PurchasingService;

import ka.ConfirmDialog;

/** "Stop the PayPal subscription and replace it?": yes buys the Amazon subscription. */
public final class StopPaypalListener implements ConfirmDialog.Callback {
    public final String sku;

    public StopPaypalListener(String sku) {
        this.sku = sku;
    }

    @Override
    public void onSelect(int which) {
        if (which == 0) PurchasingService.purchase(sku);
    }
}
