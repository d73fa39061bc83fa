/*
 * A vertical panel holding a progress bar and an info text, shown in place of a partner view while
 * content loads. Each show method sets up the bar and text, hides the partner and makes the panel
 * visible, and hide reverses both. The partner is named by an id, from the layout attribute or
 * setPartnerView(int), and is resolved lazily by searching from this view's parent;
 * setPartnerView(View) sets it directly instead. Every show method uses the two children found in
 * init, so the inflated layout must contain both of their ids.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.fragments.R;

import app.provider.codes.ViewFinder;

@Keep
public class LoadingView extends LinearLayout {

    private TextView textInfo;
    private ProgressBar progressBar;

    private int partnerViewId = View.NO_ID;
    private View partnerView;

    @Keep
    public LoadingView(Context context) {
        super(context);
        init(null);
    }

    @Keep
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    @Keep
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    @Keep
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Reads the partner id from the layout and gives the view a default id. It then applies
     * vertical orientation and equal large padding on all sides, inflates the child layout into
     * this view and looks up the bar and text by id.
     */
    private void init(AttributeSet attrs) {
        if (null != attrs) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try {
                // NO_ID means no partner; the layout attribute can be replaced later by either
                // setPartnerView.
                partnerViewId = ta.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView, View.NO_ID);
            } finally {
                ta.recycle();
            }
        }

        // Views without an assigned id report NO_ID, so the fixed id is used only when the layout
        // gave none.
        if (getId() == View.NO_ID) {
            setId(R.id.fad7_f5f48ccd__widget__loading_view);
        }

        setOrientation(VERTICAL);
        Resources resources = getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        setPadding(padding, padding, padding, padding);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // the lookups below can reach them.
        inflater.inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);

        progressBar = ViewFinder.findView(this, R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo = ViewFinder.findView(this, R.id.fad7_f5f48ccd__widget__loading_view__text__info);
    }

    /**
     * The search runs only while no partner is cached and an id is set. If the view has no View
     * parent yet, or nothing is found, null is returned and the lookup runs again on the next
     * call.
     */
    public View getPartnerView() {
        if (null == partnerView && partnerViewId != View.NO_ID) {
            ViewParent parent = getParent();
            if (parent instanceof View) {
                partnerView = ViewFinder.findView((View) parent, partnerViewId);
            }
        }
        return partnerView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textInfo;
    }

    public void hide() {
        setVisibility(GONE);
        setPartnerViewVisibility(VISIBLE);
    }

    /**
     * Clearing the cached view makes getPartnerView search for the new id, and passing View.NO_ID
     * removes the partner.
     */
    public void setPartnerView(int id) {
        partnerViewId = id;
        partnerView = null;
    }

    /**
     * Does nothing when no partner can be resolved, so the show and hide methods work without one.
     */
    protected void setPartnerViewVisibility(int visibility) {
        View partner = getPartnerView();
        if (partner != null) {
            partner.setVisibility(visibility);
        }
    }

    public void showProgressBar() {
        showProgressBar(true);
    }

    public void showProgressBarAndTextView(int textResourceId) {
        showProgressBarAndTextView(getResources().getText(textResourceId));
    }

    public void showTextView(int textResourceId) {
        showTextView(getResources().getText(textResourceId));
    }

    /**
     * The text is hidden but keeps its content, which a later showTextView() with no argument
     * shows again.
     */
    public void showProgressBar(boolean indeterminate) {
        textInfo.setVisibility(GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showProgressBarAndTextView(CharSequence text) {
        showProgressBarAndTextView(true, text);
    }

    /**
     * The text is set first because the no-argument showTextView only changes visibility.
     */
    public void showTextView(CharSequence text) {
        textInfo.setText(text);
        showTextView();
    }

    public void setPartnerView(View view) {
        partnerView = view;
        // A view without an id stores NO_ID, so only the cached reference keeps it as the partner.
        partnerViewId = null == view ? View.NO_ID : view.getId();
    }

    public void showProgressBarAndTextView(boolean indeterminate, CharSequence text) {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showTextView() {
        progressBar.setVisibility(GONE);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Switches the bar to determinate mode; for example, max 200 and progress 50 shows it a
     * quarter filled.
     */
    public void showProgressBar(int max, int progress) {
        textInfo.setVisibility(GONE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showProgressBarAndTextView(int max, int progress, int textResourceId) {
        showProgressBarAndTextView(max, progress, getResources().getText(textResourceId));
    }

    /**
     * Works like the determinate showProgressBar, but also sets the text and shows it.
     */
    public void showProgressBarAndTextView(int max, int progress, CharSequence text) {
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

}
