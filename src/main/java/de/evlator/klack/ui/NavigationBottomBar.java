/*
 * Wraps each child declared in the layout in a vertical LinearLayout whose first row is a shadow
 * image, then shows, swaps and hides those panels as a stack with animation. Callers queue changes
 * with set and unset, which only load content and record a pending state per panel; apply then
 * runs the fade and slide animations, settles each state and returns the summed content height.
 * onMeasure and onLayout stack the panels top-down, with each panel's shadow overlapping the one
 * above. The states and groups arrays share indexes and are built once in onFinishInflate; after
 * that, no further child views may be added.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import de.evlator.ui.ImageView;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;

import java.util.Arrays;

import evlator.klack.base.R;

public class NavigationBottomBar extends ViewGroup {
	
	/**
	 * Intrinsic height of the shadow drawable, and also how far each panel overlaps the previous
	 * one in onMeasure and onLayout.
	 */
	private int shadow_height;
	/**
	 * One entry per panel, indexed like groups; SHOW and HIDE are requests that apply carries out,
	 * while SHOWN and HIDDEN are resting states.
	 */
	private State[] states;
	private ViewGroup[] groups;
	/**
	 * Set at the end of onFinishInflate, so the wrapping done there can still add views but any
	 * later addView throws.
	 */
	private boolean deny_new_views;
	/**
	 * Height size from the last onMeasure; apply uses it to measure content heights outside a
	 * layout pass.
	 */
	private int lastHeightSuggestion;
	
	private enum State {
		HIDDEN,
		SHOW,
		SHOWN,
		HIDE;
	}
	
	public NavigationBottomBar(Context context) {
		this(context, null);
	}
	
	public NavigationBottomBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public NavigationBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.shadow_height = 0;
		this.states = new State[0];
		this.groups = new ViewGroup[0];
		this.lastHeightSuggestion = 0;
		
		// custom attributes
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		final Drawable shadow = getResources().getDrawable(R.drawable.navigation_bottom_background_shadow);
		shadow_height = shadow.getIntrinsicHeight();
		
		View[] children = null;
		ViewGroup.LayoutParams[] params = null;

		// get children
		{
			// Children and their params are copied out before removal, because each child is moved
			// into a new wrapper.
			children = new View[getChildCount()];
			params = new ViewGroup.LayoutParams[children.length];
			
			for(int i = 0; i < children.length; i++) {
				children[i] = getChildAt(i);
				
				if(children[i] instanceof ViewGroup) {
					params[i] = children[i].getLayoutParams();
				} else {
					// Each child must be a ViewGroup because it becomes the container that set
					// inflates content into.
					throw new IllegalArgumentException("children has to be instance of ViewGroup");
				}
			}
		}
		
		// remove all current views
		{
			// The children must be detached before another parent can take them; the in-layout
			// variant does this without requesting a new layout.
			removeAllViewsInLayout();
		}
		
		// create new views as ViewGroup
		{
			groups = new ViewGroup[children.length];
			states = new State[children.length];
			for(int i = 0; i < children.length; i++) {
				// create a new ViewGroup
				final ViewGroup group = new LinearLayout(getContext());
				((LinearLayout) group).setOrientation(LinearLayout.VERTICAL);
				
				// add shadow
				final ImageView shadow_view = new ImageView(getContext());
				shadow_view.setImageDrawable(shadow);
				shadow_view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
				// The shadow takes index 0, so the content container is always index 1; every
				// getChildAt(1) in this class relies on that order.
				group.addView(shadow_view, ViewGroup.LayoutParams.MATCH_PARENT, shadow_height);
				
				// add children
				group.addView(children[i], new LinearLayout.LayoutParams(params[i]));
				
				// add group
				addView(group, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// add to groups
				groups[i] = group;
				states[i] = State.HIDDEN;
			}
			
			// hide all groups
			for(int i = groups.length - 1; i >= 0; i--) {
				// Bringing panels to the front from last to first reverses the child order, so
				// with three panels the order becomes g2, g1, g0 and groups[0] is drawn last.
				bringChildToFront(groups[i]);
				// GONE panels are skipped by onMeasure until apply makes them visible.
				groups[i].setVisibility(View.GONE);
			}
		}
		
		// deny any new views
		deny_new_views = true;
	}
	
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		if(deny_new_views) {
			throw new IllegalStateException("no more views allowed");
		} else {
			super.addView(child, index, params);
		}
	}

	/**
	 * Loads the layout resourceId into panel index, using resources as a cache so each layout is
	 * inflated only once and later reused; a panel that was empty is marked SHOW, while one that
	 * already had content keeps its state so apply cross-fades the new content.
	 */
	public void set(int index, int resourceId, SparseArray<View[]> resources) {
		final ViewGroup target = (ViewGroup) groups[index].getChildAt(1);
		
		final View[] old = ViewUtil.getViews(target);
		
		View[] views = resources.get(resourceId);
		if(views == null) {
			// inflate new views
			View.inflate(getContext(), resourceId, target);
			
			// get new views
			views = ViewUtil.getViews(target, old != null ? old.length : 0);
			resources.put(resourceId, views);
			
			// show if nothing was shown before
			if(old == null) {
				states[index] = State.SHOW;
			}
		} else if (!Arrays.equals(views, old)) {
			// add previously inflated views
			for(View view : views) {
				target.addView(view);
			}
			
			// show if nothing was shown before
			if(old == null) {
				states[index] = State.SHOW;
			}
		}
	}
	
	public void unset(int index) {
		final ViewGroup target = (ViewGroup) groups[index].getChildAt(1);
		
		final View current = target.getChildCount() > 0 ? target.getChildAt(0) : null;
		// A panel with no content, or one that is already HIDDEN, is left alone; a panel still
		// pending SHOW is switched to HIDE.
		if(current != null && states[index] != State.HIDDEN) {
			states[index] = State.HIDE;
		}
	}
	
	/**
	 * Goes through the panels in order; height accumulates the content height of each SHOW or
	 * SHOWN panel, without shadows, and is both the slide offset for the next panel and the return
	 * value.
	 */
	public int apply() {
		int height = 0;
		
		for(int i = 0; i < states.length; i++) {
			switch(states[i]) {
				case SHOW: {
					// make visible
					final ViewGroup group = groups[i];
					group.setVisibility(View.VISIBLE);
					
					// get target
					final ViewGroup target = (ViewGroup) group.getChildAt(1);
					
					// prepare height
					final int targetHeight = ViewUtil.getHeight(target, getMeasuredWidth(), lastHeightSuggestion);
					final int groupHeight = ViewUtil.getHeight(group, getMeasuredWidth(), lastHeightSuggestion);
					
					// alpha animation for new content
					AlphaAnimationUtils.fadeIn(target.getChildAt(0), null);
					
					// animate group
					TranslateAnimationUtils.moveInFromSouth(group, height, 0, null);
					
					// send to shown state
					states[i] = State.SHOWN;
					
					// set final height
					height += targetHeight; 
				} break;
				case SHOWN: {
					// get group
					final ViewGroup group = groups[i];
					
					// get target
					final ViewGroup target = (ViewGroup) group.getChildAt(1);
					
					// alpha animation for replace target content
					if(target.getChildCount() > 1) {
						// More than one child means set appended replacement content: the newest
						// child fades in and the oldest fades out, then TrimContainer keeps only
						// the newest.
						AlphaAnimationUtils.fadeIn(target.getChildAt(target.getChildCount() - 1), null);
						AlphaAnimationUtils.fadeOut(target.getChildAt(0), new TrimContainer(target));
					}
					
					// animate position if not top
					if(group.getTop() != height) {
						// The animation starts at the old offset and ends at the new one; for
						// example, top 50 and height 0 start the panel 50 px lower and slide it up
						// over 250 ms.
						final TranslateAnimation translate = new TranslateAnimation(0, 0, group.getTop() - height, 0);
						translate.setDuration(250);
						group.startAnimation(translate);
					}
					
					// prepare and set height
					final int groupHeight = ViewUtil.getHeight(target, getMeasuredWidth(), lastHeightSuggestion);
					
					// set final height
					height += groupHeight; 
				} break;
				case HIDE: {
					// get group
					final ViewGroup group = groups[i];
					
					// get target
					final ViewGroup target = (ViewGroup) group.getChildAt(1);

					// alpha animation for current content
					if(target.getChildCount() > 0) {
						// ClearContainer empties the container only after the fade ends, so an
						// emptied panel counts as having no content in unset.
						AlphaAnimationUtils.fadeOut(target.getChildAt(0), new ClearContainer(target));
					}
					
					// animate group
					TranslateAnimationUtils.moveOutToSouth(group, 1, new HideView(group));
					
					// send to hidden state
					states[i] = State.HIDDEN;
				} break;
				case HIDDEN: {
				} break;
			}
		}
		
		return height;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// save height
		lastHeightSuggestion = height;
		
		int measured = 0;
		
		for(int i = 0; i < states.length; i++) {
			final View child = groups[i];
			
			if(child.getVisibility() == View.VISIBLE) {
				// measure
				child.measure(widthMeasureSpec, heightMeasureSpec);

				// prepare for next measure
				int mw = MeasureSpec.getSize(widthMeasureSpec);
				int mwm = MeasureSpec.getMode(widthMeasureSpec);
				int mh = MeasureSpec.getSize(heightMeasureSpec);
				int mhm = MeasureSpec.getMode(heightMeasureSpec);
				
				// groups overlap by the shadow height, so the shadow is counted only once
				measured += child.getMeasuredHeight() - shadow_height;
				// The next panel is offered only the height that remains after the ones above it.
				mh -= child.getMeasuredHeight() - shadow_height;
				
				// create new measure specs
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mw, mwm);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(mh, mhm);
			}
		}
		
		// set size, considering overlay (shadow image view)
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measured > 0 ? shadow_height + measured : 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		{
			int height = 0; 
			
			for(int i = 0; i < states.length; i++) {
				// Only SHOWN panels are placed; a panel hiding is already HIDDEN but still
				// VISIBLE, so it is measured yet keeps its last position while sliding out.
				if(states[i] == State.SHOWN) {
					final View child = groups[i];
					
					child.layout(0, height, r - l, height + child.getMeasuredHeight());
					
					// The next panel starts shadow_height above this one's bottom, so its shadow
					// overlaps this panel.
					height += child.getMeasuredHeight() - shadow_height;
				}
			}
		}
	}
	
	/**
	 * True while any panel or any content view inside a panel still has an animation that has not
	 * ended.
	 */
	public boolean isAnimating() {
		for(ViewGroup group : groups) {
			final Animation animation = group.getAnimation();
			
			if(animation != null && !animation.hasEnded()) {
				return true;
			}
		
			final ViewGroup target = (ViewGroup) group.getChildAt(1);
			
			for(int i = 0, n = target.getChildCount(); i < n; i++) {
				final Animation anim = target.getChildAt(i).getAnimation();
				
				if(anim != null && !anim.hasEnded()) {
					return true;
				}
				
			}
		}
		
		return false;
	}
	
	private static class HideView extends AnimationAdapter {
		
		private View view;

		public HideView(View view) {
			super();
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE removes the panel from measurement once it has slid out.
			view.setVisibility(View.GONE);
		}
	}
	
	private static class ClearContainer extends AnimationAdapter implements Runnable {
		
		private ViewGroup container;
		
		public ClearContainer(ViewGroup container) {
			super();
			this.container = container;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// The removal is posted to run later on the view's message queue rather than inside
			// the animation callback.
			container.post(this);
		}

		@Override
		public void run() {
			container.removeAllViews();
		}
	}
	
	private static class TrimContainer extends AnimationAdapter implements Runnable {
		
		private ViewGroup container;
		
		public TrimContainer(ViewGroup container) {
			super();
			this.container = container;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			container.post(this);
		}

		@Override
		public void run() {
			// Removes every child except the last; with three children, removeViews(0, 2) leaves
			// only the newest.
			container.removeViews(0, container.getChildCount() - 1);
		}
	}

}
