/*
 * Shows an error dialog for messages posted by AppActivity.showErrorDialog, whose obj carries a
 * DialogMessage with title and text. The activity is held through a weak reference so a pending
 * message doesn't keep it alive. The shared error-dialog flag is cleared when the dialog can't be
 * shown or when its Exit button is pressed.
 */
package org.lorbetix.earth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AppHandler extends Handler {

    public final static int HANDLER_SHOW_ERROR_DIALOG = 1;

    private WeakReference<AppActivity> mActivity;

    public static class DialogMessage {
        public String title;
        public String message;
        public DialogMessage(String t, String m) {
            title = t;
            message = m;
        }
    }

    public AppHandler(AppActivity activity) {
        mActivity = new WeakReference<AppActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (msg.what == HANDLER_SHOW_ERROR_DIALOG) {
            showErrorDialog(msg);
        }
	}
    
    private void showErrorDialog(Message msg) {
        // Null if the activity was collected before the message ran; it, like a finishing one, gets no dialog.
        AppActivity activity = this.mActivity.get();
        if (activity == null || activity.isFinishing()) {
            AppActivity.setShowErrorDialog(false);
            return;
        }
        DialogMessage dialogMessage = (DialogMessage)msg.obj; 


        new AlertDialog.Builder(activity)
        .setTitle(dialogMessage.title)
        .setMessage(dialogMessage.message)
        .setPositiveButton("Exit", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The button only clears the shared flag; the dialog dismisses itself on click.
                AppActivity.setShowErrorDialog(false);
            }
        })
        .create().show();
    }
}
