package alt.android.billing.vending.util;

/**
 * Stand-in for the in-app billing helper's IabResult: a response code (0 is OK) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * The message is kept as given, without the response description the sample appends.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
