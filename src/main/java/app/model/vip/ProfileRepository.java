/*
 * Keeps the local user's profile in a replayed stream that follows both the database and the
 * server. Writers push Nullable values into profileSubject under its lock. Distinct values flow on
 * into a one-item ReplaySubject, which callers see as profileStream. Loading the class reads the
 * stored profile and then follows account states through AutoLoginHandler, which either publishes
 * the stored profile or fetches one and stores it with persistProfile. Each update method writes
 * one field to the database off the main thread, then publishes a patched copy of the held profile
 * through a saver class.
 */
package app.model.vip;


import android.annotation.SuppressLint;
import android.database.Cursor;

import account.AccountManager;
import account.RetryPolicy;
import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.Jid;
import app.db.Nullable;
import app.db.ThreadUtils;
import app.image.ImageCacheManager;
import io.reactivex.rxjava3.core.Maybe;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.ReplaySubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

@SuppressLint("CheckResult")
public final class ProfileRepository {

    public static final ProfileRepository INSTANCE = new ProfileRepository();

    private static final ConnectionManager accountManager = ConnectionManager.getInstance();
    private static final CommandRegistry requestHandler = CommandQueue.getInstance().defaultHandler;
    /**
     * This is the only entry point for profile values, and every push to it in this package holds
     * its monitor.
     */
    private static final PublishSubject profileSubject;
    /**
     * Holds at most one value, so a new subscriber gets just the latest distinct profile or empty
     * value.
     */
    private static final ReplaySubject profileRelay;
    /**
     * hide() exposes the relay without its Subject side, so callers of getProfileStream can only
     * read.
     */
    private static final Observable profileStream;
    private static final Completable loadCompletable;

    static {
        PublishSubject subject = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        profileSubject = subject;
        ReplaySubject relay = ReplaySubject.createWithSize(1);
        Intrinsics.checkNotNullExpressionValue(relay, "createWithSize(...)");
        profileRelay = relay;
        Observable stream = profileRelay.hide();
        Intrinsics.checkNotNullExpressionValue(stream, "hide(...)");
        profileStream = stream;
        // The latest value pushed to the subject is kept for late subscribers of the stream.
        profileSubject.hide().distinctUntilChanged().subscribe(profileRelay);
        Completable completable = Completable.create(ProfileRepository::loadProfile);
        Intrinsics.checkNotNullExpressionValue(completable, "create(...)");
        loadCompletable = completable;
        // Subscribing here makes class loading start the stored-profile read. refreshAccount
        // starts following account states only after loadProfile has published a profile or an
        // empty value and completed.
        loadCompletable.doOnComplete(ProfileRepository::refreshAccount).subscribe();
    }

    private ProfileRepository() {}

    public final void updateImageId(String imageId) {
        // Returns at once; the database write and the stream update run later on another thread.
        ThreadUtils.runOffMainThread(() -> saveImageId(imageId));
    }

    /**
     * Stores it as the user image id. The old id must be read before setUserImageId runs, because
     * the old id is what gets scheduled for cleanup.
     */
    private static final void saveImageId(String imageId) {
        String userImageId = ChatDatabase.getUserImageId();
        // When the database refuses the new id, neither the held profile nor the image cache is
        // touched.
        if (!ChatDatabase.setUserImageId(imageId)) {
            return;
        }
        // These filters accept only a Nullable holding a profile, which the requireValue in
        // ProfileUnwrapper relies on.
        profileStream
                .filter(DisplayNameValueFilter.INSTANCE)
                .takeUntil(LocationValueFilter.INSTANCE)
                .map(ProfileUnwrapper.INSTANCE)
                .doOnNext(new ImageIdSaver<>(imageId))
                .subscribe();
        // The new id is set as the own image before the previous id, read before the write, is
        // deleted from the cache.
        ImageCacheManager.getInstance().setOwnProfileImage(imageId);
        ImageCacheManager.getInstance().deleteProfileImage(userImageId);
    }

    public final void updateRelationshipStatus(int relationshipStatus) {
        ThreadUtils.runOffMainThread(() -> saveRelationshipStatus(relationshipStatus));
    }

    /**
     * Stores it as the relationship status. RelationshipStatusSaver copies the value into the held
     * profile only after the database accepts it.
     */
    private static final void saveRelationshipStatus(int relationshipStatus) {
        if (!ChatDatabase.setRelationshipStatus(relationshipStatus)) {
            return;
        }
        // takeUntil completes after the first value its predicate accepts. So only the replayed
        // profile, or the first one published later, is copied, and the copy pushed back through
        // the subject does not reach this finished subscription.
        profileStream
                .filter(AvatarValueFilter.INSTANCE)
                .takeUntil(GenderValueFilter.INSTANCE)
                .map(ProfileUnwrapper.INSTANCE)
                .doOnNext(new RelationshipStatusSaver<>(relationshipStatus))
                .subscribe();
    }

    public final void updateLookingForStatus(int lookingForStatus) {
        ThreadUtils.runOffMainThread(() -> saveLookingForStatus(lookingForStatus));
    }

    /**
     * Stores it as the looking-for status. When the database call fails, nothing else changes.
     */
    private static final void saveLookingForStatus(int lookingForStatus) {
        if (!ChatDatabase.setLookingForStatus(lookingForStatus)) {
            return;
        }
        // If no profile has been published yet, the subscription stays open and applies the status
        // to the first profile that arrives.
        profileStream
                .filter(ProfileLoadedFilter.INSTANCE)
                .takeUntil(ProfileSavedFilter.INSTANCE)
                .map(ProfileUnwrapper.INSTANCE)
                .doOnNext(new LookingForStatusSaver<>(lookingForStatus))
                .subscribe();
    }

    public final void updateStatusMessage(String statusMessage) {
        ThreadUtils.runOffMainThread(() -> saveStatusMessage(statusMessage));
    }

    /**
     * Stores it as the status message. StatusMessageSaver copies it into the held profile only when
     * the database call succeeded.
     */
    private static final void saveStatusMessage(String statusMessage) {
        if (!ChatDatabase.setStatusMessage(statusMessage)) {
            return;
        }
        profileStream
                .filter(ProfileValueFilter.INSTANCE)
                .takeUntil(ProfileImageValueFilter.INSTANCE)
                .map(ProfileUnwrapper.INSTANCE)
                .doOnNext(new StatusMessageSaver<>(statusMessage))
                .subscribe();
    }

    /**
     * Each new subscriber first gets the latest distinct value, either a profile or an empty
     * Nullable meaning logged out or nothing stored.
     */
    public final Observable getProfileStream() {
        return profileStream;
    }

    /**
     * Gives the held profile's image id through AvatarIdExtractor. It falls back to the argument when no
     * profile or id is held, or when the lookup throws any Throwable.
     */
    public final String getProfileImageIdOrDefault(String fallbackId) {
        try {
            // getValues gives at most one element because the relay keeps one.
            // Maybe.fromObservable takes it or completes empty, and blockingGet then returns null.
            // For example, with only an empty Nullable held, AvatarIdExtractor yields an empty
            // Nullable, getValue is null, and fallbackId comes back.
            Nullable nullable = (Nullable) Maybe.fromObservable(Observable.fromArray(profileRelay.getValues()))
                    .map(AvatarIdExtractor.INSTANCE)
                    .blockingGet();
            if (nullable == null) {
                return fallbackId;
            }
            String imageId = (String) nullable.getValue();
            return imageId == null ? fallbackId : imageId;
        } catch (Throwable ignored) {
            return fallbackId;
        }
    }

    public final void refreshProfile() {
        // Fire-and-forget: reruns loadCompletable, then the request, on the io scheduler. The
        // result goes to persistProfile, and a failure is swallowed as an empty Nullable.
        buildRequestSingle()
                .map(ProfileOptionalWrapper.INSTANCE)
                .onErrorReturnItem(new Nullable(null))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSuccess(ProfileOptionalApplier.INSTANCE)
                .subscribe();
    }

    // Publishes the stored profile, or an empty value when none is stored.
    private static final void loadProfile(CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // On success ProfileSaveSubscriber publishes the profile and completes the emitter; on an
        // empty result clearProfile publishes an empty Nullable and completes it.
        INSTANCE.loadProfileSource()
                .doOnComplete(() -> clearProfile(emitter))
                .doOnSuccess(new ProfileSaveSubscriber<>(emitter))
                .subscribe();
    }

    /**
     * Publishing before completing means that anything chained after loadCompletable runs only
     * once the subject has been given a value.
     */
    public static void clearProfile(CompletableEmitter emitter) {
        synchronized (profileSubject) {
            profileSubject.onNext(new Nullable(null));
        }
        emitter.onComplete();
    }

    private final Maybe loadProfileSource() {
        Jid jid = AccountManager.getLocalUserId();
        // With no local user id there is nothing to query, so the returned Maybe completes empty
        // and loadProfile publishes the empty value.
        if (jid != null) {
            Maybe maybe = INSTANCE.loadProfileFromDb(jid);
            if (maybe != null) {
                return maybe;
            }
        }
        Maybe empty = Maybe.fromCompletable(Completable.complete());
        Intrinsics.checkNotNullExpressionValue(empty, "fromCompletable(...)");
        return empty;
    }

    private final Maybe loadProfileFromDb(final Jid jid) {
        // Maybe.create defers the query until subscription and runs it again for each new
        // subscriber.
        return Maybe.create(emitter -> queryProfile(jid, emitter));
    }

    private static final void queryProfile(final Jid jid, final MaybeEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // The emitter is signalled from the thread that reads the database, so downstream
        // callbacks run there unless they are moved.
        ThreadUtils.runOffMainThread(() -> queryProfileRow(jid, emitter));
    }

    private static final void queryProfileRow(Jid jid, MaybeEmitter emitter) {
        Cursor cursor = ChatDatabase.getUserProfileCursor(jid);
        // No row for this jid completes the Maybe empty. Otherwise the profile is built from the
        // cursor before it is closed, and the cursor is closed before onSuccess hands the profile
        // on.
        if (!cursor.moveToFirst()) {
            emitter.onComplete();
            cursor.close();
        } else {
            UserProfile profile = UserProfile.Companion.fromCursor(cursor);
            cursor.close();
            emitter.onSuccess(profile);
        }
    }

    // Reacts to account state changes by loading or refreshing the own profile.
    private static final void refreshAccount() {
        // Every state the connection manager emits passes through the mapper and then the handler;
        // this subscription is not disposed anywhere in this class.
        accountManager.getStateStream()
                .map(AutoLoginStateMapper.INSTANCE)
                .doOnNext(AutoLoginHandler.INSTANCE)
                .subscribe();
    }

    /**
     * Each call reuses the one loadCompletable. The request keeps its default pause between
     * attempts.
     */
    private final Single buildRequestSingle() {
        // Completable.create is cold, so each subscription to this Single reruns loadProfile,
        // republishing the stored profile before RetryPolicy.request starts.
        return ProfileRepository.loadCompletable
                .andThen(RetryPolicy.request(requestHandler));
    }

    private final void persistProfile(UserProfile userProfile) {
        // The preferences, the own image and the subject are updated only when the row write
        // succeeds and the profile belongs to the local user; a profile for another jid is only
        // written to the database.
        if (ChatDatabase.updateUserProfile(userProfile.getJid(), userProfile.toContentValues())
                && Intrinsics.areEqual(AccountManager.getLocalUserId(), userProfile.getJid())) {
            AppPrefs.setStringPref("displayName", userProfile.getDisplayName());
            AppPrefs.setStringPref("locationDisplayName", userProfile.getLocation());
            AppPrefs.setStringPref("profileImageId", userProfile.getImageId());
            ImageCacheManager.getInstance().setOwnProfileImage(userProfile.getImageId());
            synchronized (profileSubject) {
                profileSubject.onNext(new Nullable(userProfile));
            }
        }
    }

    /**
     * These accessors let the helper classes in this package reach the private subject and
     * methods.
     */
    public static final /* synthetic */ PublishSubject getProfileSubject$p() { return profileSubject; }
    public static final /* synthetic */ Maybe getProfileSource$p(ProfileRepository i) { return i.loadProfileSource(); }
    public static final /* synthetic */ void applyProfile$p(ProfileRepository i, UserProfile p) { i.persistProfile(p); }
    public static final /* synthetic */ Single getRequestSingle$p(ProfileRepository i) { return i.buildRequestSingle(); }
}
