package alt.android.billing.vending.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's Inventory: the purchases owned, by SKU.
 */
public class Inventory {

    /**
     * Holds purchases only; the sample Inventory also holds SKU details.
     */
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of that SKU, or null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
