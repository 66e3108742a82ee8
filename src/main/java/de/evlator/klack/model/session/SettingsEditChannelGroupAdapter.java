/*
 * Backs an expandable settings list in which each group is an editable channel group held by the
 * session and each child is one of its channels, or a single "click to add" placeholder row when
 * the group is empty. Rows carry their item or packed list position as view tags, and the
 * listeners walk up from the touched view to find the row and act on the session. Group titles can
 * be renamed in place, and channels can be deleted, added, reordered and dragged through the
 * ModifyAdapter methods. Those methods exchange a combined long id: bit 63 marks a channel entry,
 * bits 32–62 hold the group id and the low 32 bits hold the channel id.
 */
package de.evlator.klack.model.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.evlator.klack.app.SettingsActivity;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.DragDataType;
import de.evlator.klack.model.EditChannelGroup;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import evlator.klack.base.R;

public class SettingsEditChannelGroupAdapter extends BaseExpandableListAdapter implements ModifyAdapter<Object> {

	/**
	 * Source of all group and channel data; every count and lookup reads the current edit groups
	 * from it, so the adapter keeps no copy.
	 */
	private AbstractSession aSession;
	/**
	 * Combined id of the channel currently being dragged, or -1 when no drag is in progress;
	 * getChildView dims rows according to it.
	 */
	private long            aMovingId = -1;
	/**
	 * When true the "add main channels" toggle button is hidden in expanded group rows.
	 */
	private boolean         aMainChannelsVisible;


	public SettingsEditChannelGroupAdapter( AbstractSession session ) {
		aSession = session;

		refreshAdapter();
	}

	public void refreshAdapter() {
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return aSession.getEditUserChannelGroups().length;
	}

	@Override
	public long getGroupId( int groupPosition ) {
		return aSession.getEditUserChannelGroups()[ groupPosition ].getId();
	}

	@Override
	public EditChannelGroup getGroup( int groupPosition ) {
		return aSession.getEditUserChannelGroups()[ groupPosition ];
	}

	@Override
	public int getChildrenCount( int groupPosition ) {
		// An empty group still reports one child, the placeholder row, so expanding it shows
		// something to tap.
		return Math.max( getGroup( groupPosition ).getChannels().length, 1/*textview_channels_clickadd*/ );
	}

	@Override
	public long getChildId( int groupPosition, int childPosition ) {
		// The placeholder row has no channel behind it and gets id -1; otherwise the id is the
		// channel id at that position in the group.
		return getChildType( groupPosition, childPosition ) == 1/*textview_channels_clickadd*/ ? -1 : getGroup(
				groupPosition ).getChannels()[ childPosition ];
	}

	@Override
	public Channel getChild( int groupPosition, int childPosition ) {
		// Channel ids are shorts, so the long child id is narrowed; for the placeholder this
		// passes -1 to the session lookup.
		return aSession.getChannelById( ( short )getChildId( groupPosition, childPosition ) );
	}

	@Override
	public int getChildType( int groupPosition, int childPosition ) {
		// Type 1 is the placeholder and only occurs when the group has no channels, so every child
		// of a non-empty group is type 0.
		return getGroup( groupPosition ).getChannels().length == 0 ? 1/*textview_channels_clickadd*/ : 0;
	}

	@Override
	public int getChildTypeCount() {
		return 2/*textview_channels_clickadd,channel*/;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from group ids and channel ids rather than positions, so they survive
		// reordering.
		return true;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition ) {
		return false;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {
		EditChannelGroup item = getGroup( groupPosition );
		View view = convertView;

		View    viewButton1, viewButton2, viewButton3;
		EditText viewTitleEdit;
		if ( view == null ) {
			// Listeners are attached only when a row is inflated; recycled rows keep the ones they
			// already have.
			view = View.inflate( parent.getContext(), evlator.klack.tablet.R.layout.settings_editchannelgroup, null );

			viewButton1 = view.findViewById( R.id.item_button_1 );
			if ( viewButton1 != null ) viewButton1.setOnClickListener( aOnClickToggleChannelAddListener );
			viewButton2 = view.findViewById( R.id.item_button_2 );
			if ( viewButton2 != null ) viewButton2.setOnClickListener( aOnEditClickListener );
			viewButton3 = view.findViewById( R.id.item_button_3 );
			if ( viewButton3 != null ) viewButton3.setOnClickListener( aOnSaveClickListener );
			viewTitleEdit = ( EditText )view.findViewById( R.id.item_title_edit );
			if ( viewTitleEdit != null ) {
				viewTitleEdit.setOnEditorActionListener( aOnEditorActionListener );
				viewTitleEdit.setImeOptions( EditorInfo.IME_ACTION_DONE );
			}
		} else {
			viewButton1 = view.findViewById( R.id.item_button_1 );
			viewButton2 = view.findViewById( R.id.item_button_2 );
			viewButton3 = view.findViewById( R.id.item_button_3 );
			viewTitleEdit = ( EditText )view.findViewById( R.id.item_title_edit );
		}

		// Resets the title editor unless the group is expanded and the recycled row still shows
		// this same group, so a rename in progress survives rebinding while a row reused for
		// another group drops it. The check runs before view.setTag(item) at the end updates the
		// tag.
		if ( viewTitleEdit != null && ( !isExpanded || view.getTag() != item ) ) {
			viewTitleEdit.setText( Helper.selectNotNull( item.getName(), "" ) );
			viewTitleEdit.setTag( item );
			viewTitleEdit.setVisibility( View.GONE );
		}

		TextView viewTitle = ( TextView )view.findViewById( R.id.item_title );
		if ( viewTitle != null ) {
			viewTitle.setText( Helper.selectNotNull( item.getName(), "" ) );
			// The plain title is shown unless this row is expanded and currently in edit mode.
			if ( !isExpanded || viewTitleEdit == null || viewTitleEdit.getVisibility() != View.VISIBLE ) viewTitle.setVisibility( View.VISIBLE );
		}

		// Button 1 toggles the main channel list and is offered only while the group is open and
		// that list is hidden.
		if ( viewButton1 != null ) viewButton1.setVisibility( isExpanded && !aMainChannelsVisible ? View.VISIBLE : View.GONE );
		// Button 2 starts editing and appears only when expanded, an editor exists, and it is not
		// already visible; button 3 saves and appears exactly while the editor is visible.
		if ( viewButton2 != null ) viewButton2.setVisibility( isExpanded && ( viewTitleEdit == null || viewTitleEdit.getVisibility() != View.VISIBLE ) && viewTitleEdit != null ? View.VISIBLE : View.GONE );
		if ( viewButton3 != null ) viewButton3.setVisibility( isExpanded && viewTitleEdit != null && viewTitleEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE );

		View viewIndicator = view.findViewById( R.id.item_indicator );
		if ( viewIndicator != null ) viewIndicator.setSelected( isExpanded );

		// The group row's tag is what the edit and save listeners search for when walking up from
		// a clicked child view.
		view.setTag( item );

		return( view );
	}

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent ) {
		View view = convertView;

		if ( getChildType( groupPosition, childPosition ) == 1/*textview_channels_clickadd*/ ) {
			// The layout resource id is stored as the view id so a recycled view can be recognised
			// as the placeholder layout rather than a channel row.
			if ( view == null || view.getId() != evlator.klack.tablet.R.layout.settings_editchannel_empty ) {
				view = View.inflate( parent.getContext(), evlator.klack.tablet.R.layout.settings_editchannel_empty, null );
				view.setId( evlator.klack.tablet.R.layout.settings_editchannel_empty );

				TextView viewTitle = ViewUtil.findViewByClass( view, TextView.class );
				if ( viewTitle != null ) {
					CharSequence text = viewTitle.getText();
					SpannableStringBuilder sb = ( text instanceof SpannableStringBuilder ) ? ( SpannableStringBuilder )text : new SpannableStringBuilder( text );
					// The first '+' in the placeholder text is replaced by the add icon through an
					// image span; text without '+' is left unchanged.
					int start = Helper.indexOf( sb, '+' );

					if ( start >= 0 ) {
						ImageSpan is = new ImageSpan( parent.getContext(), evlator.klack.tablet.R.drawable.settings_child_add );
						sb.setSpan( is, start, start + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );

						viewTitle.setText( sb );
					}
				}
			}
		} else {
			Channel item = getChild( groupPosition, childPosition );

			View viewDelete, viewDrag;
			// Reuses the convert view only if it was built from the channel row layout, otherwise
			// inflates a new one, since both child types share one recycling path.
			if ( view != null && view.getId() == evlator.klack.tablet.R.layout.settings_editchannel ) {
				viewDelete = view.findViewById( R.id.item_delete );
				viewDrag = view.findViewById( R.id.item_dragsource );
			} else {
				view = View.inflate( parent.getContext(), evlator.klack.tablet.R.layout.settings_editchannel, null );
				view.setId( evlator.klack.tablet.R.layout.settings_editchannel );

				viewDrag = view.findViewById( R.id.item_dragsource );
				viewDelete = view.findViewById( R.id.item_delete );
				if ( viewDrag != null ) viewDrag.setOnTouchListener( aOnTouchDragListener );
				if ( viewDelete != null ) viewDelete.setOnClickListener( aOnClickDeleteListener );
			}

			// During a drag, the dragged row is shown at half opacity with its buttons hidden, and
			// every other row keeps its buttons visible but faded to 0.2.
			if ( aMovingId != -1 ) {
				// Unpacks the moving id: low 32 bits are compared with the channel id and bits
				// 32–62 with the group id; e.g. 0x8000000300000007 matches channel 7 in group 3.
				if ( item.getId() == ( aMovingId & 0xFFFFFFFFl ) && getGroupId( groupPosition ) == ( ( aMovingId >> 32 ) & 0x7FFFFFFFl ) ) {
					view.setAlpha( 0.5f );
					if ( viewDelete != null ) viewDelete.setVisibility( View.INVISIBLE );
					if ( viewDrag != null ) viewDrag.setVisibility( View.INVISIBLE );
				} else {
					view.setAlpha( 1.f );
					if ( viewDelete != null ) {
						viewDelete.setVisibility( View.VISIBLE );
						viewDelete.setAlpha( 0.2f );
					}
					if ( viewDrag != null ) {
						viewDrag.setVisibility( View.VISIBLE );
						viewDrag.setAlpha( 0.2f );
					}
				}
			} else {
				view.setAlpha( 1.f );
				if ( viewDelete != null ) {
					viewDelete.setVisibility( View.VISIBLE );
					viewDelete.setAlpha( 1.f );
				}
				if ( viewDrag != null ) {
					viewDrag.setVisibility( View.VISIBLE );
					viewDrag.setAlpha( 1.f );
				}
			}

			TextView viewTitle = ( TextView )view.findViewById( R.id.item_title );
			viewTitle.setText( Helper.selectNotNull( item.getName(), "" ) );

			ScaleFitImageView viewImage = ( ScaleFitImageView )view.findViewById( R.id.item_image );
			if ( viewImage != null ) {
				// The item may hand back the current drawable, in which case it is not reassigned.
				Drawable currDrawable = viewImage.getDrawable(), newDrawable = item.getDrawable( parent.getContext(), currDrawable );
				if ( currDrawable != newDrawable ) viewImage.setImageDrawable( newDrawable );
			}

			// Both buttons are tagged with the ExpandableListView packed position so their
			// listeners can recover group and child indexes without holding references to data.
			if ( viewDrag != null ) viewDrag.setTag( Long.valueOf( ExpandableListView.getPackedPositionForChild( groupPosition, childPosition ) ) );
			if ( viewDelete != null ) viewDelete.setTag( Long.valueOf( ExpandableListView.getPackedPositionForChild( groupPosition, childPosition ) ) );

			view.setTag( item );
		}
		return( view );
	}

	private View.OnClickListener    aOnClickToggleChannelAddListener = new View.OnClickListener() { @Override public void onClick( View v ) {
		( ( SettingsActivity )v.getContext() ).onToggleMainChannels( v );
	}};

	private View.OnClickListener    aOnClickDeleteListener = new View.OnClickListener() { @Override public void onClick( View v ) {
		// The tag is the packed list position set in getChildView, turned back into the channel id
		// before removal; the activity is then told the channel groups were submitted.
		long packedId = ( Long )v.getTag();
		int groupPos = ExpandableListView.getPackedPositionGroup( packedId );
		int childPos = ExpandableListView.getPackedPositionChild( packedId );
		aSession.removeEditUserChannelGroupsChannel( ( short )getChildId( groupPos, childPos ) );
		( ( SettingsActivity )v.getContext() ).onChannelsSubmit();
	}};

	private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() { @Override public boolean onTouch( View v, MotionEvent event ) {
		// Only the initial press starts a drag; later events of the gesture are ignored here.
		if ( ( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN ) {

			// find view
			ViewGroup viewParent = ( ViewGroup )v.getParent();
			// Climbs to the first ancestor that carries a tag; its parent's tag is expected to
			// hold the DragAdapter that runs the drag.
			while ( viewParent != null && viewParent.getTag() == null ) {
				viewParent = ( ViewGroup )viewParent.getParent();
			}
			if ( viewParent != null ) {
				Object adapterContainer = ( ( ViewGroup )viewParent.getParent() ).getTag();
				if ( adapterContainer instanceof DragAdapter ) {
					DragAdapter adapter = ( DragAdapter )adapterContainer;
					// The first child of the tagged ancestor supplies the drag image and its
					// delete button is hidden for the drag.
					View view = viewParent.getChildAt( 0 );

					View viewDelete = view.findViewById( R.id.item_delete );
					if ( viewDelete != null ) viewDelete.setVisibility( View.INVISIBLE );

					long pos = ( Long )v.getTag();
					int groupPos = ExpandableListView.getPackedPositionGroup( pos );
					int childPos = ExpandableListView.getPackedPositionChild( pos );
					long groupId = getGroupId( groupPos );
					long childId = getChildId( groupPos, childPos );

					// The drag carries the combined group and channel id; the offsets place the
					// image so its right edge lines up with the drag handle and its vertical
					// centre with the touch.
					adapter.startDrag( new DragData( getCombinedChildId( groupId, childId ) ), v, event, DragDrawableBuilder.build( view ), -view.getWidth() + v.getWidth(), -view.getHeight() / 2 );
				}
			}
		}

		// Returns false so the touch is not consumed and other handling of the event still takes
		// place.
		return( false );
	}};

	private View.OnClickListener aOnEditClickListener = new View.OnClickListener() { @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB) public void onClick( View v ) {
		// Starts from the parent, skipping the clicked button itself, then climbs to the first
		// tagged ancestor, which is the group row.
		View view = ( View )v.getParent();
		while ( view != null && view.getTag() == null ) {
			view = ( View )view.getParent();
		}
		if ( view != null ) {
			View viewEdit, viewTitle;
			View viewButton;

			viewButton = view.findViewById( R.id.item_button_2 );
			if ( viewButton != null ) viewButton.setVisibility( View.GONE );
			viewButton = view.findViewById( R.id.item_button_3 );
			if ( viewButton != null ) viewButton.setVisibility( View.VISIBLE );

			viewTitle = view.findViewById( R.id.item_title );
			viewTitle.setVisibility( View.GONE );
			viewEdit = view.findViewById( R.id.item_title_edit );
			viewEdit.setVisibility( View.VISIBLE );
			// Focus, keyboard and cursor at the end let the user continue typing at once.
			viewEdit.requestFocus();
			SoftInputUtil.showSoftKeyboard( viewEdit );
			( ( EditText )viewEdit ).setSelection( ( ( EditText )viewEdit ).getText().length() );
		}
	}};

	private TextView.OnEditorActionListener aOnEditorActionListener = new TextView.OnEditorActionListener() { @Override public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
		boolean handled = false;
		if ( actionId == EditorInfo.IME_ACTION_DONE) {
			// The Done key reuses the save path; the save listener starts from the editor's
			// parent, so the editor's own tag does not stop the search before the group row is
			// reached.
			aOnSaveClickListener.onClick( v );
			handled = true;
		}
		return( handled );
	}};

	private View.OnClickListener aOnSaveClickListener = new View.OnClickListener() { @Override public void onClick( View v ) {
		View view = ( View )v.getParent();
		while ( view != null && view.getTag() == null ) {
			view = ( View )view.getParent();
		}
		if ( view != null ) {
			// The group row's tag, set in getGroupView, is the group whose name is being edited.
			EditChannelGroup item = ( EditChannelGroup )view.getTag();
			View viewEdit, viewTitle;
			View viewButton;

			viewButton = view.findViewById( R.id.item_button_2 );
			if ( viewButton != null ) viewButton.setVisibility( View.VISIBLE );
			viewButton = view.findViewById( R.id.item_button_3 );
			if ( viewButton != null ) viewButton.setVisibility( View.GONE );

			viewEdit = view.findViewById( R.id.item_title_edit );
			// The new name is stored on the group before the activity is told to submit, so the
			// submit sees it.
			item.setName( ( ( TextView )viewEdit ).getText().toString() );
			SoftInputUtil.hideSoftKeyboard( viewEdit );
			viewEdit.setVisibility( View.GONE );
			viewTitle = view.findViewById( R.id.item_title );
			viewTitle.setVisibility( View.VISIBLE );

			( ( SettingsActivity )viewTitle.getContext() ).onChannelsSubmit();
		}
	}};

	/**
	 * Drag payload wrapping a combined id; it always answers to the channel type and also to the
	 * group-channel type when the channel flag bit is set.
	 */
	private static class DragData implements de.evlator.ui.dnd.DragData, DragDataType {
		private long aData;


		public DragData( long data ) {
			aData = data;
		}

		@Override
		public boolean hasType( int type ) {
			return( type == DRAG_DATA_TYPE_CHANNEL ||
				type == DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL && ( aData & 0x8000000000000000l ) != 0 );
		}

		@Override
		public Object getData( int type ) {
			// For the channel type only the low 32 bits are returned, or -1 when the flag bit is
			// clear; the group-channel type gets the whole combined id.
			return( type == DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL ? Long.valueOf( aData ) : type == DRAG_DATA_TYPE_CHANNEL ? ( ( aData & 0x8000000000000000l ) != 0l ? Long.valueOf( aData & 0xFFFFFFFFl ) : Long.valueOf( -1l ) ) : null );
		}
	}

	@Override
	public boolean addItem( long id ) {
		boolean result;
		// Decodes a combined id: with the flag bit set the channel id is the low 32 bits,
		// otherwise -1; the group id is bits 32–62, both narrowed to short.
		short channelId = ( short )( ( id & 0x8000000000000000l ) != 0 ? id & 0xFFFFFFFFl : -1 );
		short groupId = ( short )( ( id >> 32 ) & 0x7FFFFFFFl );

		result = EditChannelGroup.findItem( groupId, aSession.getEditUserChannelGroups() ).addChannel( channelId );

		return( result );
	}

	@Override
	public boolean addItem( Object item ) {
		return( false );
	}

	@Override
	public long getMovingItemId() {
		return( aMovingId );
	}

	@Override
	public boolean hasItem( long id ) {
		boolean result;
		// Only ids with the channel flag are looked up in their group; group-only ids report
		// false.
		if ( ( id & 0x8000000000000000l ) != 0 ) {
			long channelId = id & 0xFFFFFFFFl;
			long groupId = ( id >> 32 ) & 0x7FFFFFFFl;
			result = ( channelId != -1 && groupId != -1 ) ?
					ChannelGroup.findItem( ( short )groupId, aSession.getEditUserChannelGroups() ).hasChannel( ( short )channelId ) : false;
		} else {
			result = false;
		}

		return( result );
	}

	@Override
	public boolean isModifiable() {
		return( true );
	}

	@Override
	public boolean removeItem( long id ) {
		boolean result;
		short channelId = ( short )( ( id & 0x8000000000000000l ) != 0 ? id & 0xFFFFFFFFl : -1 );
		short groupId = ( short )( ( id >> 32 ) & 0x7FFFFFFFl );

		// Same decoding as addItem, applied to removal from the matching group.
		result = EditChannelGroup.findItem( groupId, aSession.getEditUserChannelGroups() ).removeChannel( channelId );

		return( result );
	}

	@Override
	public boolean removeItem( Object item ) {
		return( false );
	}

	@Override
	public boolean setMovingItem( long id ) {
		// Reports whether the moving id actually changed, so repeated calls with the same id
		// return false.
		boolean result = aMovingId != id;
		if ( result ) {
			aMovingId = id;
		}
		return( result );
	}

	@Override
	public boolean sortItem( long src, long dst ) {
		boolean result = false;

		// src is a combined id but dst is a packed list position, so the target group and index
		// come from the list coordinates.
		long channelId = ( src & 0x8000000000000000l ) != 0 ? src & 0xFFFFFFFFl : -1;
		int childPos = ExpandableListView.getPackedPositionChild( dst );
		int groupPos = ExpandableListView.getPackedPositionGroup( dst );
		if ( childPos != -1 && groupPos != -1 && channelId != -1 ) {
			result = getGroup( groupPos ).sortChannel( ( short )channelId, childPos );
		}

		return( result );
	}

	@Override
	public boolean sortItem( Object src, long dst ) {
		return( false );
	}

	@Override
	public long getCombinedGroupId( long groupId ) {
		// Group-only ids keep bit 63 clear, which is how every decoder tells them from channel
		// entries.
		return( ( groupId & 0x7FFFFFFFl ) << 32 );
	}

	@Override
	public long getCombinedChildId( long groupId, long childId ) {
		// E.g. group 3 and channel 7 give 0x8000000300000007; group ids are cut to 31 bits and
		// channel ids to 32.
		return( 0x8000000000000000l | ( ( groupId & 0x7FFFFFFFl ) << 32 ) | ( childId & 0xFFFFFFFFl ) );
	}

	public void setMainChannelsVisibile( boolean visible ) {
		if ( visible != aMainChannelsVisible ) {
			aMainChannelsVisible = visible;
			// Notifies only on a real change, which re-runs getGroupView to show or hide the
			// toggle button.
			notifyDataSetChanged();
		}
	}

	public boolean hasChannel( Channel channel ) {
		boolean result = false;
		short channelId = channel.getId();
		EditChannelGroup[] groups = aSession.getEditUserChannelGroups();
		// Returns true as soon as any group contains the channel.
		for ( EditChannelGroup group : groups ) {
			if ( group.hasChannel( channelId ) ) {
				result = true;
				break;
			}
		}

		return( result );
	}

	public boolean hasChannels() {
		boolean result = false;
		EditChannelGroup[] groups = aSession.getEditUserChannelGroups();
		for ( EditChannelGroup group : groups ) {
			if ( group.getChannels().length > 0 ) {
				result = true;
				break;
			}
		}

		return( result );
	}

	public short[] getAllChannels() {
		EditChannelGroup[] groups = aSession.getEditUserChannelGroups();
		int len, i;
		// The first pass sums the sizes so the result can be allocated once; the second copies
		// channels in group order, keeping a channel once per group that holds it.
		for ( len = 0, i = 0; i < groups.length; i++ ) {
			len += groups[ i ].getChannels().length;
		}
		short[] result;
		if ( len > 0 ) {
			result = new short[ len ];
			for ( len = 0, i = 0; i < groups.length; i++ ) {
				final short[] channels = groups[ i ].getChannels();
				System.arraycopy( channels, 0, result, len, channels.length );
				len += channels.length;
			}
		} else {
			// With no channels at all a shared empty array is returned instead of a new one.
			result = Helper.EMPTY_SHORT_ARRAY;
		}
		return( result );
	}

	/**
	 * Image span that draws its icon at 70% of the drawable's intrinsic size.
	 */
	private static class ImageSpan extends android.text.style.ImageSpan {
		private Drawable aDrawable;


		public ImageSpan(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		public Drawable getDrawable() {
			final Drawable drawable = super.getDrawable();
			// Bounds are set only when the parent returns a different drawable instance than last
			// time, so a cached drawable is not resized again; e.g. a 40×30 icon becomes 28×21.
			if ( drawable != aDrawable ) {
				if ( drawable != null ) drawable.setBounds( 0, 0, Math.round( drawable.getIntrinsicWidth() * 0.7f ), Math.round( drawable.getIntrinsicHeight() * 0.7f ) );
				aDrawable = drawable;
			}
			return( drawable );
		}
	}
}
