/*
 * Hosts a RecyclerView in a fragment layout that switches between a progress view, the list and a
 * message shown when the list is empty. onCreateView inflates the layout and caches its views,
 * onViewCreated installs the first layout manager, and onConfigurationChanged swaps in a new one
 * when the orientation changes. setAdapter attaches an observer so that each change in the item
 * count runs updateEmptyState, which picks what is visible. With no items, empty message text
 * counts as still loading and shows progress, while non-empty text is shown in place of the list.
 */
package d.fad7.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.provider.codes.ViewFinder;

import app.fragments.DialogBuilder;
import app.fragments.R;

public class RecyclerFragment extends DialogBuilder {
	private static final String CLASS_NAME = RecyclerFragment.class.getName();
	/**
	 * Argument key; true selects the wrap-content height layout, and a missing key selects the
	 * normal one.
	 */
	public static final String WRAP_CONTENT_HEIGHT_ARG = CLASS_NAME + ".USE_WRAP_CONTENT_HEIGHT";
	/**
	 * Last orientation seen, so configuration changes that keep the same orientation don't rebuild
	 * the layout manager.
	 */
	private int orientation;
	private RecyclerView recyclerView;
	private View contentView;
	private TextView messageView;
	private View progressView;
	private TextView progressMessageView;
	/**
	 * Only these three count-changing events are observed. The observer is attached solely through
	 * setAdapter, so an adapter set directly on the RecyclerView is not tracked.
	 */
	private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateEmptyState();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateEmptyState();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateEmptyState();
		}
	};

	/**
	 * Arguments must be set on the fragment, because getArguments() is used without a null check.
	 */
	protected int getLayoutResource() {
		return getArguments().getBoolean(WRAP_CONTENT_HEIGHT_ARG, false) ? R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height
				: R.layout.fad7_f5f48ccd__fragment__recycler_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Subclasses return false to keep one layout manager across rotations.
		if (shouldRecreateLayoutManagerOnRotation()) {
			if (orientation != newConfig.orientation) {
				orientation = newConfig.orientation;
				updateLayoutManager();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the starting orientation so the first configuration change has a value to
		// compare against.
		orientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateLayoutManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the inflater check fails, no view is returned and every cached view field stays
		// null.
		if (requiresInflaterCheck() && !checkInflater(inflater)) {
			return null;
		}
		View view = inflater.inflate(getLayoutResource(), container, false);
		// The content and progress views are optional; the show methods skip them when they are
		// null.
		contentView = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__content);
		recyclerView = ViewFinder.findView(view, R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
		messageView = ViewFinder.findView(view, R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
		progressView = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
		progressMessageView =
				ViewFinder.findView(view, R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The adapter may outlive the view, so it no longer holds this fragment's observer.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().unregisterAdapterDataObserver(adapterObserver);
		}
		super.onDestroyView();
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public void setAdapter(RecyclerView.Adapter<?> adapter) {
		// The observer is unregistered from the old adapter and registered with the new one. A
		// failure on the old adapter is only logged, so the new adapter is still set.
		RecyclerView.Adapter<?> old = recyclerView.getAdapter();
		if (old != null) {
			try {
				old.unregisterAdapterDataObserver(adapterObserver);
			} catch (Throwable th) {
				Log.e("FAD7::0.20.1", th.getMessage(), th);
			}
		}
		if (adapter != null) {
			adapter.registerAdapterDataObserver(adapterObserver);
		}
		recyclerView.setAdapter(adapter);
		// Refreshes the views right away, because the observer only reacts to later changes. A
		// null adapter ends up in the empty branch.
		updateEmptyState();
	}

	/**
	 * @param msg
	 * 		May be null
	 */
	public void showProgressMessage(CharSequence msg) {
		// Hides the content and shows the progress view. The progress text line appears only for
		// non-empty text, so both null and "" hide it.
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		if (progressMessageView != null) {
			if (TextUtils.isEmpty(msg)) {
				progressMessageView.setVisibility(View.GONE);
			} else {
				progressMessageView.setText(msg);
				progressMessageView.setVisibility(View.VISIBLE);
			}

		}
	}

	public void showProgress() {
		showProgressMessage(null);
	}

	/**
	 * Reverses showProgressMessage, but leaves the choice between list and message to
	 * updateEmptyState.
	 */
	public void showContent() {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		if (progressMessageView != null) {
			progressMessageView.setVisibility(View.GONE);
		}
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs onCreateView to have run, since recyclerView and messageView are used directly. For
	 * example, 0 items with message "No data" shows the message and hides the list, and 3 items
	 * hides the message and shows the list.
	 */
	protected void updateEmptyState() {
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		if (adapter == null || adapter.getItemCount() == 0) {
			if (TextUtils.isEmpty(messageView.getText())) {
				showProgress();
			} else {
				showContent();
				recyclerView.setVisibility(View.GONE);
				messageView.setVisibility(View.VISIBLE);
			}
		} else {
			showContent();
			messageView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	protected boolean shouldRecreateLayoutManagerOnRotation() {
		return true;
	}

	protected void updateLayoutManager() {
		if (recyclerView != null) {
			// A new manager instance is made on each call, so rotation rebuilds it from
			// createLayoutManager.
			recyclerView.setLayoutManager(createLayoutManager());
		}
	}

	/**
	 * Override point for other layouts; the default is a vertical linear list.
	 */
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(getContext());
	}
}
