/*
 * Splits friend requests into fixed-size pages of jids, rotated to start at a chosen jid, and
 * loads one page's profiles on demand. All paging happens in init; getPage then starts one
 * InvitationLoader.zipInvitation per jid on the page. Each success is wrapped as a left value and
 * each error as a right value, so one failed load does not end the zip. CombinePages keeps the
 * successes and copies the page's more-pages flag.
 */
package friends.invitations.pager

import app.command.CommandRegistry
import app.contacts.ContactItem
import app.db.Either
import app.db.Jid
import app.invitations.FriendProfile
import app.invitations.InvitationLoader
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class InvitationPager(
    private val requestHandler: CommandRegistry,
    friendRequests: List<ContactItem>,
    pageSize: Int,
    excludeAllPriorTo: Jid
) {
    class InvitationPage(
        val number: Int,
        val invitations: List<Jid>,
        private val morePagesAvailable: Boolean,
    ) {
        fun hasMorePages(): Boolean {
            return morePagesAvailable
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InvitationPage) return false

            if (number != other.number) return false
            if (invitations != other.invitations) return false
            if (morePagesAvailable != other.morePagesAvailable) return false

            return true
        }

        override fun hashCode(): Int {
            var result = number
            result = 31 * result + invitations.hashCode()
            result = 31 * result + morePagesAvailable.hashCode()
            return result
        }

        override fun toString(): String {
            return "InvitationPage(number=$number, invitations=$invitations, morePagesAvailable=$morePagesAvailable)"
        }
    }

    /**
     * Puts the loaded profile on the left side, the side CombinePages keeps; toErrorResult puts
     * errors on the right.
     */
    private object ProfileToResult : Function<FriendProfile, Either<FriendProfile, Throwable>> {
        override fun apply(profile: FriendProfile): Either<FriendProfile, Throwable> {
            return Either.factory.leftOf(profile)
        }
    }

    private class CombinePages(
        private val pageNumber: Int,
        private val pager: InvitationPager,
    ) : Function<Array<Any>, ProfilePage> {
        override fun apply(results: Array<Any>): ProfilePage {
            val eitherResults = results.map {
                @Suppress("UNCHECKED_CAST")
                it as Either<FriendProfile, Throwable>
            }

            // Results come in the order of the page's jids; dropping failures can make the list
            // shorter than the page, so positions no longer match jids.
            val profiles = eitherResults.filter {
                it.isLeft()
            }.map {
                it.requireLeft()
            }

            // Throwing inside the zip function makes the Single from getPage emit this as an error
            // instead of an empty page.
            if (profiles.isEmpty()) {
                throw Throwable(
                    "No profile responses found!"
                )
            }

            // Uses the index getPage was called with, which pages.get has already accepted.
            val page = pager.pages[pageNumber]
            return ProfilePage(
                pageNumber,
                profiles,
                page.hasMorePages()
            )
        }
    }

    private val pages: List<InvitationPage>

    fun getPage(index: Int): Single<ProfilePage> {
        // Reached only when friendRequests was empty; an index past the last page instead throws
        // from pages.get before any Single is built.
        if (pages.isEmpty()) {
            return Single.error(
                Throwable(
                    "No pages available!"
                )
            )
        }

        val profiles = pages.get(index).invitations.map {
            InvitationLoader.zipInvitation(
                requestHandler,
                it
            ).map(
                ProfileToResult
            ).onErrorReturn(
                ::toErrorResult
            )
        }

        // Zip waits for every load on the page, and since errors were already turned into values,
        // none of them ends it early.
        return Single.zip(
            profiles, CombinePages(index, this)
        )
    }

    init {
        // Gives -1 when the jid is absent and 0 when it is already first; both keep the original
        // order.
        val start = friendRequests.indexOfFirst {
            it.jid == excludeAllPriorTo
        }

        // Begin with the excluded request and move the earlier ones to the end.
        val invitations = if (start > 0) {
            // For requests a, b, c, d with c excluded, start is 2, left is a, b and the result is
            // c, d, a, b.
            val left = friendRequests.subList(0, start)
            val right = friendRequests.subList(start, friendRequests.size)

            val rotation = mutableListOf<ContactItem>()
            rotation.addAll(right)
            rotation.addAll(left)
            rotation.toList()
        } else {
            friendRequests
        }

        val nextPages = mutableListOf<InvitationPage>()
        // With 5 requests and pageSize 2 the pages hold 2, 2 and 1 jids, and only the last reports
        // no more pages; a pageSize below 1 makes chunked throw.
        val chunks = invitations.chunked(pageSize)
        chunks.forEachIndexed { index, list ->
            val jids = list.map {
                it.jid
            }.toList()

            val page = InvitationPage(
                index,
                jids, index < chunks.size - 1
            )

            nextPages.add(
                page
            )
        }

        pages = nextPages.toList()
    }

    companion object {
        /**
         * Passed by reference to onErrorReturn in getPage, so a failed load becomes a right value
         * holding its error.
         */
        fun toErrorResult(error: Throwable): Either<FriendProfile, Throwable> {
            return Either.factory.rightOf(error)
        }
    }
}
