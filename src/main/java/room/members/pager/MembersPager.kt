/*
 * Loads a room's member list one page at a time and keeps the loaded pages in memory. getPage
 * returns a page already held, or else queues a request behind the previous one, and emitPage
 * chooses which roster page to use. Page 0 is the roster page that holds the hinted member,
 * rotated so that member comes first, and page k is the roster page k after it. subscribePage then
 * fetches a profile and album for each member of that page, zips them into a MembersPage and
 * stores it sorted by number. applyMute and applyUnmute rewrite a stored member's ignore state,
 * and clearPages drops every page and its cached albums.
 */
package room.members.pager

import app.chat.room.ControlNick
import app.chat.room.DisplayNick
import app.chat.room.RoomPath
import app.chat.room.RoomUserKey
import app.chat.room.VersionedRoomId
import app.command.CommandRegistry
import app.db.Either
import app.db.StarLevel
import app.function.OneArgFunction
import app.image.ImageCacheManager
import app.model.vip.VipStatus
import app.roster.MemberData
import app.roster.MemberListState
import app.roster.Page
import app.roster.RosterPresenter
import io.reactivex.rxjava3.subjects.SingleSubject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import room.profile.ProfileAndAlbumResult
import room.profile.RenneFenLoader
import room.profile.RoomMemberProfile

/**
 * pageOffsetHint is the member that page 0 is built around, and roomIdProvider must map roomPath
 * to a VersionedRoomId, or subscribePage throws.
 */
class MembersPager(
    private val requestHandler: CommandRegistry,
    private val roomPath: RoomPath,
    private val roomIdProvider: OneArgFunction,
    private val membersPager: RosterPresenter,
    private val pageOffsetHint: ControlNick
) {
    /**
     * Pages fetched so far, kept sorted by number; the list is also the lock for every mutable
     * field here, including pendingPages, currentOffset and disposables.
     */
    private val loadedPages = mutableListOf<MembersPage>()
    /**
     * Holds each running page fetch so clearPages can cancel them all at once.
     */
    private val disposables = CompositeDisposable()

    /**
     * The latest getPage request, cached; the next request waits for it to finish before it
     * starts.
     */
    private var pendingPages: Single<MembersPage>? = null

    /**
     * Roster page number that page 0 was taken from, so page k maps to roster page currentOffset +
     * k; it is -1 after a placeholder, so page 1 then loads roster page 0.
     */
    private var currentOffset: Int = 0

    /**
     * Chooses the roster page for the requested page and hands the emitter the result of
     * subscribePage. Only page 0 may be asked for while nothing is loaded; other pages are counted
     * from currentOffset.
     */
    fun emitPage(offset: Int, emitter: SingleEmitter<MembersPage>) {
        synchronized(loadedPages) {
            if (loadedPages.isNotEmpty() || offset == 0) {
                // Before the roster is known, serve a placeholder page holding only the hinted member.
                if (loadedPages.isEmpty() && membersPager.getCurrentState() is MemberListState.UninitialisedState) {
                    // The placeholder holds one member with the hinted nick, offline star level
                    // and no VIP, and sets morePagesAvailable so further pages can still be
                    // requested.
                    val singleRaw = Single.just(Page(0, listOf(MemberData(pageOffsetHint, DisplayNick("unknown"),
                        StarLevel.getOffline(), null, false, null, VipStatus.IS_NOT_VIP, false)), true))
                    currentOffset = -1
                    emitter.setDisposable(subscribePage(singleRaw, 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe({
                            if (!emitter.isDisposed) emitter.onSuccess(it)
                        }, {
                            if (!emitter.isDisposed) emitter.onError(it)
                        }))
                    return
                }
                if (offset == 0) {
                    // Asks the roster for the page that holds the hinted member; an empty result
                    // becomes an error and ends in the fallback below.
                    emitter.setDisposable(Single.fromMaybe(membersPager.findPageWithMember(pageOffsetHint))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .cast(Page::class.java)
                        .flatMap {
                            // If the hinted member is absent, indexOfFirst gives -1, subList
                            // throws, and the error handler below serves the placeholder instead.
                            val index = it.members.indexOfFirst {
                                (it as MemberData).controlNick == pageOffsetHint
                            }
                            val items = it.members
                            // Page 0 starts at the hinted member; the members listed before it on
                            // that roster page come after the rest of the page.
                            val subList = items.subList(index, it.members.size) + items.subList(0, index)
                            // Example: roster page [A, B, C, D] with hint C gives page 0 as [C, D,
                            // A, B]; the page is numbered 0 whatever its roster page number was.
                            val page = Page(0, subList, it.morePagesAvailable)
                            synchronized(loadedPages) {
                                // Records the roster page number so later offsets count from it;
                                // for example, roster page 3 makes page 2 load roster page 5.
                                currentOffset = it.number
                            }
                            subscribePage(Single.just(page), 0)
                        }.subscribe({
                            if (!emitter.isDisposed) emitter.onSuccess(it)
                        }, { _ ->
                            val singleRaw = Single.just(Page(0, listOf(MemberData(pageOffsetHint, DisplayNick("unknown"),
                                StarLevel.getOffline(), null, false, null, VipStatus.IS_NOT_VIP, false)), true))
                            // Any failure in the lookup, the fetch or the rotation falls back to
                            // the placeholder page and sets currentOffset to -1.
                            currentOffset = -1
                            val fallbackDisposable = subscribePage(singleRaw, 0)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribe({
                                    if (!emitter.isDisposed) emitter.onSuccess(it)
                                }, {
                                    if (!emitter.isDisposed) emitter.onError(it)
                                })
                            // Setting a new disposable on the emitter disposes the previous one,
                            // which has already ended with its error.
                            emitter.setDisposable(fallbackDisposable)
                        })
                    )
                    return
                }
                // Other pages load roster page currentOffset + offset but keep offset as their own
                // number.
                val single = Single.fromMaybe(membersPager.loadPage(currentOffset + offset)).cast(Page::class.java)
                emitter.setDisposable(subscribePage(single, offset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        if (!emitter.isDisposed) emitter.onSuccess(it)
                    }, {
                        if (!emitter.isDisposed) emitter.onError(it)
                    }))
                return
            }
            if (!emitter.isDisposed) {
                // Reached only when nothing is loaded and a page other than 0 is requested.
                emitter.onError(Throwable("Invalid request, expected page 0 request."))
            }
        }
    }

    private fun fetchPage(controlNick: ControlNick, roomId: VersionedRoomId): Single<ProfileAndAlbumResult> {
        // Loads the profile and album for one member of the room.
        return RenneFenLoader.loadProfileAlbum(requestHandler, roomPath, roomId, controlNick)
    }


    fun clearPages() {
        val icm = ImageCacheManager.getInstance()
        synchronized(loadedPages) {
            loadedPages.forEach { page ->
                page.members.forEach { member ->
                    val controlNickname = member.left?.profile?.controlNickname ?: member.right.controlNickname
                    icm.removeRoomAlbum(RoomUserKey(page.roomPath, controlNickname))
                }
            }
            loadedPages.clear()
            // Clearing disposes every fetch still running, so a page that finishes later is not
            // added to the list.
            disposables.clear()
        }
    }

    fun getRoomPath(): RoomPath = roomPath

    /** The profile as it is, but with the given ignore state. */
    private fun withIgnore(p: RoomMemberProfile, isIgnored: Boolean, ignoreId: String?): RoomMemberProfile =
        p.copy(p.controlNickname, p.displayNickname, p.presenceText, p.profileImageId, p.profileImageAvailable, p.gender,
            p.location, p.star, p.verified, isIgnored, ignoreId, p.status, p.vip, p.age, p.lookingFor, p.relationship)

    fun applyMute(controlNickname: ControlNick, muteId: String): Boolean {
        synchronized(loadedPages) {
            // Finds the first left-side member with this nick across all loaded pages, marks it
            // ignored with muteId and puts a copied page in place of the old one; right-side
            // members are skipped. Returns false if no loaded page holds a match.
            loadedPages.listIterator().apply pages@{
                while (hasNext()) {
                    val page = next()
                    // Pages are replaced rather than changed: the member list is copied, edited
                    // and written back inside a new page.
                    val newMembers = page.members.toMutableList()
                    newMembers.listIterator().apply {
                        while (hasNext()) {
                            val member = next()
                            if (member.isLeft) {
                                val profileAndAlbum = member.requireLeft()
                                if (profileAndAlbum.profile.controlNickname == controlNickname) {
                                    set(Either.factory.leftOf(profileAndAlbum.copy(withIgnore(profileAndAlbum.profile, true, muteId), profileAndAlbum.album)))
                                    this@pages.set(page.copy(members = newMembers.toList()))
                                    return true
                                }

                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Same search as applyMute, but it clears the ignore flag and id on the first match.
     */
    fun applyUnmute(controlNickname: ControlNick): Boolean {
        synchronized(loadedPages) {
            loadedPages.listIterator().apply pages@{
                while (hasNext()) {
                    val page = next()
                    val newMembers = page.members.toMutableList()
                    newMembers.listIterator().apply {
                        while (hasNext()) {
                            val member = next()
                            if (member.isLeft) {
                                val profileAndAlbum = member.requireLeft()
                                if (profileAndAlbum.profile.controlNickname == controlNickname) {
                                    set(Either.factory.leftOf(profileAndAlbum.copy(withIgnore(profileAndAlbum.profile, false, null), profileAndAlbum.album)))
                                    this@pages.set(page.copy(members = newMembers.toList()))
                                    return true
                                }

                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Fetches a profile and album for each member of the page in parallel and zips them, in member
     * order, into a MembersPage numbered offset. The fetch starts here, not when the returned
     * Single is subscribed; the subject passes on its outcome, and one failed member fetch fails
     * the whole page.
     */
    fun subscribePage(single: Single<Page>, offset: Int): Single<MembersPage> {
        val subject = SingleSubject.create<MembersPage>()
        // Throws at once, before any fetch, if no versioned room id is known for roomPath.
        val roomId = roomIdProvider.apply(roomPath) as VersionedRoomId?
            ?: throw IllegalArgumentException("Required value was null.")
        val disposable = single.flatMap { page ->
            val requests = page.members
                .map {
                    fetchPage((it as MemberData).controlNick, roomId)
                }
                .toTypedArray()
            Single.zipArray({ results ->
                val members = results.map {
                    it as ProfileAndAlbumResult
                    it.result
                }.toList()
                val mpage = MembersPage(offset, roomPath, roomId, members, page.morePagesAvailable)
                mpage
            }, *requests)
        }.subscribe({
            synchronized(loadedPages) {
                // Each loaded page is appended and the list is sorted again by number, so getPage
                // can index by position.
                loadedPages.add(it)
                loadedPages.takeIf {
                    it.size > 1
                }?.sortWith { a, b ->
                    compareValues(a.number, b.number)
                }
            }
            MembersPager::class.simpleName
            MembersPager::class.simpleName
            it.notifyLoaded()
            subject.onSuccess(it)
        }, {
            MembersPager::class.simpleName
            subject.onError(it)
        })


        synchronized(loadedPages) {
            // Registered so that clearPages can dispose it.
            disposables.add(disposable)
        }

        // hide keeps callers from casting back to the subject and completing it themselves.
        return subject.hide()
    }

    /**
     * Returns a stored page directly, otherwise starts a new request chained after the previous
     * one.
     */
    fun getPage(number: Int): Single<MembersPage> {
        MembersPager::class.simpleName

        synchronized(loadedPages) {
            // This indexes by list position, which equals the page number only while pages 0 to
            // size - 1 are all loaded.
            if (number < loadedPages.size) {
                MembersPager::class.simpleName

                return Single.just(loadedPages[number])
            }
        }

        // Queue behind any page request still in flight.
        val single = getPendingCompletable().andThen(Single.create<MembersPage> { emitter ->
            emitPage(number, emitter)
        }.hide()).cache()
        // Stored before anyone subscribes; cache makes all subscribers share one emitPage call,
        // and the next getPage waits for it.
        synchronized(loadedPages) {
            pendingPages = single
        }
        return single
    }

    /**
     * Completes when the last queued request finishes; if that request failed, the Completable
     * fails too, so the next getPage fails without running emitPage.
     */
    fun getPendingCompletable(): Completable {
        return synchronized(loadedPages) {
            pendingPages?.let {
                Completable.fromSingle(it)
            } ?: Completable.complete()
        }
    }
}
