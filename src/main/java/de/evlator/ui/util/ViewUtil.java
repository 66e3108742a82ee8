/*
 * Static helpers for Android view trees: depth-first searches down the hierarchy by tag, class or
 * id, walks up to ancestors, alpha access with a fallback for older platforms, and height
 * measurement derived from layout params. parseAttributes reads the ViewUtil styleable attributes
 * of a view. It applies size limits, visibility rules and tints to views that support them, builds
 * adapters by reflection from class names and session methods, and installs listener delegates.
 * Each delegate holds a method name and resolves it by reflection on the view's Context when first
 * called. It caches the Method until a call comes from a different Context instance. getHeight,
 * measure and prepareMeasureSpec chain together so a view that has not been laid out can still
 * report a height.
 */
package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;

import evlator.klack.base.R;

public class ViewUtil
{
	/**
	 * Private so the class is only used through its static methods.
	 */
	private ViewUtil()
	{
	}

	/**
	 * Depth-first pre-order search returning the first view, target included, whose tag under key
	 * is the same object as value. The test is reference identity, not equals, so an equal but
	 * distinct object does not match. A null value returns null at once rather than matching views
	 * whose tag is unset.
	 */
	public static View findViewByTag(final View target, final int key, final Object value)
	{
		if (value == null)
		{
			return null;
		}

		if (target.getTag(key) != value)
		{
			if (target instanceof ViewGroup)
			{
				final int c = ((ViewGroup)target).getChildCount();

				for (int i = 0; i < c; i++)
				{
					final View found = findViewByTag(((ViewGroup)target).getChildAt(i), key, value);

					if (found != null)
					{
						return found;
					}
				}
			}

			return null;
		}

		return target;
	}
	
	/**
	 * Searches each array entry and its subtree in array order and returns the first match. A null
	 * array or no match gives null. An entry that is itself a match is returned without looking
	 * into its children.
	 */
	public static <T> T findViewByClass(final View[] target, final Class<T> clazz)
	{
		if (target != null)
		{
			for (final View view : target)
			{
				if (clazz.isInstance(view))
				{
					return clazz.cast(view);
				}
				else if (view instanceof ViewGroup)
				{
					final int c = ((ViewGroup)view).getChildCount();
	
					for (int i = 0; i < c; i++)
					{
						final T found = findViewByClass(((ViewGroup)view).getChildAt(i), clazz);
	
						if (found != null)
						{
							return found;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same depth-first search from a single root: the root is tested first, then each child
	 * subtree in child order.
	 */
	public static <T> T findViewByClass(final View target, final Class<T> clazz)
	{
		if (clazz.isInstance(target))
		{
			return clazz.cast(target);
		}
		else if (target instanceof ViewGroup)
		{
			final int c = ((ViewGroup)target).getChildCount();

			for (int i = 0; i < c; i++)
			{
				final T found = findViewByClass(((ViewGroup)target).getChildAt(i), clazz);

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * Collects the matches into a new list in depth-first order; the result is empty, not null,
	 * when nothing matches.
	 */
	public static <T> Collection<T> findViewsByClass(final View target, final Class<T> clazz)
	{
		final Collection<T> founds = new LinkedList<T>();

		findViewsByClass(target, clazz, founds);

		return founds;
	}
	
	private static <T> void findViewsByClass(final View target, final Class<T> clazz, final Collection<T> founds)
	{
		// A matching view is added without descending into it, so a match nested inside another
		// match is not collected.
		if (clazz.isInstance(target))
		{
			founds.add(clazz.cast(target));
		}
		else if (target instanceof ViewGroup)
		{
			final int c = ((ViewGroup)target).getChildCount();

			for (int i = 0; i < c; i++)
			{
				findViewsByClass(((ViewGroup)target).getChildAt(i), clazz, founds);
			}
		}
	}

	/**
	 * Walks up from target, target included, to the nearest ancestor that is an instance of clazz,
	 * and gives null once the root is passed. Class.cast accepts null, so the final cast also
	 * covers the no-match case.
	 */
	public static <T extends View> T findParentViewByClass(View target, final Class<T> clazz)
	{
		while ((target != null) && !clazz.isInstance(target))
		{
			// skip parents that are not views; ends with null at the root
			ViewParent parent = target.getParent();

			while ((parent != null) && !(parent instanceof View))
			{
				parent = parent.getParent();
			}

			target = (View)parent;
		}

		return clazz.cast(target);
	}

	/**
	 * Walks up from target, target included, to the first view with the given id. Unlike
	 * findParentViewByClass, a parent that is not a View ends the walk with null instead of being
	 * skipped.
	 */
	public static View findParentViewById(View target, final int id)
	{
		while ((target != null) && (target.getId() != id))
		{
			final ViewParent parent = target.getParent();

			target = (parent instanceof View) ? (View)parent : null;
		}

		return target;
	}

	/**
	 * Scans the children of target's parent in order. Target itself is among them, so it is
	 * returned if its own id matches. A missing parent, or one that is not a ViewGroup, gives
	 * null.
	 */
	public static View findSiblingViewById(final View target, final int id)
	{
		final ViewParent parent = target.getParent();

		if (parent instanceof ViewGroup)
		{
			final int c = ((ViewGroup)parent).getChildCount();

			for (int i = 0; i < c; i++)
			{
				final View child = ((ViewGroup)parent).getChildAt(i);

				if (child.getId() == id)
				{
					return child;
				}
			}
		}
		
		return null;
	}

	/**
	 * View.findViewById checks each view and its descendants, so the first array entry whose
	 * subtree holds the id wins.
	 */
	public static View findViewById(final View[] views, final int id)
	{
		if (views != null)
		{
			for (final View view : views)
			{
				final View test = view.findViewById(id);
		
				if (test != null)
				{
					return test;
				}
			}
		}

		return null;
	}

	public static View[] getViews(final ViewGroup layout)
	{
		return ViewUtil.getViews(layout, 0);
	}

	/**
	 * Copies the children from index start to the end into a new array, or returns null when start
	 * is at or past the child count. Example: 5 children and start 2 give a 3-element array
	 * holding children 2, 3 and 4.
	 */
	public static View[] getViews(final ViewGroup layout, final int start)
	{
		if (layout.getChildCount() > start)
		{
			final View[] views = new View[layout.getChildCount() - start];

			for (int i = 0; i < views.length; i++)
			{
				views[i] = layout.getChildAt(i + start);
			}

			return views;
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getAlpha(final View view)
	{
		// View.getAlpha exists only from Honeycomb on. Older views report alpha only through
		// IViewAlphaBackport, and any other view counts as fully opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			return view.getAlpha();
		}
		else if (view instanceof IViewAlphaBackport)
		{
			return ((IViewAlphaBackport)view).getAlpha();
		}
		else
		{
			return 1.f;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setAlpha(final View view, final float alpha)
	{
		// On older platforms a view without IViewAlphaBackport ignores the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			view.setAlpha(alpha);
		}
		else if (view instanceof IViewAlphaBackport)
		{
			((IViewAlphaBackport)view).setAlpha(alpha);
		}
	}
	
	/**
	 * Reads the ViewUtil styleable attributes from the XML attribute set and default style and
	 * applies each one the view supports. An attribute whose view lacks the needed interface or
	 * type is skipped without a message.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void parseAttributes(final View view, final AttributeSet attributeSet, final int defStyle)
	{
		final Context context = view.getContext();
		final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewUtil, defStyle, 0);
		// getIndexCount counts only attributes that resolved to a value from the XML or the style,
		// so unset attributes never reach the setters.
		final int n = a.getIndexCount();

		for (int i = 0; i < n; i++)
		{
			final int attr = a.getIndex(i);

			// Each case value is a position in R.styleable.ViewUtil, as returned by getIndex.
			switch (attr)
			{
				case R.styleable.ViewUtil_android_maxWidth:
					if (view instanceof IViewMaxSize)
					{
						((IViewMaxSize)view).setMaxWidth(a.getDimensionPixelSize(attr, -1));
					}
					break;

				case R.styleable.ViewUtil_android_maxHeight:
					if (view instanceof IViewMaxSize)
					{
						((IViewMaxSize)view).setMaxHeight(a.getDimensionPixelSize(attr, -1));
					}
					break;

				// The screen-size limits are read as plain integers, not dimensions, so they are
				// not scaled by density.
				case R.styleable.ViewUtil_smallestMaxWidth:
					if (view instanceof IViewScreenSize)
					{
						((IViewScreenSize)view).setSmallestMaxWidth(a.getInt(attr, -1));
					}
					break;

				case R.styleable.ViewUtil_smallestMaxHeight:
					if (view instanceof IViewScreenSize)
					{
						((IViewScreenSize)view).setSmallestMaxHeight(a.getInt(attr, -1));
					}
					break;

				case R.styleable.ViewUtil_largestMaxWidth:
					if (view instanceof IViewScreenSize)
					{
						((IViewScreenSize)view).setLargestMaxWidth(a.getInt(attr, -1));
					}
					break;

				case R.styleable.ViewUtil_largestMaxHeight:
					if (view instanceof IViewScreenSize)
					{
						((IViewScreenSize)view).setLargestMaxHeight(a.getInt(attr, -1));
					}
					break;

				// The attribute names a public method on the view's Context; the delegate looks it
				// up only when a visibility change arrives.
				case R.styleable.ViewUtil_onVisibilityChanged:
					if (view instanceof IViewVisibilityChangeSupport)
					{
						((IViewVisibilityChangeSupport)view).setOnVisibilityChangedListener(new OnVisibilityChangedDelegate(a.getString(attr)));
					}
					break;

				case R.styleable.ViewUtil_orientationVisibility:
					if (view instanceof IViewOrientationVisibility)
					{
						((IViewOrientationVisibility)view).setOrientationVisibility(a.getInteger(attr, 0));
					}
					break;

				// Two formats build the adapter. With an '@', the part before it names an adapter
				// class. The part after it, minus its first eight characters, names an
				// AbstractSession method whose result is passed to the adapter's constructor; when
				// that part is empty or yields nothing, the class is built from the session
				// itself. Without an '@', a value starting with "Session:" names a session method
				// that returns the adapter directly. Any other value leaves the adapter unset.
				case R.styleable.ViewUtil_adapter:
					if (view instanceof AdapterView<?>)
					{
						String clazzName = a.getString(attr);
						Object adapterObj = null;
						
						if (clazzName.indexOf('@') != -1)
						{
							final String[] clazzAndMethodName = Helper.split(clazzName, '@');
							
							// Only a value that splits into exactly two parts is handled;
							// otherwise no adapter is set.
							if (clazzAndMethodName.length == 2)
							{
								Object instance = null;
	
								if (clazzAndMethodName[1].length() > 0)
								{
									final AbstractSession session = AbstractApplication.getSession(context);

									try
									{
										// substring(8) drops the first eight characters, the
										// length of the "Session:" prefix. The lookup is on the
										// declared AbstractSession type, so only public methods it
										// declares or inherits are found. A variant taking the
										// Context is tried before the no-argument one.
										final Method method = AbstractSession.class.getMethod(clazzAndMethodName[1].substring(8), Context.class);
										
										instance = method.invoke(session, context);
									}
									catch (Throwable ex)
									{
										// Any failure of the first lookup or call, not only a
										// missing method, falls through to the no-argument form.
										try
										{
											final Method method = AbstractSession.class.getMethod(clazzAndMethodName[1].substring(8));
												
											instance = method.invoke(session);
										}
										catch (Throwable internalEx)
										{
											Log.e(ViewUtil.class.getSimpleName(), ".parseAttributes(..., ...) - failed to load adapter", internalEx);
										}
									}
								}
								
								// A null instance leads to the else branch, which constructs from
								// the session. It can come from an empty method part, a failed
								// lookup or a method that returned null.
								if (instance != null)
								{
									try
									{
										final Class<?> clazz = Class.forName(clazzAndMethodName[0], true, ViewUtil.class.getClassLoader());

										Class<?> instanceClass = instance.getClass();
										
										// look for a constructor taking the instance type or one of its superclasses
										while ((instanceClass != Object.class) && (adapterObj == null))
										{
											try
											{
												// getConstructor needs an exact parameter type
												// match, hence the walk up the superclass chain.
												// Example: for an instance of B extending A, a
												// constructor taking B is tried first, then one
												// taking A. Object and interfaces are never tried,
												// so if nothing matches, adapterObj stays null.
												final Constructor<?> constructor = clazz.getConstructor(instanceClass);
					
												// An exception from the constructor itself is not a
												// NoSuchMethodException, so it ends the whole walk
												// through the outer catch.
												adapterObj = constructor.newInstance(instance);
											}
											catch (NoSuchMethodException ex)
											{
												instanceClass = instanceClass.getSuperclass();
											}
										}
									}
									catch (Throwable ex)
									{
										Log.e(ViewUtil.class, ex);
									}
								}
								else
								{
									try
									{
										final Class<?> clazz = Class.forName(clazzAndMethodName[0], true, ViewUtil.class.getClassLoader());
										// This path requires the adapter class to have a public
										// constructor taking exactly AbstractSession.
										final Constructor<?> constructor = clazz.getConstructor(AbstractSession.class);
										
										adapterObj = constructor.newInstance(AbstractApplication.getSession(context));
									}
									catch (Throwable ex)
									{
										Log.e(ViewUtil.class, ex);
									}
								}
							}
						}
						else if (clazzName.startsWith("Session:"))
						{
							final AbstractSession session = AbstractApplication.getSession(context);
							
							try
							{
								// Here the method is looked up on the session's runtime class, so
								// public methods declared only on a session subclass are
								// reachable, unlike in the '@' format.
								final Method method = session.getClass().getMethod(clazzName.substring(8), Context.class);
								
								adapterObj = method.invoke(session, context);
							}
							catch (Throwable ex)
							{
								try
								{
									final Method method = session.getClass().getMethod(clazzName.substring(8));

									adapterObj = method.invoke(session);
								}
								catch (Throwable internalEx)
								{
									Log.e(ViewUtil.class.getSimpleName(), ".parseAttributes(..., ...) - failed to load adapter", internalEx);
								}
							}
						}
						
						if (adapterObj != null)
						{
							// AdapterView.setAdapter takes a plain Adapter. An
							// ExpandableListAdapter is therefore passed to a
							// setAdapter(ExpandableListAdapter) method found by reflection on the
							// view's own class. If the view has none, the failure is logged and
							// the adapter is not set.
							if (adapterObj instanceof ExpandableListAdapter)
							{
								try
								{
									final Method method = view.getClass().getMethod("setAdapter", ExpandableListAdapter.class);

									method.invoke(view, adapterObj);
								}
								catch (Throwable ex)
								{
									Log.e(ViewUtil.class, ex);
								}
							}
							else
							{
								((AdapterView)view).setAdapter((Adapter)adapterObj);
							}
						}
					}
					break;

				// onItemClick passes the raw click arguments to the named Context method, while
				// onItemClickItem passes only the clicked item. Both use setOnItemClickListener,
				// so if both are given, whichever is processed later replaces the other.
				case R.styleable.ViewUtil_onItemClick:
					if (view instanceof AdapterView<?>)
					{
						((AdapterView<?>)view).setOnItemClickListener(new OnItemClickDelegate(a.getString(attr)));
					}
					break;

				case R.styleable.ViewUtil_onItemClickItem:
					if (view instanceof AdapterView<?>)
					{
						((AdapterView<?>)view).setOnItemClickListener(new OnItemClickDereferencedDelegate(a.getString(attr)));
					}
					break;
	
				// Same pairing as for clicks: the raw selection arguments here, the selected item
				// for onItemSelectedItem, and the later of the two replaces the earlier.
				case R.styleable.ViewUtil_onItemSelected:
					if (view instanceof AdapterView<?>)
					{
						((AdapterView<?>)view).setOnItemSelectedListener(new OnItemSelectedDelegate(a.getString(attr)));
					}
					break;

				case R.styleable.ViewUtil_onItemSelectedItem:
					if (view instanceof AdapterView<?>)
					{
						((AdapterView<?>)view).setOnItemSelectedListener(new OnItemSelectedDereferencedDelegate(a.getString(attr)));
					}
					break;

				// The integer attribute is used as an ordinal into KlackViewEnum.values(). The
				// chosen constant is stored as a tag under R.id.klackViewTag, where findViewByTag
				// can match it by identity. Its text resource fills the content description and,
				// for a TextView, the text, but only where these are still empty, so values given
				// in the layout win.
				case R.styleable.ViewUtil_klackView:
					final KlackViewEnum klackViewEnum = KlackViewEnum.values()[a.getInt(attr, -1)];

					view.setTag(R.id.klackViewTag, klackViewEnum);
					
					if ((view.getContentDescription() == null) || (view.getContentDescription().length() == 0))
					{
						view.setContentDescription(context.getText(klackViewEnum.textResId));
					}

					if ((view instanceof TextView) && (((TextView)view).length() == 0))
					{
						((TextView)view).setText(klackViewEnum.textResId);
					}
					break;

				case R.styleable.ViewUtil_backgroundTint:
					// Tinting wraps an existing background; a view with none is left unchanged.
					final Drawable backgroundDrawable = view.getBackground();
					
					if (backgroundDrawable != null)
					{
						final Drawable tintBackground = TintColorStateDrawable.createFromColorStateList(a.getColorStateList(attr), backgroundDrawable);

						// createFromColorStateList may return the original drawable, in which case
						// the background is left as it is and only a new TintColorStateDrawable is
						// installed.
						if (tintBackground != backgroundDrawable)
						{
							// setBackground exists from Jelly Bean on; older platforms run the
							// same three steps with setBackgroundDrawable.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								// A view detaches from its old background when the background
								// changes. Clearing it first makes that detach happen before
								// connectCallback runs rather than after it.
								view.setBackground(null);
								((TintColorStateDrawable)tintBackground).connectCallback();
								view.setBackground(tintBackground);
							}
							else
							{
								view.setBackgroundDrawable(null);
								((TintColorStateDrawable)tintBackground).connectCallback();
								view.setBackgroundDrawable(tintBackground);
							}
						}
					}
					break;
			}
		}

		// Recycling hands the TypedArray back to the framework for reuse, so it must come after
		// the loop; the array can't be read afterwards.
		a.recycle();
	}

	/**
	 * @param target
	 * @return the view height
	 */
	public static int getHeight(final View target)
	{
		// Prefers the laid-out height. Before layout, or at zero height, it falls back to the last
		// measured height, which is 0 if the view was never measured. A null view gives 0.
		return (target != null) ? (target.getHeight() > 0) ? target.getHeight() : target.getMeasuredHeight() : 0;
	}

	/**
	 * @param target
	 * @param width
	 * @param height
	 * @return the view height
	 */
	public static int getHeight(final View target, final int width, final int height)
	{
		// Like getHeight(View), but a view without a laid-out height is first measured against
		// width and height as available space, so the result reflects the current content rather
		// than an older measurement.
		if (target != null)
		{
			if (target.getHeight() > 0)
			{
				return target.getHeight();
			}
			else
			{
				ViewUtil.measure(target, width, height);

				return target.getMeasuredHeight();
			}
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Measure helper function
	 * @param view
	 * @param availableWidth
	 * @param availableHeight
	 */
	public static void measure(final View view, final int availableWidth, final int availableHeight)
	{
		// Turns the view's layout params into measure specs against the available size. A view
		// with no layout params is treated as WRAP_CONTENT in both directions.
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		
		if (layoutParams != null)
		{
			view.measure(prepareMeasureSpec(availableWidth, layoutParams.width), prepareMeasureSpec(availableHeight, layoutParams.height));
		}
		else
		{
			view.measure(prepareMeasureSpec(availableWidth, ViewGroup.LayoutParams.WRAP_CONTENT), prepareMeasureSpec(availableHeight, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Prepare a measure spec
	 * @param available
	 * @param spec
	 * @return measure spec
	 */
	public static int prepareMeasureSpec(final int available, final int spec)
	{
		// Example with available 300: WRAP_CONTENT gives AT_MOST 300, MATCH_PARENT gives EXACTLY
		// 300, and a fixed 120 gives EXACTLY 120 whatever is available. Any other negative value
		// gives UNSPECIFIED.
		if (spec == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST);
		}
		else if (spec == ViewGroup.LayoutParams.MATCH_PARENT)
		{
			return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
		}
		else if (spec >= 0)
		{
			return View.MeasureSpec.makeMeasureSpec(spec, View.MeasureSpec.EXACTLY);
		}
		else
		{
			return View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED);
		}
	}

	/**
	 * Forwards item clicks to a public method named methodName on the AdapterView's Context, with
	 * the signature (AdapterView, View, int, long).
	 */
	private static class OnItemClickDelegate implements AdapterView.OnItemClickListener
	{
		private final String methodName;
		/**
		 * context and method cache the last lookup; the Method is resolved again only when a call
		 * arrives from a different Context instance.
		 */
		private Context context;
		private Method method;
		
		public OnItemClickDelegate(final String methodName)
		{
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			// The Context is stored before the lookup, so a failed lookup leaves method null and
			// is not retried. Clicks are then ignored until a different Context calls in.
			if (parent.getContext() != this.context)
			{
				this.context = parent.getContext();
				this.method = null;
				
				try
				{
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (NoSuchMethodException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
			}
				
			if (this.method != null)
			{
				try
				{
					// Exceptions thrown by the target method arrive wrapped in
					// InvocationTargetException and are logged, not rethrown.
					this.method.invoke(parent.getContext(), parent, view, position, id);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
			}
		}
	}
	
	/**
	 * Forwards a click as a single argument: the adapter's item at the clicked position, passed to
	 * a public one-parameter method named methodName on the Context.
	 */
	private static class OnItemClickDereferencedDelegate implements AdapterView.OnItemClickListener
	{
		private final String methodName;
		private Context context;
		private Method method;
		
		public OnItemClickDereferencedDelegate(final String methodName)
		{
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			Object item = null;

			if (parent.getContext() != this.context)
			{
				this.context = parent.getContext();
				this.method = null;
				
				// The item is fetched during lookup so its runtime class can pick the method. It
				// is then reused below to avoid a second getItemAtPosition.
				item = parent.getItemAtPosition(position);
				
				if (item == null)
				{
					// no item type to match, take the first public instance method with one parameter
					for (final Method test : this.context.getClass().getMethods())
					{
						// The mask keeps public methods and rejects static ones. getMethods
						// returns methods in no fixed order, so with several one-parameter
						// overloads the chosen one is not fixed. Later calls pass whatever item
						// they get to that same method.
						if (((test.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC) && test.getName().equals(this.methodName) && (test.getParameterTypes().length == 1))
						{
							this.method = test;
							break;
						}
					}
				}
				else
				{
					try
					{
						// getMethod matches the parameter type exactly, so the method must be
						// declared for the item's own class, not for a superclass or interface of
						// it.
						this.method = this.context.getClass().getMethod(this.methodName, item.getClass());
					}
					catch (SecurityException ex)
					{
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
					}
					catch (NoSuchMethodException ex)
					{
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
					}
				}
			}
				
			if (this.method != null)
			{
				// When the method came from an earlier call, the item has not been fetched yet and
				// is read now.
				if (item == null)
				{
					item = parent.getItemAtPosition(position);
				}
				
				try
				{
					this.method.invoke(parent.getContext(), item);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", ex);
				}
			}
		}
	}
	
	/**
	 * Forwards selection events to a public (AdapterView, View, int, long) method on the Context,
	 * with the same per-Context caching as OnItemClickDelegate.
	 */
	private static class OnItemSelectedDelegate implements AdapterView.OnItemSelectedListener
	{
		private final String methodName;
		private Context context;
		private Method method;
		
		public OnItemSelectedDelegate(final String methodName)
		{
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			if (parent.getContext() != this.context)
			{
				this.context = parent.getContext();
				this.method = null;
				
				try
				{
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (NoSuchMethodException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
			}
				
			if (this.method != null)
			{
				try
				{
					this.method.invoke(parent.getContext(), parent, view, position, id);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent)
		{
			// Shares the cache with onItemSelected, so either callback may be the first to resolve
			// the method.
			if (parent.getContext() != this.context)
			{
				this.context = parent.getContext();
				this.method = null;
				
				try
				{
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException ex)
				{
					Log.e(this, ".onNothingSelected(...)", ex);
				}
				catch (NoSuchMethodException ex)
				{
					Log.e(this, ".onNothingSelected(...)", ex);
				}
			}
				
			if (this.method != null)
			{
				try
				{
					// The same method receives nothing-selected as a null view, position -1 and id
					// Long.MIN_VALUE, which lets it tell this case from a real selection.
					this.method.invoke(parent.getContext(), parent, null, -1, Long.MIN_VALUE);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onNothingSelected(...)", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onNothingSelected(...)", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onNothingSelected(...)", ex);
				}
			}
		}
	}
	
	/**
	 * Passes the selected item to a public one-parameter method on the Context, chosen by the
	 * item's exact runtime class.
	 */
	private static class OnItemSelectedDereferencedDelegate implements AdapterView.OnItemSelectedListener
	{
		private final String methodName;
		private Context context;
		private Method method;
		
		public OnItemSelectedDereferencedDelegate(final String methodName)
		{
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			Object item = null;

			if (parent.getContext() != this.context)
			{
				this.context = parent.getContext();
				this.method = null;
				
				item = parent.getItemAtPosition(position);
				
				// Unlike the click variant, there is no fallback for a null item. The method stays
				// null and, since the Context is already cached, selections are ignored until a
				// different Context calls in.
				if (item != null)
				{
					try
					{
						this.method = this.context.getClass().getMethod(this.methodName, item.getClass());
					}
					catch (SecurityException ex)
					{
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
					}
					catch (NoSuchMethodException ex)
					{
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
					}
				}
			}
				
			if (this.method != null)
			{
				if (item == null)
				{
					item = parent.getItemAtPosition(position);
				}
				
				try
				{
					this.method.invoke(parent.getContext(), item);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", ex);
				}
			}
		}

		/**
		 * Nothing-selected is not forwarded by this delegate.
		 */
		@Override
		public void onNothingSelected(final AdapterView<?> parent)
		{
		}
	}

	/**
	 * Forwards visibility changes from views implementing IViewVisibilityChangeSupport to a public
	 * (View, int) method on the view's Context, cached per Context like the item delegates.
	 */
	private static class OnVisibilityChangedDelegate implements IViewVisibilityChangeSupport.OnVisibilityChangedListener
	{
		private final String methodName;
		private Context context;
		private Method method;
		
		public OnVisibilityChangedDelegate(final String methodName)
		{
			this.methodName = methodName;
		}

		@Override
		public void onVisibilityChanged(final View view, final int visibility)
		{
			if (view.getContext() != this.context)
			{
				this.context = view.getContext();
				this.method = null;
				
				try
				{
					this.method = this.context.getClass().getMethod(this.methodName, View.class, int.class);
				}
				catch (SecurityException ex)
				{
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", ex);
				}
				catch (NoSuchMethodException ex)
				{
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", ex);
				}
			}
				
			if (this.method != null)
			{
				try
				{
					// The Context is read from the view that changed, so one delegate can serve
					// views under different Contexts, with a new lookup whenever the Context
					// differs from the last one.
					this.method.invoke(view.getContext(), view, visibility);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", ex);
				}
				catch (IllegalAccessException ex)
				{
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", ex);
				}
				catch (InvocationTargetException ex)
				{
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", ex);
				}
			}
		}
	}
}
