package ldq.musicguitartunerdome.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中弹窗: a new spinner dialog with the message on each call; the caller shows it.
 * Dialog.dismiss() may be called from a network thread: Dialog posts it to its own thread.
 */
public class LoadDialog {

    public static Dialog getInstance(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        return dialog;
    }
}
