/*
 * Holds a session's client-side model: channels, genres, server ("main") and user channel groups,
 * watch items, the user profile and ad settings. Each array is paired with a DataSetObservable
 * that announces its changes, and per-group observables are created on demand. A mode flag picks
 * main or user groups as "current", and one forwarding observer moves between the two sources so
 * listeners of the current groups register only once. User groups and the profile are changed
 * through edit copies: read the edit arrays, optionally snapshot, then roll back or commit, which
 * pushes changes into the user groups and their observers.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.AbstractImageItem;
import de.evlator.klack.model.AbstractItemUpdate;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.EditChannelGroup;
import de.evlator.klack.model.EditUserProfile;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.UserProfile;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.util.ShortSparseArray;

import java.util.Map;

public abstract class AbstractSession {

    /**
     * Used for every observable in the session, so a blanket unregisterAll from any holder cannot
     * detach the forwarding and cache-clearing observers that the session registers itself.
     */
    private static class StrippedDataSetObservable extends DataSetObservable {

        // registered observers are kept, unregisterAll is ignored
        @Override
        public void unregisterAll () {
            ;
        }

    }

    /**
     * Set to the application context in the constructor.
     */
    Context aContext;

    Channel[] aChannels = Channel.EMPTY;

    public final DataSetObservable aChannelsObservable = new StrippedDataSetObservable();

    Genre[] aGenres = Genre.EMPTY;

    public final DataSetObservable aGenresObservable = new StrippedDataSetObservable();

    ChannelGroup[] aMainChannelGroups = ChannelGroup.EMPTY;

    /**
     * Starts as EMPTY_ALL_MAIN, not EMPTY, and is returned as is; the user counterpart is instead
     * built on demand.
     */
    ChannelGroup[] aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;

    public final DataSetObservable aMainChannelGroupsObservable = new StrippedDataSetObservable();

    /**
     * Per-group observables keyed by group id, filled lazily by getMainChannelGroupObservable and
     * never pruned.
     */
    final ShortSparseArray<DataSetObservable> aMainChannelGroupChannelObservables = new ShortSparseArray<DataSetObservable>();

    ChannelGroup[] aUserChannelGroups = ChannelGroup.EMPTY;

    /**
     * Cache for getUserAllChannelGroups; null means rebuild on the next read, and the
     * constructor's observer resets it on every user groups change.
     */
    ChannelGroup[] aUserAllChannelGroups = null;

    public final DataSetObservable aUserChannelGroupsObservable = new StrippedDataSetObservable();

    final ShortSparseArray<DataSetObservable> aUserChannelGroupChannelObservables = new ShortSparseArray<DataSetObservable>();

    /**
     * Fires when the edit copies change as a whole; it is package-private, unlike the main and
     * user list observables.
     */
    final DataSetObservable aEditUserChannelGroupsObservable = new StrippedDataSetObservable();

    final ShortSparseArray<DataSetObservable> aEditUserChannelGroupChannelObservables = new ShortSparseArray<DataSetObservable>();

    /**
     * Edit copies aligned index by index with aUserChannelGroups; null means no edit is in
     * progress.
     */
    EditChannelGroup[] aEditUserChannelGroups = null;

    /**
     * Checkpoint taken by snapshotEditUserChannelGroups; while it is null, rollback discards the
     * edits instead of restoring them.
     */
    EditChannelGroup[] aEditUserChannelGroupsSnapshot = null;

    final DataSetObservable aEditUserProfileObservable = new StrippedDataSetObservable();

    /**
     * Lazily created edit copy of the user profile; commit keeps it.
     */
    EditUserProfile aEditUserProfile = null;

    /**
     * False at start, matching the constructor, which registers the forwarder on the main
     * observable.
     */
    private boolean aCurrentIsUserChannelGroups;

    public final DataSetObservable aCurrentChannelGroupsModeObservable = new StrippedDataSetObservable();

    public final DataSetObservable aCurrentChannelGroupsObservable = new StrippedDataSetObservable();

    /**
     * Registered on exactly one source at a time, main or user groups, and relays both events to
     * aCurrentChannelGroupsObservable so its listeners survive mode switches.
     */
    private final DataSetObserver aCurrentChannelGroupsObserver = new DataSetObserver () {

        @Override
        public void onChanged () {
            aCurrentChannelGroupsObservable.notifyChanged();
        }

        @Override
        public void onInvalidated () {
            aCurrentChannelGroupsObservable.notifyInvalidated();
        }

    };

    WatchItemNG[] aUserWatchItemsNG = WatchItemNG.EMPTY;

    public final DataSetObservable aUserWatchItemsObservable = new StrippedDataSetObservable();

    Map<String, String> aInterstitialAdExtras;

    String aInterstitialAdUnitId;

    UserProfile aUserProfile;

    String aChannelBasePath;

    String aGenreBasePath;

    /**
     * Fetched lazily and cached by getSessionHandler.
     */
    private SessionHandler aSessionHandler;

    /**
     * Starts at 20 and is read through getChannelsPerRequest.
     */
    int aChannelsPerRequest = 20;

    AbstractSession (final Context pContext)
    {
        // Keeps the application context, so the session holds no shorter-lived context that was
        // passed in.
        aContext = pContext.getApplicationContext();

        // The two shared ALL groups are bound to this session; each new session rebinds them.
        ChannelGroup.ALL_MAIN.setSession(this);
        ChannelGroup.ALL_USER.setSession(this);

        WatchItemManager.loadWatchItems(this);

        // 'mainChannelGroups' startup default observer
        aMainChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
        // Drops the cached user all-groups list whenever the user groups change, so
        // getUserAllChannelGroups rebuilds it from fresh data.
        aUserChannelGroupsObservable.registerObserver(new DataSetObserver () {
            @Override
            public void onChanged ()
            {
                aUserAllChannelGroups = null;
            }
        });
    }

    public final Context getContext ()
    {
        return aContext;
    }

    public final Channel[] getChannels ()
    {
        return aChannels;
    }

    public final Channel getChannelById (final short pChannelId)
    {
        return Channel.findItem(pChannelId, aChannels);
    }

    public final Genre[] getGenres ()
    {
        return aGenres;
    }

    public final Genre getGenre (final short pGenreId)
    {
        return Genre.findItem(pGenreId, aGenres);
    }

    public final boolean isCurrentMainChannelGroups ()
    {
        return !aCurrentIsUserChannelGroups;
    }

    public final boolean isCurrentUserChannelGroups ()
    {
        return aCurrentIsUserChannelGroups;
    }

    /**
     * Moves the forwarder from the user observable to the main one and fires the mode and groups
     * observables. Returns true only if the mode actually changed, and false when main was already
     * current.
     */
    public final boolean switchCurrentToMain ()
    {
        boolean pResult = false;

        if (aCurrentIsUserChannelGroups) {
            aUserChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
            aMainChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);

            aCurrentIsUserChannelGroups = false;
            aCurrentChannelGroupsModeObservable.notifyChanged();
            aCurrentChannelGroupsObservable.notifyChanged();

            pResult = true;
        } else {
            ;
        }

        return pResult;
    }

    /**
     * Mirror of switchCurrentToMain: true when it switched, false when user mode was already
     * current.
     */
    public final boolean switchCurrentToUser ()
    {
        boolean pResult = true;

        if (!aCurrentIsUserChannelGroups) {
            aMainChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
            aUserChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);

            aCurrentIsUserChannelGroups = true;
            aCurrentChannelGroupsModeObservable.notifyChanged();
            aCurrentChannelGroupsObservable.notifyChanged();
        } else {
            pResult = false;
        }

        return pResult;
    }

    public final ChannelGroup[] getCurrentChannelGroups ()
    {
        return aCurrentIsUserChannelGroups ? aUserChannelGroups : aMainChannelGroups;
    }

    /**
     * In user mode this may rebuild the cached list, see getUserAllChannelGroups.
     */
    public final ChannelGroup[] getCurrentAllChannelGroups ()
    {
        return aCurrentIsUserChannelGroups ? getUserAllChannelGroups() : aMainAllChannelGroups;
    }

    public final ChannelGroup getCurrentChannelGroup (final short pChannelGroupId)
    {
        // Id 0 stands for the ALL group of the current mode. Other ids are searched in the current
        // all-groups list, so in user mode a group without channels is not found here.
        return pChannelGroupId == 0 ? (aCurrentIsUserChannelGroups ? ChannelGroup.ALL_USER : ChannelGroup.ALL_MAIN)
                : ChannelGroup.findItem(pChannelGroupId, getCurrentAllChannelGroups());
    }

    final DataSetObservable getCurrentChannelGroupObservable (final short pChannelGroupId)
    {
        // May create the per-group observable as a side effect.
        return aCurrentIsUserChannelGroups ? getUserChannelGroupObservable(pChannelGroupId) : getMainChannelGroupObservable(pChannelGroupId);
    }

    /**
     * First entry of the current all-groups list, or null when it is empty. In user mode with two
     * or more non-empty groups, that entry is ALL_USER.
     */
    public final ChannelGroup getCurrentDefaultChannelGroup ()
    {
        final ChannelGroup[] channelGroups = getCurrentAllChannelGroups();
        return channelGroups.length > 0 ? channelGroups[0] : null;
    }

    // ===========================================================================
    // main channel groups (channel groups from server)
    // ===========================================================================

    public final ChannelGroup[] getMainChannelGroups ()
    {
        return aMainChannelGroups;
    }

    public final ChannelGroup[] getMainAllChannelGroups ()
    {
        return aMainAllChannelGroups;
    }

    public final ChannelGroup getMainChannelGroup (final short pChannelGroupId)
    {
        // Non-zero ids are searched in aMainChannelGroups, not in the all-groups list used by
        // getCurrentChannelGroup.
        return pChannelGroupId == 0 ? ChannelGroup.ALL_MAIN : ChannelGroup.findItem(pChannelGroupId, aMainChannelGroups);
    }

    public final DataSetObservable getMainChannelGroupObservable (final short pChannelGroupId)
    {
        // Creates and caches an observable only when the id resolves to a group; unknown ids give
        // null and add nothing. Id 0 always resolves to ALL_MAIN.
        DataSetObservable pObservable = aMainChannelGroupChannelObservables.get(pChannelGroupId);
        if (pObservable == null && getMainChannelGroup(pChannelGroupId) != null) {
            aMainChannelGroupChannelObservables.put(pChannelGroupId, pObservable = new StrippedDataSetObservable());
        } else {
            ;
        }

        return pObservable;
    }

    // ===========================================================================
    // user channel groups (edit user channel groups, user profil)
    // ===========================================================================

    public boolean isUserChannelGroupsEmpty ()
    {
        // True when there are no groups or every group has zero channels; the loop stops at the
        // first group that has a channel.
        boolean pResult = true;

        for (int i = 0; i < aUserChannelGroups.length; i ++) {
            if (aUserChannelGroups[i].getChannels().length > 0) {
                pResult = false;
                break;
            }
        }

        return pResult;
    }

    public ChannelGroup[] getUserChannelGroups ()
    {
        return aUserChannelGroups;
    }

    /**
     * Built once and cached until the user groups observable fires. Empty groups are skipped, and
     * an ALL_USER head is added only when two or more groups have channels. Example: A with 3
     * channels, B with 0 and C with 2 give [ALL_USER, A, C]; only A non-empty gives [A]; no
     * non-empty group, or an ALL_USER without channels, gives EMPTY.
     */
    public ChannelGroup[] getUserAllChannelGroups ()
    {
        if (aUserAllChannelGroups == null) {
            if (ChannelGroup.ALL_USER.getChannels().length > 0) {
                // First pass counts non-empty groups and keeps the index of the last one for the
                // single-group case.
                int pLength = 0;
                int pIndex = -1;
                for (int i = 0; i < aUserChannelGroups.length; i ++) {
                    if (aUserChannelGroups[i].getChannels().length > 0) {
                        pLength ++;
                        pIndex = i;
                    } else {
                        ;
                    }
                }
                if (pLength == 1) {
                    aUserAllChannelGroups = new ChannelGroup[] { aUserChannelGroups[pIndex] };
                } else if (pLength > 0) {
                    aUserAllChannelGroups = new ChannelGroup[pLength + 1];
                    aUserAllChannelGroups[0] = ChannelGroup.ALL_USER;
                    // Second pass copies the non-empty groups in order; the j bound keeps writes
                    // inside the sized array.
                    for (int i = 0, j = 1; i < aUserChannelGroups.length && j < aUserAllChannelGroups.length; i ++) {
                        if (aUserChannelGroups[i].getChannels().length > 0) {
                            aUserAllChannelGroups[j ++] = aUserChannelGroups[i];
                        } else {
                            ;
                        }
                    }
                } else {
                    aUserAllChannelGroups = ChannelGroup.EMPTY;
                }
            } else {
                aUserAllChannelGroups = ChannelGroup.EMPTY;
            }
        } else {
            ;
        }

        return aUserAllChannelGroups;
    }

    public final ChannelGroup getUserChannelGroup (final short pChannelGroupId)
    {
        // Non-zero ids go through the all-groups list, so a group without channels yields null
        // here.
        return pChannelGroupId == 0 ? ChannelGroup.ALL_USER : ChannelGroup.findItem(pChannelGroupId, getUserAllChannelGroups());
    }

    public final DataSetObservable getUserChannelGroupObservable (final short pChannelGroupId)
    {
        // Same lazy creation as the main variant, but resolved against the user list, so empty
        // user groups get no observable.
        DataSetObservable pObservable = aUserChannelGroupChannelObservables.get(pChannelGroupId);
        if (pObservable == null && getUserChannelGroup(pChannelGroupId) != null) {
            aUserChannelGroupChannelObservables.put(pChannelGroupId, pObservable = new StrippedDataSetObservable());
        } else {
            ;
        }

        return pObservable;
    }

    // ===========================================================================
    // edit user channel groups, user profil
    // ===========================================================================

    public final EditUserProfile getEditUserProfile ()
    {
        // Made on first use from the current user profile, which must be non-null then; later
        // calls return the same copy.
        if (aEditUserProfile == null) {
            aEditUserProfile = getUserProfile().edit();
        } else {
            ;
        }

        return aEditUserProfile;
    }

    public final boolean isEditUserProfileDirty ()
    {
        return aEditUserProfile != null && aEditUserProfile.isDirty();
    }

    /**
     * Returns true whenever an edit copy exists, dirty or not. The copy stays, and no observable
     * fires here.
     */
    public final boolean commitEditUserProfile ()
    {
        boolean pResult = false;

        if (aEditUserProfile != null) {
            aEditUserProfile.commit();

            pResult = true;
        } else {
            ;
        }

        return pResult;
    }

    public final EditChannelGroup[] getEditUserChannelGroups ()
    {
        // One copy per user group at the same index; rollback and commit rely on this alignment to
        // match copies with snapshot entries and group ids.
        if (aEditUserChannelGroups == null) {
            aEditUserChannelGroups = new EditChannelGroup[aUserChannelGroups.length];
            for (int i = 0; i < aEditUserChannelGroups.length; i ++) {
                aEditUserChannelGroups[i] = aUserChannelGroups[i].edit();
            }
        } else {
            ;
        }

        return aEditUserChannelGroups;
    }

    public final EditChannelGroup getEditUserChannelGroup (final short pChannelGroupId)
    {
        // Creates the edit copies first if no edit is in progress.
        return EditChannelGroup.findItem(pChannelGroupId, getEditUserChannelGroups());
    }

    public final DataSetObservable getEditUserChannelGroupObservable (final short pChannelGroupId)
    {
        // Resolving the id may start an edit; ids without an edit group give null and cache
        // nothing.
        DataSetObservable pObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroupId);
        if (pObservable == null && getEditUserChannelGroup(pChannelGroupId) != null) {
            aEditUserChannelGroupChannelObservables.put(pChannelGroupId, pObservable = new StrippedDataSetObservable());
        } else {
            ;
        }

        return pObservable;
    }

    public final boolean isEditUserChannelGroupsDirty ()
    {
        // Without an edit in progress nothing is dirty; otherwise true as soon as one copy reports
        // dirty.
        if (aEditUserChannelGroups != null) {
            for (int i = 0; i < aEditUserChannelGroups.length; i ++) {
                if (aEditUserChannelGroups[i].isDirty()) {
                    return true;
                } else {
                    ;
                }
            }
        } else {
            ;
        }

        return false;
    }

    /**
     * Adds the channel to the target edit group and, because a channel belongs to one group,
     * removes it from the first other group holding it. Only observables that already exist are
     * notified. Returns false, notifying nothing, when the id is unknown or addChannel refuses the
     * channel.
     */
    public final boolean addEditUserChannelGroupsChannel (final short pChannelGroupId, final short pChannelId)
    {
        boolean pResult = false;

        EditChannelGroup pChannelGroupHit = getEditUserChannelGroup(pChannelGroupId);
        if (pChannelGroupHit != null && pChannelGroupHit.addChannel(pChannelId)) {
            final EditChannelGroup[] pChannelGroups = getEditUserChannelGroups();

            // a channel belongs to one group only, drop it from the previous one
            CHANNEL_GROUP_LOOP: for (EditChannelGroup pChannelGroup : pChannelGroups) {
                if (pChannelGroup != pChannelGroupHit && pChannelGroup.removeChannel(pChannelId)) {
                    final DataSetObservable pObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroup.getId());
                    if (pObservable != null) {
                        pObservable.notifyChanged();
                    } else {
                        ;
                    }

                    // Stops after the first removal, which relies on the one-group rule already
                    // holding before the call.
                    break;
                } else {
                    continue CHANNEL_GROUP_LOOP;
                }
            }

            final DataSetObservable pObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroupId);
            if (pObservable != null) {
                pObservable.notifyChanged();
            } else {
                ;
            }

            // The list observable fires once, after the per-group ones.
            aEditUserChannelGroupsObservable.notifyChanged();

            pResult = true;
        } else {
            ;
        }

        return pResult;
    }

    /**
     * Removes the channel from the first edit group holding it and notifies that group's
     * observable and the list observable. Returns false when no group held it, and starts an edit
     * if none was in progress.
     */
    public final boolean removeEditUserChannelGroupsChannel (final short pChannelId)
    {
        boolean pResult = false;

        final EditChannelGroup[] pChannelGroups = getEditUserChannelGroups();

        CHANNEL_GROUP_LOOP: for (EditChannelGroup pChannelGroup : pChannelGroups) {
            if (pChannelGroup.removeChannel(pChannelId)) {
                final DataSetObservable pObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroup.getId());
                if (pObservable != null) {
                    pObservable.notifyChanged();
                } else {
                    ;
                }

                aEditUserChannelGroupsObservable.notifyChanged();

                pResult = true;

                break;
            } else {
                continue CHANNEL_GROUP_LOOP;
            }
        }

        return pResult;
    }

    public final void snapshotEditUserChannelGroups ()
    {
        // Clones the edit copies, starting an edit if needed; rollbackEditUserChannelGroups
        // returns to this state.
        aEditUserChannelGroupsSnapshot = EditChannelGroup.clone(getEditUserChannelGroups());
    }

    /**
     * With a snapshot, each edit copy is restored from the snapshot entry at the same index and
     * the edit stays open. Without one, the copies are dropped, so the next read rebuilds them
     * from the user groups.
     */
    public final void rollbackEditUserChannelGroups ()
    {
        if (aEditUserChannelGroupsSnapshot != null) {
            final AbstractItemUpdate[] pUpdates = new AbstractItemUpdate[aEditUserChannelGroups.length];
            boolean pNotify = false;
            // Expects the snapshot to have as many entries as the edit copies, which holds when
            // both come from the same edit.
            for (int i = 0; i < aEditUserChannelGroupsSnapshot.length; i ++) {
                pUpdates[i] = aEditUserChannelGroups[i].update(aEditUserChannelGroupsSnapshot[i]);
            }
            for (int i = 0; i < pUpdates.length; i ++) {
                final AbstractItemUpdate pUpdate = pUpdates[i];
                // Only copies whose update reports UPDATE are announced; the list observable then
                // fires once if any did.
                if (pUpdate == AbstractItemUpdate.UPDATE) {
                    pNotify = true;

                    final DataSetObservable pObservable = aEditUserChannelGroupChannelObservables.get(aEditUserChannelGroups[i].getId());
                    if (pObservable != null) {
                        pObservable.notifyChanged();
                    } else {
                        ;
                    }
                } else {
                    ;
                }
            }
            // The snapshot is consumed, so a second rollback discards the edit.
            aEditUserChannelGroupsSnapshot = null;

            if (pNotify) {
                aEditUserChannelGroupsObservable.notifyChanged();
            } else {
                ;
            }
        } else if (aEditUserChannelGroups != null) {
            // The copies are dropped and listeners told, without checking whether anything was
            // dirty.
            aEditUserChannelGroups = null;
            aEditUserChannelGroupsObservable.notifyChanged();
        } else {
            ;
        }
    }

    /**
     * Commits each edit copy into its user group, then saves local data through the session
     * handler when there is one. It then notifies the user group observables, not the edit ones,
     * for groups that changed, and ends the edit by clearing the copies and the snapshot. Returns
     * true only if some group reported UPDATE.
     */
    public final boolean commitEditUserChannelGroups ()
    {
        boolean pResult = false;

        if (aEditUserChannelGroups != null) {
            final AbstractItemUpdate[] pUpdates = new AbstractItemUpdate[aEditUserChannelGroups.length];
            for (int i = 0; i < aEditUserChannelGroups.length; i ++) {
                pUpdates[i] = aEditUserChannelGroups[i].commit();
            }

            final SessionHandler pSessionHandler = getSessionHandler();
            if (pSessionHandler != null) {
                pSessionHandler.saveLocalData();
            } else {
                ;
            }

            for (int i = 0; i < pUpdates.length; i ++) {
                final AbstractItemUpdate pUpdate = pUpdates[i];
                if (pUpdate == AbstractItemUpdate.UPDATE) {
                    pResult = true;

                    // Ids are read from the edit copies before those are cleared below.
                    final DataSetObservable pObservable = aUserChannelGroupChannelObservables.get(aEditUserChannelGroups[i].getId());
                    if (pObservable != null) {
                        pObservable.notifyChanged();
                    } else {
                        ;
                    }
                } else {
                    ;
                }
            }
            aEditUserChannelGroups = null;
            aEditUserChannelGroupsSnapshot = null;

            if (pResult) {
                // Firing this also clears the cached all-groups list through the constructor's
                // observer, and in user mode it reaches current listeners through the forwarder.
                aUserChannelGroupsObservable.notifyChanged();
            } else {
                ;
            }
        } else {
            ;
        }

        return pResult;
    }

    public WatchItemNG[] getUserWatchItems ()
    {
        return aUserWatchItemsNG;
    }

    public WatchItemNG getUserWatchItemById (final long pWatchItemId)
    {
        return WatchItemNG.findItem(pWatchItemId, aUserWatchItemsNG);
    }

    public String getInterstitialAdUnitId ()
    {
        return aInterstitialAdUnitId;
    }

    public Map<String, String> getInterstitialAdExtras ()
    {
        return aInterstitialAdExtras;
    }

    public UserProfile getUserProfile ()
    {
        return aUserProfile;
    }

    public boolean hasSession ()
    {
        final SessionHandler pSessionHandler = getSessionHandler();
        // Having no handler counts as having no session.
        return pSessionHandler != null ? pSessionHandler.hasSession() : false;
    }

    public CharSequence getUsername ()
    {
        final SessionHandler pSessionHandler = getSessionHandler();
        return pSessionHandler != null ? pSessionHandler.getUsername() : null;
    }

    public CharSequence getPassword ()
    {
        final SessionHandler pSessionHandler = getSessionHandler();
        return pSessionHandler != null ? pSessionHandler.getPassword() : null;
    }

    private SessionHandler getSessionHandler ()
    {
        // Fetched from the application on demand; a null result is not cached, so later calls try
        // again.
        if (aSessionHandler == null) {
            aSessionHandler = AbstractApplication.getSessionHandler(aContext);
        } else {
            ;
        }

        return aSessionHandler;
    }

    /**
     * Maps an image URL back to its item. It strips the channel base path and compares the rest
     * with each channel's image file name, and tries the genre base path only if no channel
     * matched. Example: base path "img/ch/" and URL "img/ch/one.png" leave "one.png". Returns null
     * when no prefix or name matches; pImageUrl must be non-null.
     */
    public AbstractImageItem<?> findImageItemByUrl (final String pImageUrl)
    {
        AbstractImageItem<?> pItem = null;

        String pUrlName;
        if (aChannelBasePath != null && pImageUrl.startsWith(aChannelBasePath)) {
            pUrlName = pImageUrl.substring(aChannelBasePath.length());
            for (int i = 0; i < aChannels.length; i ++) {
                final String pItemName = aChannels[i].getImageFileName();
                if (pItemName != null && pItemName.contentEquals(pUrlName)) {
                    pItem = aChannels[i];
                    break;
                }
            }
        } else {
            ;
        }

        if (pItem == null && aGenreBasePath != null && pImageUrl.startsWith(aGenreBasePath)) {
            pUrlName = pImageUrl.substring(aGenreBasePath.length());
            for (int i = 0; i < aGenres.length; i ++) {
                final String pItemName = aGenres[i].getImageFileName();
                if (pItemName != null && pItemName.contentEquals(pUrlName)) {
                    pItem = aGenres[i];
                    break;
                }
            }
        } else {
            ;
        }

        return pItem;
    }
    public final int getChannelsPerRequest()
    {
        return aChannelsPerRequest;
    }
}
