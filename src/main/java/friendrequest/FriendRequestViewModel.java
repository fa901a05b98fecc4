/*
 * Holds the state behind a friend-request screen: a pager over the current friend invites starting
 * at a given contact, paged data built on it, swipe-tooltip settings, and actions for accepting or
 * inviting a contact. Paging runs from pagingData through a fresh FriendRequestPagingSource for
 * each load cycle, which calls loadPage, which reads pages from InvitationPager. Tooltip
 * visibility is kept in a boolean preference that hints reads and disableSwipeTooltips turns off.
 */
package friendrequest;

import app.cardstack.SwipeHint;
import app.cardstack.TooltipsConfiguration;

import app.auth.ConnectionManager;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.ServerRequests;

import app.contacts.ContactItem;
import app.contacts.ContactManager;

import app.db.AppPrefs;
import app.db.Jid;
import app.db.ThreadUtils;

import app.image.ImageCacheManager;

import app.resources.StringResources;

import friends.invitations.pager.InvitationPager;


import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingSource;

import androidx.paging.rxjava3.PagingRx;

import text.Strings;

import java.util.List;

public final class FriendRequestViewModel extends ViewModel {
    public final InvitationPager friendRequestPager;
    public final Observable pagingData;
    /**
     * Single.create runs emitHints once for each subscriber, so the preference is read at
     * subscribe time and a new subscription after disableSwipeTooltips sees false.
     */
    public final Single hints = Single.create(emitter -> emitHints(emitter));
    public final String title;
    /**
     * Only read and written through isSwipeHintVisible and setSwipeHintVisible.
     */
    public boolean swipeHintVisible;

    public FriendRequestViewModel(Jid beginWith) {
        Intrinsics.checkNotNullParameter(beginWith, "beginWith");
        CommandRegistry requestHandler = CommandQueue.getInstance().defaultHandler;
        Intrinsics.checkNotNullExpressionValue(requestHandler, "defaultRequestHandler");
        // The invite list is fetched once, at construction, and handed to the pager.
        List<ContactItem> allFriendInvites = ContactManager.getInstance().getAllFriendInvites();
        Intrinsics.checkNotNullExpressionValue(allFriendInvites, "getAllFriendInvites(...)");
        this.friendRequestPager = new InvitationPager(requestHandler, allFriendInvites, 3, beginWith);
        // Pages of 5, prefetching when within 3 items of an edge, no placeholders, an initial load
        // of 5 and no cap on kept items. loadSingle uses only the key, so InvitationPager decides
        // what each page contains.
        PagingConfig config = new PagingConfig(5, 3, false, 5, Integer.MAX_VALUE);
        // The factory builds a new source each time because a paging source cannot be reused once
        // it has been invalidated.
        this.pagingData = PagingRx.getObservable(new Pager(config, () -> createPagingSource(this)));
        this.title = Strings.getString(StringResources.title_activity_friend_request_profiles);
    }

    public static final PagingSource createPagingSource(FriendRequestViewModel friendRequestViewModel) {
        return new FriendRequestPagingSource(friendRequestViewModel);
    }

    public static final void emitHints(SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Defaults to true when unset; both hints share the same flag, so they are shown or hidden
        // together.
        boolean booleanPref = AppPrefs.getBooleanPref("show_friend_request_swiping_tooltips", true);
        emitter.onSuccess(new TooltipsConfiguration(new SwipeHint(StringResources.friend_request_swiping_left_hint_title, StringResources.friend_request_swiping_left_hint_body, booleanPref), new SwipeHint(StringResources.friend_request_swiping_right_hint_title, StringResources.friend_request_swiping_right_hint_body, booleanPref)));
    }

    public final boolean isSwipeHintVisible() {
        return this.swipeHintVisible;
    }

    public final Observable getPagingData() {
        return this.pagingData;
    }

    public final Single getHints() {
        return this.hints;
    }

    public final Single loadPage(int page) {
        // Page numbers come from FriendRequestPagingSource, starting at 0.
        return this.friendRequestPager.getPage(page);
    }

    public final void acceptFriendRequest(Jid jid) {
        Intrinsics.checkNotNullParameter(jid, "jid");
        // Schedules an album refresh for the contact, then removes it through ContactManager's
        // deferred removal.
        ImageCacheManager.scheduleAlbumRefreshOf(ImageCacheManager.getInstance(), jid);
        ContactManager.getInstance().removeContactDeferred(jid);
    }

    public final void inviteFriend(Jid jid, String displayName) {
        Intrinsics.checkNotNullParameter(jid, "jid");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        // The add runs off the main thread.
        ThreadUtils.runOffMainThread(() -> addFriend(jid));
    }

    public static final void addFriend(Jid jid) {
        // Does nothing at all when not logged in; nothing is removed and no request is sent.
        if (ConnectionManager.getInstance().isNotLoggedIn()) {
            return;
        }
        ContactManager.getInstance().removeContactLocal(jid, true);
        ServerRequests.sendRoomAdd(jid, ContactManager.defaultGroupName, null, null);
    }

    public final void disableSwipeTooltips() {
        // Affects only later subscriptions to hints; a configuration already emitted keeps its
        // value.
        AppPrefs.setBooleanPref("show_friend_request_swiping_tooltips", false);
    }

    public final void setSwipeHintVisible(boolean visible) {
        this.swipeHintVisible = visible;
    }
}
