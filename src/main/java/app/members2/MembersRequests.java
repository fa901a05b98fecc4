/*
 * Sends one paged member-list request for a room and parses its multi-line response into a single
 * page object. requestMembers sends the room id and an optional cursor, then gives RequestAdapters
 * an anonymous ResponseParser that keeps state across the lines of that one response. An ORPGLS
 * line stores the room id, cursor, next-page flag, max age and header. Each ORPGE line appends a
 * MemberData. ORPGLT turns what was collected into a ContentChangeListener, while ORPGLR and any
 * unknown command end parsing without a page.
 */
package app.members2;

import kotlin.collections.CollectionsKt;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.VersionedRoomId;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;

import app.db.StarLevel;
import app.db.ViewUtils;

import app.model.vip.VipStatus;

import app.roster.MemberData;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.List;

public abstract class MembersRequests {
    /**
     * A null afterCursor is sent as an empty string argument, which is how callers ask for the
     * first page. The four names given to setArgs are the same response commands that parse
     * handles below.
     */
    public static final Maybe requestMembers(CommandRegistry requestHandler, final VersionedRoomId roomId, String afterCursor) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Request request = requestHandler.createRequest().setCommandName("ORPGL").setArgs("ORPGLS", "ORPGE", "ORPGLT", "ORPGLR").setPrefixed(true).addStringArg(roomId.toString()).addStringArg(afterCursor != null ? afterCursor : "");
        Intrinsics.checkNotNullExpressionValue(request, "addParameter(...)");
        // A new parser object is created on each call, so the collected members, cursor and header
        // of one request never reach another.
        return RequestAdapters.toObservable(request, new ResponseParser() {
            public final List members = new ArrayList();
            public String cursor;
            public boolean hasNextPage;
            public String header;
            // Milliseconds for which the page may be reused. It stays 0 unless an ORPGLS line sets
            // it.
            public long maxAge;
            public VersionedRoomId responseRoomId;

            {
                this.maxAge = 0L;
            }

            public final String getHeader() {
                String value = this.header;
                if (value != null) {
                    return value;
                }
                Intrinsics.throwUninitializedPropertyAccessException("header");
                return null;
            }

            public final VersionedRoomId getResponseRoomId() {
                VersionedRoomId versionedRoomId = this.responseRoomId;
                if (versionedRoomId != null) {
                    return versionedRoomId;
                }
                Intrinsics.throwUninitializedPropertyAccessException("responseRoomId");
                return null;
            }

            public final void setHeader(String value) {
                Intrinsics.checkNotNullParameter(value, "<set-?>");
                this.header = value;
            }

            public final void setResponseRoomId(VersionedRoomId versionedRoomId) {
                Intrinsics.checkNotNullParameter(versionedRoomId, "<set-?>");
                this.responseRoomId = versionedRoomId;
            }

            @Override
            public ParseResult parse(String responseCommand, String[] args) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                // Dispatches on the hash code and confirms each case with equals. Any other
                // command, including one that only shares a hash, falls through to ofCommand at
                // the end.
                switch (responseCommand.hashCode()) {
                    case -1955081696:
                        if (!responseCommand.equals("ORPGLR")) {
                            break;
                        } else {
                            return ParseResult.Factory.ofValueDefault(ParseResult.factory, null, 1, null);
                        }
                    case -1955081695:
                        if (!responseCommand.equals("ORPGLS")) {
                            break;
                        }
                        // This line needs five arguments. A shorter array throws at the first
                        // missing index, after the fields read before it have already been stored.
                        if (args == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        setResponseRoomId(new VersionedRoomId(args[0]));
                        Intrinsics.areEqual(roomId, getResponseRoomId());
                        this.cursor = ViewUtils.nullIfBlank(args[1]);
                        // Only the exact string "1" marks a further page. "0", "true" or a blank
                        // value all mean this is the last page.
                        this.hasNextPage = StringsKt.equals(args[2], "1", false);
                        // The max age arrives in whole seconds and is trimmed before parsing, so "
                        // 30 " becomes 30000 ms. A non-numeric value throws NumberFormatException
                        // from parseInt.
                        this.maxAge = java.util.concurrent.TimeUnit.SECONDS.toMillis(Integer.parseInt(StringsKt.trim(args[3]).toString()));
                        setHeader(args[4]);
                        return ParseResult.factory.ofEmpty();
                    case -1955081694:
                        if (!responseCommand.equals("ORPGLT")) {
                            break;
                        } else {
                            // A terminator that arrives after no entries yields the same default
                            // result as ORPGLR instead of an empty page.
                            if (this.members.isEmpty()) {
                                return ParseResult.Factory.ofValueDefault(ParseResult.factory, null, 1, null);
                            }
                            // ORPGLS must come first. Otherwise responseRoomId and header are
                            // still null and their getters reach Intrinsics.s instead of returning.
                            return ParseResult.factory.ofValue(new ContentChangeListener(getResponseRoomId(), CollectionsKt.toList((Iterable) this.members), this.cursor, this.hasNextPage, this.maxAge, getHeader(), null, 64, null));
                        }
                    case 75480171:
                        if (!responseCommand.equals("ORPGE")) {
                            break;
                        }
                        // Each entry needs six arguments: room id, control nick, display nick,
                        // star level, a field stored as null when blank, and a code read by
                        // VipStatus.fromCode.
                        if (args == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        VersionedRoomId versionedRoomId = new VersionedRoomId(args[0]);
                        Intrinsics.areEqual(roomId, versionedRoomId);
                        // Entries are kept in arrival order, and that order is the member order of
                        // the resulting page.
                        this.members.add(new MemberData(new ControlNick(args[1]), new DisplayNick(args[2]), StarLevel.Companion.parse(args[3]), ViewUtils.nullIfBlank(args[4]), false, null, VipStatus.fromCode(args[5]), false, 32, null));
                        return ParseResult.factory.ofEmpty();
                }
                return ParseResult.factory.ofCommand(responseCommand);
            }
        });
    }
}
