/*
 * Callback contract for dialog results, with a tag identifying each listener.
 */
package app.fragments;

import android.os.Message;

public interface DialogListener {

    String getListenerTag();

    void onDialogResult(DialogBuilder dialog, String tag, Message message);

}
