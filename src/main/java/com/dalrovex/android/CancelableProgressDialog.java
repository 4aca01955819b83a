/*
 * Tracks one app-wide loading dialog in a static field. showProgress cancels any dialog still
 * showing, then opens a new indeterminate, cancelable one with the loading message. hideProgress
 * and isShowing act on that same shared reference.
 */
package com.dalrovex.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrovex.internetradio.R;

public class CancelableProgressDialog {
    /**
     * Shared by all callers and never set back to null, so isShowing depends on the dialog's own
     * state rather than on this reference.
     */
    protected static ProgressDialog m_progressDialog;

    public static void showProgress(Context context) {
        // Cancels the previous dialog before the field is overwritten, so it is not left on screen
        // with no reference to it.
        hideProgress();

        //Show progress dialog
        m_progressDialog = ProgressDialog.show(
                context,
                "",
                context.getResources().getString(R.string.msg_loading),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

    }

    public static void hideProgress() {
        if (m_progressDialog != null && m_progressDialog.isShowing())
        {
            // Any Throwable from cancel is logged and swallowed, so hiding never passes an error
            // up to the caller.
            try {
                m_progressDialog.cancel();
            } catch (Throwable e) {
                LogWrapper.e("===", "try-catch", e);
            }
        }
    }

    public static boolean isShowing() {
        if (m_progressDialog != null)
        {
            return m_progressDialog.isShowing();
        }
        else {
            return false;
        }
    }
}
