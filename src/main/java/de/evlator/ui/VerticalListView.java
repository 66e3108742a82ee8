/*
 * Shows every adapter item at once, stacked in a single vertical LinearLayout child, with no
 * scrolling or selection. setAdapter and the adapter's change notifications only mark the list
 * dirty and request layout. The next onMeasure rebuilds the children through onRefresh, reusing
 * the existing child at each position as the convert view. Measurement and layout pass the
 * padding-reduced space to the container and add the padding back around it.
 */
package de.evlator.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

public class VerticalListView extends AdapterView<Adapter>
{
	private Adapter mAdapter;
	private DataSetObserver mObserver;
	private android.widget.LinearLayout mContainer;
	/**
	 * Set by setAdapter and by the observer, cleared in onRefresh; children are rebuilt only at
	 * the next measure.
	 */
	private boolean aDirty;

	public VerticalListView(Context context)
	{
		this(context, null);
	}

	public VerticalListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public VerticalListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mContainer = new android.widget.LinearLayout(getContext());
		mContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
		if (attrs != null)
		{
			// addViewInLayout attaches the container without requesting a layout. With attrs, its
			// layout params come from the same attribute set as this view.
			addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(getContext(), attrs));
		}
		else
		{
			addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public Adapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public synchronized void setAdapter(Adapter adapter)
	{
		// Setting the same adapter again does nothing. A single observer is created lazily and
		// reused across adapters.
		if (mAdapter != adapter)
		{
			if (mAdapter != null)
			{
				mAdapter.unregisterDataSetObserver(mObserver);
			}
			mAdapter = adapter;
			if (mAdapter != null)
			{
				if (mObserver == null)
				{
					mObserver = new DataSetObserver()
					{
						@Override
						public void onChanged()
						{
							aDirty = true;
							requestLayout();
						}
					};
				}
				mAdapter.registerDataSetObserver(mObserver);
			}
			aDirty = true;
			requestLayout();
		}
	}

	@Override
	public void setSelection(int position)
	{
	}

	private void onRefresh()
	{
		if (aDirty)
		{
			aDirty = false;

			Adapter adapter = mAdapter;
			if (adapter != null)
			{
				boolean isFlowAdapter = adapter instanceof FlowAdapter;
				// Child i is offered as the convert view for position i. A different returned view
				// replaces it at the same index, or is appended when no child existed there.
				for (int i = 0, n = adapter.getCount(); i < n; ++i)
				{
					View oldView = null;
					if (mContainer.getChildCount() > i)
					{
						oldView = mContainer.getChildAt(i);
					}

					View newView;
					if (isFlowAdapter)
					{
						// FlowAdapter items are obtained through getFlowView instead of getView.
						newView = ((FlowAdapter) adapter).getFlowView(i, oldView, this);
					}
					else
					{
						newView = adapter.getView(i, oldView, this);
					}
					if (newView != oldView)
					{
						if (oldView != null)
						{
							mContainer.removeViewAt(i);
						}
						mContainer.addView(newView, i);
					}
				}
				// Leftover children are trimmed; e.g. 5 children and a count of 3 removes 2 views
				// starting at index 3.
				if (mContainer.getChildCount() > adapter.getCount())
				{
					mContainer.removeViews(adapter.getCount(), mContainer.getChildCount() - adapter.getCount());
				}
				requestLayout();
			}
			else
			{
				// Without an adapter, the list is emptied.
				mContainer.removeAllViews();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Refreshing first ensures the container measures the current set of children.
		onRefresh();

		// Padding is removed from bounded specs, e.g. EXACTLY 400 with padding 16 and 16 gives
		// 368. UNSPECIFIED specs are left as is.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
		{
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
		}

		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec));
		}

		mContainer.measure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// The container fills the area inside the padding, in this view's local coordinates.
		mContainer.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
	}

}
