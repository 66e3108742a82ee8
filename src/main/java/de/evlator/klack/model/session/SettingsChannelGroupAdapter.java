/*
 * Lists the channels of the current source channel group that the target expandable list does not
 * yet hold, so each can be added by button or dragged into it. The target list's adapter and its
 * expand and collapse events all end in notifyDataSetChanged, which clears the two cached channel
 * arrays; they are rebuilt lazily on the next read. A single placeholder row appears when nothing
 * is left to offer. Rows carry their Channel as tag, which the add button uses, while the drag
 * handle carries its position, which the touch listener turns into a channel id for DragData.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.evlator.klack.app.SettingsActivity;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.DragDataType;
import de.evlator.klack.model.EditChannelGroup;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.util.Helper;

import evlator.klack.base.R;

public class SettingsChannelGroupAdapter extends BaseAdapter implements ModifyAdapter<Object>, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
	
	private ExpandableListView aTarget;
	private EditChannelGroup aTargetGroup;
	private ChannelGroupChannelAdapter aSourceAdapter;
	/**
	 * Channel id of the row being dragged, or -1 for none; that row is drawn faded and its
	 * controls hidden.
	 */
	private long aMovingId = -1;
	/**
	 * Lazy caches; null means stale, and notifyDataSetChanged resets both.
	 */
	private short[] aTargetChannels, aSourceChannels;
	
	public SettingsChannelGroupAdapter(ExpandableListView target) {
		aTarget = target;
		aTarget.setOnGroupExpandListener(this);
		aTarget.setOnGroupCollapseListener(this);
		// The target must already have an adapter when this is built, since its changes are
		// forwarded here so the caches are rebuilt.
		aTarget.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Gives an empty array when the target adapter is not a SettingsEditChannelGroupAdapter, so
	 * then no source channel is filtered out.
	 */
	private short[] getAllTargetChannels() {
		if (aTargetChannels == null) {
			ExpandableListAdapter adapter = aTarget.getExpandableListAdapter();
			if (adapter instanceof SettingsEditChannelGroupAdapter) {
				aTargetChannels = ((SettingsEditChannelGroupAdapter)adapter).getAllChannels();
			}else {
				aTargetChannels = Helper.EMPTY_SHORT_ARRAY;
			}
		}
		return aTargetChannels;
	}
	
	private short[] getSourceChannels() {
		
		if (aSourceChannels == null) {
			// A missing or empty source adapter gives an empty list, which leads getView to draw
			// the placeholder row.
			if (aSourceAdapter == null || aSourceAdapter.isEmpty()) {
				aSourceChannels = Helper.EMPTY_SHORT_ARRAY;
			}else {
				short[] target = getAllTargetChannels();
				short[] source = aSourceAdapter.getChannelGroup().getChannels();
				// The removal below shifts elements in place, so it works on a clone and the
				// group's own array stays untouched.
				source = source.clone();
				int count = source.length;
				for (int i = 0; i < count; i++) {
					short channel = source[i];
					for (int j = 0; j < target.length; j++) {
						if (target[j] == channel) {
							// Example: source {3,5,7} and target {5}: at i=1 the 7 is shifted
							// left, count drops to 2 and i is decremented so the shifted entry is
							// checked next; the first two entries {3,7} are kept.
							System.arraycopy(source, i + 1, source, i, count - i - 1);
							i--;
							count--;
							break;
						}
					}
				}
				aSourceChannels = Helper.resize(source, count);
			}
		}
		
		return aSourceChannels;
	}
	
	@Override
	public int getCount() {
		// Never below 1, so the placeholder row has a slot when there are no source channels.
		return Math.max(getSourceChannels().length, 1);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Depends only on the source list being empty, not on the position: type 1 is the
		// placeholder, type 0 a channel row.
		return getSourceChannels().length == 0 ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public Channel getItem(int position) {
		// Only reached for type 0 rows, which exist only when aSourceAdapter is set and not empty.
		return aSourceAdapter.getItemById(getSourceChannels()[position]);
	}
	
	@Override
	public long getItemId(int position) {
		// The placeholder gets -1, the same value aMovingId uses for no drag.
		return getItemViewType(position) == 1 ? -1 : getSourceChannels()[position];
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			// The layout resource id is stored as the view id to tell recycled rows of the two
			// kinds apart.
			if (convertView == null || convertView.getId() != evlator.klack.tablet.R.layout.settings_channel_empty) {
				convertView = View.inflate(parent.getContext(), evlator.klack.tablet.R.layout.settings_channel_empty, null);
				convertView.setId(evlator.klack.tablet.R.layout.settings_channel_empty);
			}
		}else {
			Channel item = getItem(position);
			View drag, add;
			if (convertView != null && convertView.getId() == evlator.klack.tablet.R.layout.settings_channel) {
				add = convertView.findViewById(R.id.item_add);
				drag = convertView.findViewById(R.id.item_dragsource);
			}else {
				convertView = View.inflate(parent.getContext(), evlator.klack.tablet.R.layout.settings_channel, null);
				convertView.setId(evlator.klack.tablet.R.layout.settings_channel);
				drag = convertView.findViewById(R.id.item_dragsource);
				add = convertView.findViewById(R.id.item_add);
				// Listeners are attached only when a row is inflated; recycled rows keep them.
				if (drag != null) {
					drag.setOnTouchListener(aOnTouchDragListener);
				}
				if (add != null) {
					add.setOnClickListener(aOnClickAddListener);
				}
			}
			
			if (aMovingId != -1 && aMovingId == item.getId()) {
				convertView.setAlpha(0.2F);
			} else {
				convertView.setAlpha(1F);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.item_title);
			tv.setText(Helper.selectNotNull(item.getName(), ""));
			
			ScaleFitImageView iv = (ScaleFitImageView)convertView.findViewById(R.id.item_image);
			Drawable d = iv.getDrawable();
			// The current drawable is passed in, and the image is replaced only when a different
			// object comes back.
			Drawable newD = item.getDrawable(parent.getContext(), d);
			if (d != newD) {
				iv.setImageDrawable(newD);
			}
			if (drag != null) {
				// The drag listener reads this position to find the channel id.
				drag.setTag(position);
			}
			
			ExpandableListAdapter adapter = aTarget.getExpandableListAdapter();
			if (adapter instanceof SettingsEditChannelGroupAdapter) {
				// Adding and dragging are hidden for the row being moved, for a channel the target
				// already has, or when the target adapter is not a
				// SettingsEditChannelGroupAdapter.
				if (aMovingId == item.getId() || ((SettingsEditChannelGroupAdapter)adapter).hasChannel(item)) {
					if (drag != null) {
						drag.setVisibility(View.INVISIBLE);
					}
					if (add != null) {
						add.setVisibility(View.INVISIBLE);
					}
				}else {
					if (drag != null) {
						drag.setVisibility(View.VISIBLE);
					}
					if (add != null) {
						add.setVisibility(View.VISIBLE);
					}
				}
			}else {
				if (drag != null) {
					drag.setVisibility(View.INVISIBLE);
				}
				if (add != null) {
					add.setVisibility(View.INVISIBLE);
				}
			}
			
			// The add listener walks up the parents to this tag to find the channel.
			convertView.setTag(item);
		}
		
		return convertView;
	}
	
	@Override
	public boolean addItem(long item) {
		// Adding, removing and sorting are not supported here; each of those methods returns
		// false.
		return false;
	}
	
	@Override
	public boolean addItem(Object item) {
		return false;
	}
	
	@Override
	public long getMovingItemId() {
		return aMovingId;
	}
	
	@Override
	public boolean hasItem(long item) {
		return aSourceAdapter.hasItem((short)item);
	}
	
	@Override
	public boolean isModifiable() {
		return true;
	}
	
	@Override
	public boolean removeItem(long item) {
		return false;
	}
	
	@Override
	public boolean removeItem(Object item) {
		return false;
	}
	
	@Override
	public boolean setMovingItem(long item) {
		// Redraws and returns true only when the id actually changes.
		if (aMovingId != item) {
			aMovingId = item;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean sortItem(long id, long position) {
		return false;
	}
	
	@Override
	public boolean sortItem(Object item, long position) {
		return false;
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		aTargetGroup = (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(groupPosition);
		notifyDataSetChanged();
	}
	
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Cleared only when the collapsed group is the one recorded, so collapsing another group
		// leaves it set.
		if (aTargetGroup == (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(groupPosition)) {
			aTargetGroup = null;
			notifyDataSetChanged();
		}
	}
	
	public void refreshAdapter() {
		aTargetGroup = null;
		// Records the first expanded group, or null if none is open.
		int count = aTarget.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < count; i++) {
			if (aTarget.isGroupExpanded(i)) {
				aTargetGroup = (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public void setAdapter(ChannelGroupChannelAdapter adapter) {
		if (aSourceAdapter != adapter) {
			aSourceAdapter = adapter;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Cleared before notifying, so views drawn in response read fresh channel lists.
		aTargetChannels = null;
		aSourceChannels = null;
		super.notifyDataSetChanged();
	}

	/**
	 * Fügt neuen Kanal zur aktuell geöffneten Gruppe hinzu
	 */
	private View.OnClickListener aOnClickAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Climbs from the button to the nearest ancestor with a tag, the row holding its
			// Channel.
			while (view != null && view.getTag() == null) {
				view = (View)view.getParent();
			}
			Channel channel;
			if (view != null && (channel = (Channel)view.getTag()) != null) {
				BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)aTarget.getExpandableListAdapter();
				int count = adapter.getGroupCount();
				// Only the first expanded group gets the channel; the id combines that group's id
				// with the channel id.
				for (int i = 0; i < count; i++) {
					if (aTarget.isGroupExpanded(i)) {
						if (((ModifyAdapter<Object>)adapter).addItem(adapter.getCombinedChildId(adapter.getGroupId(i), channel.getId()))) {
							// On success it scrolls to the group's last child, refreshes the
							// target and requires the context to be a SettingsActivity.
							aTarget.smoothScrollToPosition(aTarget.getFlatListPosition(ExpandableListView.getPackedPositionForChild(i, adapter.getChildrenCount(i) - 1)));
							adapter.notifyDataSetChanged();
							((SettingsActivity)view.getContext()).onChannelsSubmit();
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Startet Drag mit Drag&Drop auf Item
	 */
	private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, android.view.MotionEvent event) {
			// Acts only on ACTION_DOWN and returns false so the touch still reaches other
			// handlers.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				Object tag = v.getTag();
				int position = (Integer)tag;
				View item = (View)v.getParent();
				while (item != null && item.getTag() == null) {
					item = (View)item.getParent();
				}
				if (item != null) {
					// The DragAdapter that runs the drag is expected as the tag of the row's
					// parent view.
					Object parentTag = ((View)item.getParent()).getTag();
					View canvas = ((ViewGroup)item).getChildAt(0);
					if (parentTag instanceof DragAdapter) {
						View btnAdd = canvas.findViewById(R.id.item_add);
						if (btnAdd != null) {
							btnAdd.setVisibility(View.INVISIBLE);
						}
						// Offsets place the drag image beside the handle: a 300 px wide row with a
						// 40 px handle gives -260 across and minus half the row height vertically.
						DragData dragdata = new DragData((short)getItemId(position));
						((DragAdapter)parentTag).startDrag(dragdata, v, event, DragDrawableBuilder.build(canvas), -canvas.getWidth() + v.getWidth(), -canvas.getHeight() / 2);
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Carries one channel id and answers only to the channel drag type, giving the id as a Short.
	 */
	private static class DragData implements de.evlator.ui.dnd.DragData, DragDataType {
		private short aData;
		
		public DragData(short data) {
			aData = data;
		}
		
		@Override
		public boolean hasType(int type) {
			return type == DRAG_DATA_TYPE_CHANNEL;
		}
		
		@Override
		public Object getData(int type) {
			return type == DRAG_DATA_TYPE_CHANNEL ? Short.valueOf(aData) : null;
		}
	}
	
}
