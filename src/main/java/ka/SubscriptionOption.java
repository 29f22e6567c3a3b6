/*
 * Holds one subscription offer's days, price and product id as text, exactly as passed to the
 * constructor.
 */
package ka;

/** One subscription on offer: its days of cloud recording, the store's price and its product id. */
public class SubscriptionOption {
    public String days, price, sku;

    public SubscriptionOption(String days, String price, String sku) {
        this.days = days;
        this.price = price;
        this.sku = sku;
    }
}
