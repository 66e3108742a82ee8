/*
 * Wraps a BaseAdapter so that change and invalidation notices raised on any thread are delivered
 * on the main thread of the given context. It also forwards flow and page view requests to the
 * wrapped adapter. Off the main thread, each notice is posted through a new Handler on the main
 * looper, where the same method runs again and reaches the superclass.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.FlowAdapter;
import de.evlator.ui.PageAdapter;

/**
 * Routes data set notifications to the main thread of the given context
 */
public final class ContextRouteWrapAdapter extends WrappedAdapter<Object, BaseAdapter> implements FlowAdapter, PageAdapter {

	private Context mContext;

	
	
	public ContextRouteWrapAdapter(Context pContext, BaseAdapter pAdapter) {
		super(pAdapter);
		this.mContext = pContext;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Comparing the main looper's thread with the current thread decides whether to post. The
		// posted Runnable re-enters this method on the main thread, so it takes the else branch
		// and does not post again.
		if (mContext.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		} else {
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		if (mContext.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetInvalidated();
				}
			});
		} else {
			super.notifyDataSetInvalidated();
		}
	}

	@Override
	public View getFlowView(int pPosition, View pView, ViewGroup pGroup) {
		final BaseAdapter pAdapter = getAdapter();

		// A wrapped adapter that does not implement FlowAdapter falls back to its ordinary getView
		// for the same position; getPageView below follows the same rule.
		if (pAdapter instanceof FlowAdapter) {
			return ((FlowAdapter) pAdapter).getFlowView(pPosition, pView, pGroup);
		} else {
			return pAdapter.getView(pPosition, pView, pGroup);
		}
	}

	@Override
	public View getPageView(int pPosition, View pView, ViewGroup pGroup) {
		final BaseAdapter pAdapter = getAdapter();

		if (pAdapter instanceof PageAdapter) {
			return ((PageAdapter) pAdapter).getPageView(pPosition, pView, pGroup);
		} else {
			return pAdapter.getView(pPosition, pView, pGroup);
		}
	}
}
