/*
 * Builds the settings screen where the user edits their own channel groups: an expandable list of
 * those groups on the left and a list of the main channels on the right. Channels are dragged from
 * the right list into a group, or moved between and within groups. The adapters change while the
 * drag runs, and the edits are submitted once the drag ends. Submitting either starts
 * SaveSettingsProgressActivity or, with no session, commits locally. The save result then commits
 * or rolls back the session's edit groups. The all-channels panel, its dropdown and the base
 * class's "more" frame toggle each other's visibility.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.DragDataType;
import de.evlator.klack.model.EditChannelGroup;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.model.session.SettingsChannelGroupAdapter;
import de.evlator.klack.model.session.SettingsEditChannelGroupAdapter;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import evlator.klack.tablet.R;

public class SettingsActivity extends AbstractTabletKlackActivity {

	/**
	 * Request codes used here start after REQUEST_CODE_FIRST, and REQUEST_CODE_LAST gives the
	 * highest one at package level.
	 */
	private static final int REQUEST_CODE_FIRST = 4;
	private static final int REQUEST_CODE_SAVE_CHANNELS = REQUEST_CODE_FIRST + 1;
	static final int REQUEST_CODE_LAST = REQUEST_CODE_SAVE_CHANNELS;

	/**
	 * Handler message that expands the group under the pointer after it has hovered on a collapsed
	 * group header.
	 */
	private static final int MSG_EXPAND = 1;

	@Override
	protected void setupLayout() {
		super.setupLayout();
		setMainFrame(R.layout.mainframe_settings);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left list holds the user's editable channel groups and the right list holds the main
		// channels; both are found by class inside their frames.
		final ExpandableListView left = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels),
				ExpandableListView.class);
		final ListView right = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels),
				ListView.class);
		left.setItemsCanFocus(true);

		final SettingsEditChannelGroupAdapter leftAdapter = new SettingsEditChannelGroupAdapter(getSession());
		left.setAdapter(leftAdapter);
		// The right adapter gets the left list view, so it can see the left side's state.
		final SettingsChannelGroupAdapter rightAdapter = new SettingsChannelGroupAdapter(left);
		right.setAdapter(rightAdapter);
		final SettingsEditListener listener = new SettingsEditListener();
		left.setOnGroupClickListener(listener);

		// DRAG AND DROP
		left.setTag(new DragAdapter(left, (ViewGroup) findViewById(R.id.mainframe)) {
			private long aStartFullId = -1;
			private short aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private short aCurrentGroupId = -1;
			private int aCurrentGroupPos = -1;
			private boolean aIgnoreCurrentGroup;
			private boolean aOwnerStarted;
			// Runs on the main looper, so the delayed expansion touches the list on the UI thread.
			// Expanding one group first collapses every other group, the same accordion behaviour
			// as SettingsEditListener.
			private Handler aHandler = new Handler(getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
						case (MSG_EXPAND):
							if (aCurrentGroupPos != -1) {
								final int count = leftAdapter.getGroupCount();
								for (int i = 0; i < count; ++i)
									if (i != aCurrentGroupPos && left.isGroupExpanded(i))
										left.collapseGroup(i);
								left.expandGroup(aCurrentGroupPos, false);
								left.smoothScrollToPosition(aCurrentGroupPos);
							}
						default:
							return true;
					}
				}
			});

			@Override
			public boolean onDragEvent(final DragEvent event) {
				boolean update = false;
				switch (event.action) {
					case DragEvent.ACTION_DRAG_STARTED:
						// Marks that this drag began in the left list, so the first group found
						// already holding the channel is treated as its origin, not as a
						// duplicate.
						aOwnerStarted = true;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						// drag data carries either a short channel id (DRAG_DATA_TYPE_CHANNEL) or a full channel id (DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL)
						if (event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL)) {
							aCurrentChannelId = ((Number) event.data.getData(DragDataType.DRAG_DATA_TYPE_CHANNEL)).shortValue();
						}
						else if (event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL)) {
							final long fullId = ((Number) event.data.getData(DragDataType.DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL)).longValue();
							// only full ids with the sign bit set carry a channel id in their lower 32 bits
							aCurrentChannelId = (short) (fullId < 0 ? fullId & 0x00000000FFFFFFFFL : -1);
						}
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						// Nothing happens until DRAG_ENTERED has produced a channel id.
						if (aCurrentChannelId != -1) {
							final int pos = left.pointToPosition(event.x, event.y);
							if (pos != AdapterView.INVALID_POSITION) {
								final long packedPos = left.getExpandableListPosition(pos);
								final int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
								int childPos = ExpandableListView.getPackedPositionChild(packedPos);
								// A header of an expanded group counts as its first child slot.
								// For example, hovering the header of expanded group 2 gives
								// childPos 0, and the channel is sorted to the top of group 2.
								if (childPos == -1 && left.isGroupExpanded(groupPos)) childPos = 0;

								final long channelFullId = leftAdapter.getCombinedChildId(
										leftAdapter.getGroupId(groupPos),
										aCurrentChannelId);

								// On entering a different group, the channel is first taken out of
								// the previous group, unless that group was only being ignored
								// because it already had the channel from elsewhere. A pending
								// expansion for the old group is cancelled.
								if (aCurrentGroupPos != groupPos) {
									if (aCurrentGroupPos != -1 && !aIgnoreCurrentGroup) {
										update |= leftAdapter.removeItem(leftAdapter.getCombinedChildId(
												leftAdapter.getGroupId(aCurrentGroupPos),
												aCurrentChannelId));
									}

									aHandler.removeMessages(MSG_EXPAND);
									aCurrentGroupPos = groupPos;
									aCurrentChannelPos = -1;

									if (leftAdapter.hasItem(channelFullId)) {
										// The channel already sits in this group. If the drag
										// started here, this is the origin, and the existing entry
										// just becomes the moving item. Otherwise the group is
										// ignored and shown disabled, so no duplicate is added and
										// nothing is removed when leaving.
										if (aOwnerStarted) {
											update |= leftAdapter.setMovingItem(channelFullId);
											aIgnoreCurrentGroup = false;
											aOwnerStarted = false;
											event.newState = ENABLED_STATE_SET;
										}
										else {
											aIgnoreCurrentGroup = true;
											event.newState = DISABLED_STATE_SET;
										}
									}
									else {
										// The channel is new to this group, so it is added and
										// marked moving. It leaves again when the pointer changes
										// group or on ACTION_DRAG_EXITED.
										update |= leftAdapter.addItem(channelFullId);
										update |= leftAdapter.setMovingItem(channelFullId);
										aIgnoreCurrentGroup = false;
										event.newState = ENABLED_STATE_SET;
									}
								}

								// In an accepting group, pointing at a child row moves the channel
								// to that row, and the sort runs only when the row changes.
								// Pointing at a collapsed header starts one 1000 ms expansion
								// timer, and a timer already pending is not restarted.
								if (!aIgnoreCurrentGroup) {
									if (childPos != -1) {
										if (childPos != aCurrentChannelPos) {
											update |= leftAdapter.sortItem(
													channelFullId, ExpandableListView.getPackedPositionForChild(
															aCurrentGroupPos, childPos));
											aCurrentChannelPos = childPos;
										}
									}
									else {
										if (!aHandler.hasMessages(MSG_EXPAND)) {
											aHandler.sendEmptyMessageDelayed(MSG_EXPAND, 1000);
										}
									}
								}
							}
							else {
								// Off any row the drop target is shown disabled and a pending
								// expansion is cancelled, but the current group is kept.
								event.newState = DISABLED_STATE_SET;
								aHandler.removeMessages(MSG_EXPAND);
							}
						}
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						if (aCurrentGroupPos != -1 && aCurrentChannelId != -1) {
							if (!aIgnoreCurrentGroup) {
								update |= leftAdapter.removeItem(leftAdapter.getCombinedChildId(
										leftAdapter.getGroupId(aCurrentGroupPos),
										aCurrentChannelId));
							}
						}
					case DragEvent.ACTION_DRAG_ENDED:
						// ACTION_DRAG_EXITED and ACTION_DRAG_ENDED reset the drag state, only ACTION_DRAG_ENDED submits the changes
						update |= leftAdapter.setMovingItem(-1L);
						aCurrentChannelPos = -1;
						aCurrentChannelId = -1;
						aCurrentGroupPos = -1;
						aCurrentGroupId = -1;
						aIgnoreCurrentGroup = false;
						aOwnerStarted = false;
						aHandler.removeMessages(MSG_EXPAND);
						if (event.action == DragEvent.ACTION_DRAG_ENDED) {
							onChannelsSubmit();
						}
						break;
				}
				// Only one notifyDataSetChanged is issued per event, and only when some adapter
				// call reported a change.
				if (update) {
					leftAdapter.notifyDataSetChanged();
				}
				return true;
			}

			@Override
			public boolean accepts(final DragData data) {
				return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL) || data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
			}
		});

		// The right list only highlights the dragged channel as the moving item; it never changes
		// its data.
		right.setTag(new DragAdapter(right, (ViewGroup) findViewById(R.id.mainframe)) {
			@Override
			public boolean onDragEvent(final DragEvent event) {
				switch (event.action) {
					case DragEvent.ACTION_DRAG_STARTED:
					// DRAG_STARTED and DRAG_ENTERED both mark the channel as moving.
					case DragEvent.ACTION_DRAG_ENTERED:
						// accepts() admits only DRAG_DATA_TYPE_CHANNEL data, so its data is present here.
						rightAdapter.setMovingItem(((Number) event.data.getData(DragDataType.DRAG_DATA_TYPE_CHANNEL)).shortValue());
						break;
					case DragEvent.ACTION_DRAG_EXITED:
					case DragEvent.ACTION_DRAG_ENDED:
						rightAdapter.setMovingItem(-1L);
						break;
				}
				return true;
			}

			@Override
			public boolean accepts(final DragData data) {
				return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
			}
		});

		// The first group starts expanded when there is any group.
		if (!left.getExpandableListAdapter().isEmpty()) {
			left.expandGroup(0);
		}

		// Starts with every main channel listed and the all-channels panel shown.
		onMainChannelsChannelGroupSelected(ChannelGroup.ALL_MAIN);
		onShowMainChannels();

		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.myklack;
	}

	@Override
	protected void onRefresh() {
		// Both adapters reload from the session before the fill/clear button label is chosen.
		super.onRefresh();
		final ExpandableListView left = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels),
				ExpandableListView.class);
		final ListView right = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels),
				ListView.class);
		((SettingsEditChannelGroupAdapter) left.getExpandableListAdapter()).refreshAdapter();
		((SettingsChannelGroupAdapter) right.getAdapter()).refreshAdapter();

		final TextView tv = (TextView) findViewById(R.id.settings_button_fill_clear);
		if (tv != null) {
			// The label depends on the current content: with channels the button offers to clear
			// the settings, and without any it offers to load the preselection. onFillClearClicked
			// uses the same test.
			if (((SettingsEditChannelGroupAdapter) left.getExpandableListAdapter()).hasChannels()) {
				tv.setText("Einstellungen l\u00f6schen");
			}
			else {
				tv.setText("Vorauswahl laden");
			}
		}

		trackCurrentPageView("Einstellungen");
	}

	@Override
	boolean showMoreFrameContent(final View view) {
		final boolean result;
		// When the base class shows the more frame, the all-channels panel is hidden, so the two
		// never show at the same time.
		if (super.showMoreFrameContent(view)) {
			onHideMainChannels();
			result = true;
		}
		else result = false;
		return result;
	}

	@Override
	public void hideMoreFrame(final View view) {
		super.hideMoreFrame(view);
		// Closing the more frame brings the all-channels panel back.
		onShowMainChannels();
	}

	public void onToggleMainChannels(final View view) {
		final View allChannels = findViewById(R.id.settings_frame_all_channels);
		if (allChannels != null) {
			if (allChannels.getVisibility() != View.VISIBLE) {
				onShowMainChannels();
			}
			else onHideMainChannels();
		}
	}

	private void onShowMainChannels() {
		final View view = findViewById(R.id.settings_frame_all_channels);
		if (view != null && view.getVisibility() != View.VISIBLE) {
			// Hides the more frame first, so the panel and the more frame stay exclusive. The left
			// adapter is told whether the panel is visible.
			if (getMoreFrame().getVisibility() == View.VISIBLE) {
				hideMoreFrame(null);
			}
			view.setVisibility(View.VISIBLE);
			((SettingsEditChannelGroupAdapter) ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels),
					ExpandableListView.class).getExpandableListAdapter()).setMainChannelsVisibile(true);
		}
	}

	private void onHideMainChannels() {
		final View view = findViewById(R.id.settings_frame_all_channels);
		if (view != null && view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			((SettingsEditChannelGroupAdapter) ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels),
					ExpandableListView.class).getExpandableListAdapter()).setMainChannelsVisibile(false);
			// Closes the dropdown without animation, because its panel is gone anyway, and moves
			// the navigation selection to the sender view without the extra actions the two false
			// flags turn off.
			onHideMainChannelsDropDown(false);

			setNavigationItemSelected(KlackViewEnum.sender, false, false);
		}
	}

	public void onToggleMainChannelsDropDown(final View view) {
		final View allChannels = findViewById(R.id.settings_frame_all_channels);
		if (allChannels != null) {
			// The dropdown is looked up on the whole activity here, while the show and hide
			// methods look inside the all-channels frame.
			if (findViewById(R.id.dropdown).getVisibility() != View.VISIBLE) {
				onShowMainChannelsDropDown();
			}
			else {
				onHideMainChannelsDropDown(true);
			}
		}
	}

	private void onShowMainChannelsDropDown() {
		final View root = findViewById(R.id.settings_frame_all_channels);
		if (root != null) {
			final View view = root.findViewById(R.id.dropdown);
			if (view != null && view.getVisibility() != View.VISIBLE) {
				// Resets the scroll before showing. If a layout is still pending, the dropdown is
				// measured against the container's inner size with AT_MOST bounds and the
				// container is relaid out before the fade-in starts.
				view.scrollTo(0, 0);
				view.invalidate();
				view.setVisibility(View.VISIBLE);
				if (view.isLayoutRequested()) {
					final ViewGroup container = (ViewGroup) view.getParent();
					view.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth() - container.getPaddingLeft() - container.getPaddingRight(), View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(container.getHeight() - container.getPaddingTop() - container.getPaddingBottom(), View.MeasureSpec.AT_MOST));
					container.requestLayout();
				}
				AlphaAnimationUtils.fadeIn(view, null);
			}
			// The first ImageView in the panel is the arrow: it points right while the dropdown is
			// open and down while it is closed.
			final ImageView iv = ViewUtil.findViewByClass(root, ImageView.class);
			if (iv != null) {
				iv.setImageResource(R.drawable.arrow_right);
			}
		}
	}

	private void onHideMainChannelsDropDown(final boolean animate) {
		final View root = findViewById(R.id.settings_frame_all_channels);
		if (root != null) {
			final View view = root.findViewById(R.id.dropdown);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				// With animation, visibility goes to GONE and the scroll resets only when the
				// fade-out ends. Without it, the view disappears at once.
				if (animate) {
					final AnimationAdapter adapter = new AnimationAdapter() {
						@Override
						public void onAnimationEnd(final Animation animation) {
							view.scrollTo(0, 0);
							view.setVisibility(View.GONE);
						}
					};
					AlphaAnimationUtils.fadeOut(view, adapter);
				}
				else {
					view.setVisibility(View.GONE);
				}
			}
			final ImageView iv = ViewUtil.findViewByClass(root, ImageView.class);
			if (iv != null) {
				iv.setImageResource(R.drawable.arrow_down);
			}
		}
	}

	public void onMainChannelsChannelGroupSelected(final ChannelGroup channelGroup) {
		final ChannelGroupChannelAdapter adapter = getSession().getMainChannelGroupChannelAdapter(channelGroup.getId());
		// Every AdapterView in the all-channels frame is updated. The channel list gets the chosen
		// group's channel adapter and scrolls to the top. Any other adapter view, such as the
		// group selector, selects the group's position in the session's list of all main groups.
		for (final AdapterView adapterView : ViewUtil.findViewsByClass(findViewById(R.id.settings_frame_all_channels), AdapterView.class)) {
			if (adapterView.getAdapter() instanceof SettingsChannelGroupAdapter) {
				((SettingsChannelGroupAdapter) adapterView.getAdapter()).setAdapter(adapter);
				((AbsListView) adapterView).smoothScrollToPosition(0);
			}
			else {
				adapterView.setSelection(ChannelGroup.findItemPosition(channelGroup, getSession().getMainAllChannelGroups()));
			}
		}
		onHideMainChannelsDropDown(true);
		final View view = findViewById(R.id.settings_frame_all_channels);
		if (view != null) {
			final View textControl = view.findViewById(evlator.klack.base.R.id.item_title);
			// A null group name shows as an empty title.
			if (textControl instanceof TextView) {
				((TextView) textControl).setText(Helper.selectNotNull(channelGroup.getName(), ""));
			}
		}
	}

	public void onChannelsSubmit() {
		final Session session = getSession();
		// Runs only when the edit groups have unsaved changes, so submitting after each drag costs
		// nothing if the drop changed nothing.
		if (session.isEditUserChannelGroupsDirty()) {
			if (session.hasSession()) {
				final Intent intent = SaveSettingsProgressActivity.createIntent(this, true, false);
				if (intent != null) {
					clearShortMessage();
					startActivityForResult(intent, REQUEST_CODE_SAVE_CHANNELS);
				}
			}
			else {
				// Without a server session, a successful save result is applied directly,
				// committing the edit groups locally, and the screen is refreshed.
				onActivityResult(REQUEST_CODE_SAVE_CHANNELS, RESULT_OK, null);
				doRefresh();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_SAVE_CHANNELS:
				onHandleSaveChannelsResult(resultCode, data);
				break;
		}
		// The base class still receives every result, including the ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onHandleSaveChannelsResult(final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			final Session session = getSession();
			// After a successful save the edits become the user's groups. If these are now empty,
			// the session's current groups switch to the main groups, otherwise to the user
			// groups. A failure discards the edits.
			session.commitEditUserChannelGroups();
			if (session.isUserChannelGroupsEmpty()) {
				session.switchCurrentToMain();
			}
			else {
				session.switchCurrentToUser();
			}
			setShortMessage(evlator.klack.base.R.string.textShortMessageSaveChangesSuccess);
		}
		else {
			getSession().rollbackEditUserChannelGroups();
			setShortMessage(evlator.klack.base.R.string.textShortMessageSaveChangesFailed);
		}
	}

	@Override
	protected void onPause() {
		// Hides any soft keyboard opened from focusable group items before the activity pauses.
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.mainframe));
		super.onPause();
	}

	private class SettingsEditListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
			boolean result = false;
			if (!parent.isGroupExpanded(groupPosition)) {
				final ExpandableListAdapter adapter = parent.getExpandableListAdapter();
				final int groupCount = adapter.getGroupCount();
				for (int i = 0; i < groupCount; ++i) {
					if (i != groupPosition && parent.isGroupExpanded(i)) {
						parent.collapseGroup(i);
					}
				}
				parent.expandGroup(groupPosition, false);
				parent.smoothScrollToPosition(groupPosition);
				result = true;
			}
			return result;
		}
	}

	public void onFillClearClicked(final View view) {
		final ExpandableListView left = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels),
				ExpandableListView.class);
		if (left != null) {
			final SettingsEditChannelGroupAdapter listAdapter = (SettingsEditChannelGroupAdapter) left.getExpandableListAdapter();

			// With no channels, each edit group copies name, default flag and channel preselection
			// from the main group at the same index. This needs at least as many edit groups as
			// main groups. The result is then submitted.
			if (!listAdapter.hasChannels()) {
				final ChannelGroup[] channelGroups = getSession().getMainChannelGroups();
				final EditChannelGroup[] items = getSession().getEditUserChannelGroups();

				final int count = channelGroups.length;
				for (int i = 0; i < count; ++i) {
					final EditChannelGroup item = items[i];
					final ChannelGroup mainGroup = channelGroups[i];
					item.setName(mainGroup.getName());
					item.setDefault(mainGroup.isDefault());
					item.setChannels(mainGroup.getChannelsPreselection());
				}
				onChannelsSubmit();
			}
			else {
				// With channels present, a yes/no dialog asks first. It is cancelable, and tapping
				// outside closes it without changes.
				final YesNoDialog dialog = new YesNoDialog(this, R.style.Theme_Dialog_LoginQuestion) {

					@Override
					public void onYesPressed() {
						final EditChannelGroup[] items = getSession().getEditUserChannelGroups();
						// Clearing empties every group and resets its name: the first becomes
						// "Meine Sender" and index i becomes "Sendergruppe " plus i + 1, for
						// example index 1 gives "Sendergruppe 2". The change is submitted before
						// the dialog closes.
						EditChannelGroup item = items[0];
						item.clearChannels();
						item.setName("Meine Sender");
						for (int i = 1; i < items.length; ++i) {
							item = items[i];
							item.clearChannels();
							item.setName("Sendergruppe " + (i + 1));
						}
						onChannelsSubmit();
						dismiss();
					}

					@Override
					public void onNoPressed() {
						dismiss();
					}
				};
				dialog.setTitle(null);
				dialog.setMessage("Wirklich alle Einstellungen l\u00f6schen?");
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}

}
