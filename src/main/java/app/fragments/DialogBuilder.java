/*
 * Keeps every dialog setting in the fragment's arguments Bundle, written by the setters before
 * show and read back in onCreateDialog to build an AlertDialog. Results travel as Message objects
 * through sendMessage to the listeners. Those are held directly when set on this instance; after
 * re-creation they are found again from the stored tags among the activity and its fragment tree.
 * A subclass that returns a filter from createIntentFilter gets a broadcast receiver registered in
 * onCreate and unregistered in onDestroy, with each broadcast forwarded to its onReceive.
 */
package app.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.broadcast.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is shown as an alert dialog (title, message, buttons and the subclass's view)
 * or added as a plain page. Buttons and {@link #sendMessage(Message)} reach the listeners'
 * {@link DialogListener#onDialogResult(DialogBuilder, String, Message)}; the positive button
 * sends what == -3, the neutral one -2 and the negative one -1. The settings live in the
 * arguments, so they survive re-creation, when listeners are found again by their tags.
 */
public class DialogBuilder extends DialogFragment {

    /**
     * The keys are prefixed with the class name, which keeps them apart from keys a subclass puts
     * in the same Bundle.
     */
    private static final String ARG_TAG = "DialogBuilder.TAG";
    private static final String ARG_LISTENER_TAGS = "DialogBuilder.LISTENER_TAGS";
    private static final String ARG_TITLE = "DialogBuilder.TITLE";
    private static final String ARG_MESSAGE = "DialogBuilder.MESSAGE";
    private static final String ARG_MESSAGE_RES_ID = "DialogBuilder.MESSAGE_RES_ID";
    private static final String ARG_POSITIVE = "DialogBuilder.POSITIVE";
    private static final String ARG_NEGATIVE = "DialogBuilder.NEGATIVE";
    private static final String ARG_NEUTRAL = "DialogBuilder.NEUTRAL";

    /**
     * Set only by setListeners on this instance, so it is null after the fragment is re-created;
     * findListeners then falls back to the stored tags.
     */
    private DialogListener[] listeners;
    /**
     * Non-null only from onCreate, when createIntentFilter gave a filter, until onDestroy.
     */
    private BroadcastReceiver receiver;

    public DialogBuilder() {
        // Every setter writes into this Bundle, so getArguments() is never null for them; the
        // setters must run before the fragment is added, while its arguments may still change.
        setArguments(new Bundle());
    }

    public void setTag(String tag) {
        getArguments().putString(ARG_TAG, tag);
    }

    public void setListeners(DialogListener... listeners) {
        this.listeners = listeners;
        ArrayList<String> tags = new ArrayList<>();
        if (listeners != null)
            for (DialogListener listener : listeners) tags.add(listener.getListenerTag());
        // The listeners' tags are stored in order, and a null array stores an empty list, so
        // findListeners can rebuild the same list later.
        getArguments().putStringArrayList(ARG_LISTENER_TAGS, tags);
    }

    public void setTitle(int titleResId) {
        // Both title setters share one key, so the later call wins; onCreateDialog tells them
        // apart by the stored value's type.
        getArguments().putInt(ARG_TITLE, titleResId);
    }

    public void setTitle(CharSequence title) {
        getArguments().putCharSequence(ARG_TITLE, title);
    }

    public void setMessage(CharSequence message) {
        getArguments().putCharSequence(ARG_MESSAGE, message);
    }

    /**
     * The text is shown before the message, if one is set too.
     */
    public void setMessageResId(int messageResId) {
        getArguments().putInt(ARG_MESSAGE_RES_ID, messageResId);
    }

    public void setPositiveButton(int textResId) {
        getArguments().putInt(ARG_POSITIVE, textResId);
    }

    public void setNegativeButton(int textResId) {
        getArguments().putInt(ARG_NEGATIVE, textResId);
    }

    public void setNeutralButton(int textResId) {
        getArguments().putInt(ARG_NEUTRAL, textResId);
    }

    public void show(FragmentManager manager) {
        // Uses the tag from setTag as the fragment tag, which is null if setTag was never called.
        show(manager, getArguments().getString(ARG_TAG));
    }

    /**
     * On large screens, gives the window a fixed size that fits the screen.
     */
    public static void applyFixedDialogSize(Window window) {
        Resources resources = window.getContext().getResources();
        // Normal and small layouts keep the window's default size.
        if (!resources.getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) return;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Each side is the smaller of screen and dimension; for example, a 1200 px wide screen
        // with an 800 px dimension gives 800, while a 700 px screen gives 700.
        window.setLayout(Math.min(metrics.widthPixels,
                                  resources.getDimensionPixelSize(R.dimen.fad7_f5f48ccd__fixed_dialog_width)),
                         Math.min(metrics.heightPixels,
                                  resources.getDimensionPixelSize(R.dimen.fad7_f5f48ccd__fixed_dialog_height)));
    }

    // region intent broadcasts
    protected IntentFilter createIntentFilter() {
        // Returning null means no receiver is registered; subclasses override this to listen.
        return null;
    }

    /**
     * The default ignores every broadcast; subclasses that return a filter override this.
     */
    protected void onReceive(BroadcastReceiver receiver, Intent intent, String action, Uri data) { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = createIntentFilter();
        if (null == filter) return;
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The action and data are pulled from the intent here, so overrides get them as
                // arguments.
                DialogBuilder.this.onReceive(this, intent, intent.getAction(), intent.getData());
            }
        };
        // A failed registration is only logged; the receiver field stays set, so onDestroy still
        // tries to unregister it and logs that failure too.
        try {
            BroadcastHelper.registerReceiver(requireContext(), receiver, filter);
        } catch (Throwable e) {
            Log.e("FAD7::0.20.1", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        // The field is cleared before unregistering, so a receiver is unregistered at most once.
        BroadcastReceiver receiver = this.receiver;
        this.receiver = null;
        if (null != receiver) {
            try {
                requireContext().unregisterReceiver(receiver);
            } catch (Throwable e) {
                Log.e("FAD7::0.20.1", e.getMessage(), e);
            }
        }
        super.onDestroy();
    }
    // endregion intent broadcasts

    /**
     * Whether onCreateView has to pass the inflater to {@link #checkInflater(LayoutInflater)}.
     */
    protected boolean requiresInflaterCheck() {
        return false;
    }

    /**
     * Whether a view can be inflated with this inflater.
     */
    protected boolean checkInflater(LayoutInflater inflater) {
        // By default, any non-null inflater passes.
        return null != inflater;
    }

    /**
     * Hands the message to each listener.
     */
    public void sendMessage(Message message) {
        // Every listener gets the same tag, which is null when setTag was never called.
        String tag = getArguments().getString(ARG_TAG);
        for (DialogListener listener : findListeners())
            listener.onDialogResult(this, tag, message);
    }

    private List<DialogListener> findListeners() {
        List<DialogListener> result = new ArrayList<>();
        // Listeners set on this instance are used as given, with null entries skipped and no tag
        // lookup.
        if (null != listeners) {
            for (DialogListener listener : listeners)
                if (null != listener) result.add(listener);
            return result;
        }
        // Re-created: the listeners are looked up by tag among the activity and its fragments.
        ArrayList<String> tags = getArguments().getStringArrayList(ARG_LISTENER_TAGS);
        FragmentActivity activity = getActivity();
        // Without stored tags, or when the fragment is not attached to an activity, the result is
        // empty and sendMessage notifies nobody.
        if (null == tags || null == activity) return result;
        List<Object> candidates = new ArrayList<>();
        candidates.add(activity);
        addFragments(activity.getSupportFragmentManager(), candidates);
        // For each tag, only the first matching candidate is taken. The activity is checked first,
        // then fragments depth-first, so the activity wins a tag it shares with a fragment. A tag
        // with no match adds nothing, and a tag stored twice adds the same listener twice.
        for (String tag : tags)
            for (Object candidate : candidates)
                if (candidate instanceof DialogListener &&
                        TextUtils.equals(tag, ((DialogListener) candidate).getListenerTag())) {
                    result.add((DialogListener) candidate);
                    break;
                }
        return result;
    }

    private static void addFragments(FragmentManager manager, List<Object> candidates) {
        for (Fragment fragment : manager.getFragments()) {
            candidates.add(fragment);
            // Only added fragments have their child fragments searched; the fragment itself is
            // still a candidate either way.
            if (fragment.isAdded()) addFragments(fragment.getChildFragmentManager(), candidates);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = getArguments();
        // The fragment's view, if any, goes below the message instead of replacing the alert.
        AlertDialog dialog = new AlertDialog(context, 0) {

            @Override
            public void setContentView(View view) {
                setView(view);
            }
        };

        // Read as Object because the key holds either an Integer resource id or a CharSequence,
        // depending on which setTitle ran last.
        Object title = args.get(ARG_TITLE);
        if (title instanceof Integer) dialog.setTitle((Integer) title);
        else if (title instanceof CharSequence) dialog.setTitle((CharSequence) title);

        SpannableStringBuilder message = new SpannableStringBuilder();
        // A stored 0 is also getInt's default, so it means the text was never set.
        if (0 != args.getInt(ARG_MESSAGE_RES_ID)) message.append(context.getText(args.getInt(ARG_MESSAGE_RES_ID)));
        CharSequence text = args.getCharSequence(ARG_MESSAGE);
        if (!TextUtils.isEmpty(text)) {
            // For example, resource text "Note" and message "Hi" give "Note\n\nHi"; either one
            // alone is shown without the blank line.
            if (message.length() > 0) message.append("\n\n");
            message.append(text);
        }
        // With neither text, no message is set, so the dialog shows only title, view and buttons.
        if (message.length() > 0) dialog.setMessage(message);

        addButton(dialog, DialogInterface.BUTTON_POSITIVE, args.getInt(ARG_POSITIVE), -3);
        addButton(dialog, DialogInterface.BUTTON_NEUTRAL, args.getInt(ARG_NEUTRAL), -2);
        addButton(dialog, DialogInterface.BUTTON_NEGATIVE, args.getInt(ARG_NEGATIVE), -1);
        return dialog;
    }

    private void addButton(AlertDialog dialog, int whichButton, int textResId, final int what) {
        // A button whose text id is 0, the default, is left out of the dialog.
        if (0 == textResId) return;
        dialog.setButton(whichButton, getText(textResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The Message has no target Handler; it only reaches the listeners, with what set
                // to the button's fixed code.
                sendMessage(Message.obtain(null, what));
            }
        });
    }
}
