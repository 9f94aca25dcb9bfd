package alt.android.os;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder that can also set whether a touch outside the dialog cancels it. The value
 * is applied to the dialog made by create(), which show() uses too.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * null leaves the theme's default in place.
     */
    private Boolean mCanceledOnTouchOutside;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        mCanceledOnTouchOutside = cancel;
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        if (mCanceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
        }
        return dialog;
    }
}
