/*
 * Holds the state of one profile album viewer and publishes it as RxJava streams: the page list,
 * the selected index, a caption with the position, and one-off messages. Album changes arrive
 * through the listener, which subclasses register with ImageCacheManager; it drops events for any
 * album id other than the one last set, rebuilds the page list and republishes the index.
 * updateCurrentIndex records the page the user moved to, and onCleared unregisters the listener
 * and completes the streams. Subclasses supply the owner, the start image and the album kind.
 */
package app.profile.album2;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;
import app.db.ViewUtils;
import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;
import app.resources.StringResources;
import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;


import kotlin.collections.CollectionsKt;

import text.Strings;

public abstract class AlbumViewModel extends ViewModel {
    public final io.reactivex.rxjava3.subjects.Subject currentIndexSubject;
    public final Observable currentIndexObservable;
    /**
     * -1 means updateCurrentIndex has not been called yet; buildAndPublishItems then picks the
     * start page instead.
     */
    public int currentIndex;

    public final io.reactivex.rxjava3.subjects.Subject itemsSubject;
    public final Observable itemsObservable;

    public final io.reactivex.rxjava3.subjects.Subject captionSubject;
    public final Observable captionObservable;

    public final io.reactivex.rxjava3.subjects.Subject messageSubject;
    public final Observable messageObservable;

    public final ProfileAlbumListener listener;

    public abstract DisplayNick getDisplayNickname();

    public abstract int getStartIndex();

    public abstract boolean isOwnedByCurrentUser();

    public abstract Jid getOwnerJid();

    public abstract RoomUserKey getRoomOwner();

    public abstract String getOwnerProfileImageId();

    public abstract boolean isInvitationAlbum();

    public abstract boolean isRoomMemberAlbum();

    public AlbumViewModel() {
        // A BehaviorSubject replays the latest index to each new subscriber, so a view that
        // subscribes later still gets the current page; hide exposes it without onNext.
        currentIndexSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(currentIndexSubject, "create(...)");
        currentIndexObservable = currentIndexSubject.hide();
        Intrinsics.checkNotNullExpressionValue(currentIndexObservable, "hide(...)");
        currentIndex = -1;

        itemsSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(itemsSubject, "create(...)");
        itemsObservable = itemsSubject.hide();
        Intrinsics.checkNotNullExpressionValue(itemsObservable, "hide(...)");

        // A PublishSubject delivers each message only to current subscribers, so a message is not
        // delivered again to a later one.
        messageSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(messageSubject, "create(...)");
        messageObservable = messageSubject.hide();
        Intrinsics.checkNotNullExpressionValue(messageObservable, "hide(...)");

        captionSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(captionSubject, "create(...)");
        captionObservable = captionSubject.hide();
        Intrinsics.checkNotNullExpressionValue(captionObservable, "hide(...)");

        listener = new ProfileAlbumListener() {
            // Starts at -1; callbacks whose album id differs from the one last stored here return
            // without effect. volatile makes a value set on one thread visible to callbacks that
            // run on another.
            private volatile int localAlbumId = -1;

            @Override
            public void setLocalAlbumId(int localAlbumId) {
                this.localAlbumId = localAlbumId;
            }

            @Override
            public void showProfileAlbum(int localAlbumId, int removedImageIndex,
                    List<ProfileAlbumImageState> albumImages) {
                Intrinsics.checkNotNullParameter(albumImages, "albumImages");
                if (this.localAlbumId != localAlbumId) {
                    return;
                }

                // Friend albums key the main picture by ImageCacheManager's owner key for the
                // owner jid and fail with IllegalArgumentException if that jid is null; room
                // member albums use the profile image id.
                String ownerKey = !isRoomMemberAlbum() ?
                        ImageCacheManager.getInstance().getOwnerKey(requireOwnerJid()) : getOwnerProfileImageId();

                buildAndPublishItems(ownerKey, albumImages);
            }

            @Override
            public void hideProfileAlbum(int localAlbumId) {
                if (this.localAlbumId != localAlbumId) {
                    return;
                }

                String ownerKey = !isRoomMemberAlbum() ?
                        ImageCacheManager.getInstance().getOwnerKey(requireOwnerJid()) : getOwnerProfileImageId();
                // Hiding publishes a list that holds at most the main profile picture and no album
                // pages.
                buildAndPublishItems(ownerKey, CollectionsKt.emptyList());
            }

            @Override
            public void onImageSavedToPublicStorage(int localAlbumId, int imageIndex,
                    boolean success) {
                if (this.localAlbumId != localAlbumId) {
                    return;
                }

                // Locking on the subject orders this emission against onComplete in onCleared, and
                // the hasComplete check keeps it from emitting after completion.
                synchronized (messageSubject) {
                    if (!messageSubject.hasComplete()) {
                        messageSubject.onNext(success ? Strings.getString(StringResources.image_viewer_save) :
                                Strings.getString(StringResources.image_viewer_unable_to_save_image));
                    }
                }
            }

            @Override
            public void onImageDeletionFailed(int localAlbumId, int imageIndex) {
                if (this.localAlbumId != localAlbumId) {
                    return;
                }

                synchronized (messageSubject) {
                    if (!messageSubject.hasComplete()) {
                        messageSubject.onNext(Strings.getString(StringResources.profile_album_image_delete_failed));
                    }
                }
            }
        };
    }

    @Override
    public void onCleared() {
        // Unregistering first stops further callbacks before the streams complete.
        ImageCacheManager.getInstance().removeAlbumListener(listener);

        synchronized (captionSubject) {
            captionSubject.onComplete();
        }
        synchronized (itemsSubject) {
            itemsSubject.onComplete();
        }
        synchronized (messageSubject) {
            messageSubject.onComplete();
        }
    }

    public final Observable getCurrentIndexObservable() {
        return currentIndexObservable;
    }

    public final Observable getItemsObservable() {
        return itemsObservable;
    }

    public final Observable getCaptionObservable() {
        return captionObservable;
    }

    public final Observable getMessageObservable() {
        return messageObservable;
    }

    public final void updateCurrentIndex(int index, int currentCount) {
        // Positions are shown one-based: index 0 of 5 passes "1" and "5" to the caption format.
        String currentIndexCaption = Strings.format(StringResources.profile_album_current_index,
                String.valueOf(index + 1), String.valueOf(currentCount));

        synchronized (captionSubject) {
            // The caption is pushed only while the items stream is still open.
            if (!itemsSubject.hasComplete()) {
                captionSubject.onNext(currentIndexCaption);
            }
        }

        // Stored before publishing, so a later rebuild keeps this page.
        currentIndex = index;

        synchronized (currentIndexSubject) {
            currentIndexSubject.onNext(index);
        }
    }

    public final ProfileAlbumListener getListener() {
        return listener;
    }

    /**
     * Each require method throws IllegalArgumentException when its getter returns null;
     * FriendAlbumViewModel always returns null for the display nickname and the room owner.
     */
    public final DisplayNick requireDisplayNickname() {
        DisplayNick displayNickname = getDisplayNickname();
        if (displayNickname != null) {
            return displayNickname;
        } else {
            throw new IllegalArgumentException("Required value was null.");
        }
    }

    public final Jid requireOwnerJid() {
        Jid ownerJid = getOwnerJid();
        if (ownerJid != null) {
            return ownerJid;
        } else {
            throw new IllegalArgumentException("Required value was null.");
        }
    }

    public final RoomUserKey requireRoomOwner() {
        RoomUserKey roomOwner = getRoomOwner();
        if (roomOwner != null) {
            return roomOwner;
        } else {
            throw new IllegalArgumentException("Required value was null.");
        }
    }

    public final void buildAndPublishItems(String ownerProfileImageId,
            List<ProfileAlbumImageState> albumImages) {
        // index is the next page position; it becomes 1 when the main picture takes position 0.
        int index = 0;
        List<ImageItem> imageItems = new ArrayList<>();

        // The main profile picture, if any, is shown first; an empty id or "0" is none, as in room
        // messages.
        if (ViewUtils.hasText(ownerProfileImageId) && !"0".equals(ownerProfileImageId)) {
            imageItems.add(new MainProfilePictureImageItem(0,
                    ImageCacheManager.getInstance().isProfileImageLoading(ownerProfileImageId, isOwnedByCurrentUser()),
                    ownerProfileImageId));
            index++;
        }

        int startPosition = -1;

        // Only selected images become pages. Example: main id present, images with imageIndex 0
        // (selected), 1 (not selected) and 2 (selected), start index 2: the pages are main at 0,
        // image 0 at 1 and image 2 at 2, and startPosition becomes 2.
        for (ProfileAlbumImageState image : albumImages) {
            if (!image.isSelected) {
                continue;
            }
            // If several selected images share the start index, the position of the last one wins.
            if (image.imageIndex == getStartIndex()) {
                startPosition = index;
            }
            imageItems.add(new AlbumImageItem(index, image));
            index++;
        }

        // Skipped once onCleared has completed the subject.
        synchronized (itemsSubject) {
            if (!itemsSubject.hasComplete()) {
                itemsSubject.onNext(imageItems);
            }
        }

        // Keep the page already shown; otherwise open at the requested start image.
        synchronized (currentIndexSubject) {
            if (currentIndex != -1) {
                currentIndexSubject.onNext(currentIndex);
            } else {
                // Start index -1 opens the first page, and a start image that is unselected or
                // absent also falls back to 0.
                if (getStartIndex() == -1) {
                    currentIndexSubject.onNext(0);
                } else if (startPosition != -1) {
                    currentIndexSubject.onNext(startPosition);
                } else {
                    currentIndexSubject.onNext(0);
                }
            }
        }
    }
}
