package alt.android.billing.vending.util;

/**
 * Stand-in for the in-app billing helper's Purchase: a bought item, known by its SKU.
 */
public class Purchase {

    private final String mSku;

    /**
     * Built from the SKU alone, not parsed from purchase JSON.
     */
    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
