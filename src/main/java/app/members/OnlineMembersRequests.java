/*
 * Sends the online-members request for a room and turns its multi-line response into one
 * OnlineMembersPage delivered through a Single. The parser expects a start line carrying the room
 * id, any number of entry lines with one member each, and a closing line. A new parser is created
 * for each call, collects entries in its own list and emits the page when the closing line
 * arrives.
 */
package app.members;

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
import io.reactivex.rxjava3.core.Single;
import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class OnlineMembersRequests {
    public static final Single fetchOnlineMembers(CommandRegistry requestHandler, VersionedRoomId roomId) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // The three names given to setArgs match the three response commands handled below; the
        // room id is the only string argument, and the request times out after 10000 ms.
        Request request = requestHandler.createRequest().setCommandName("CRQ2").setArgs("CRQS2", "CRQE2", "CRQT2").setTimeoutMillis(10000L).setPrefixed(true).addStringArg(roomId.toString());
        Intrinsics.checkNotNullExpressionValue(request, "addParameter(...)");
        return RequestAdapters.toSingle(request, new ResponseParser() {
            public VersionedRoomId responseRoomId;
            public final List members = new ArrayList();

            @Override
            public ParseResult parse(String responseCommand, String[] params) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                // Each case label is matched by hash and then confirmed with equals; a name that
                // fails the check, or any other command, reaches the final ofCommand return.
                switch(responseCommand.hashCode()) {
                    case 64399233:
                        if(responseCommand.equals("CRQS2")) {
                            // The start line must carry parameters; without them the parse fails
                            // with IllegalArgumentException.
                            if(params == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }

                            // Stored for the closing line; if the closing line came first,
                            // getResponseRoomId would throw instead.
                            this.setResponseRoomId(new VersionedRoomId(params[0]));
                            // the result of this comparison is not used
                            Intrinsics.areEqual(roomId, this.getResponseRoomId());
                            return ParseResult.factory.ofEmpty();
                        }
                        break;
                    case 64399264:
                        if(responseCommand.equals("CRQT2")) {
                            // Mask 4 with a null date stamps the page with the current time, and
                            // toList copies the collected members into the page.
                            OnlineMembersPage page = new OnlineMembersPage(this.getResponseRoomId(), CollectionsKt.toList((Iterable)this.members), (Date)null, 4, (DefaultConstructorMarker)null);
                            return ParseResult.factory.ofValue(page);
                        }
                        break;
                    case 64398799:
                        if(responseCommand.equals("CRQE2")) {
                            if(params == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }

                            // Entries need at least six parameters, read by position: control
                            // nick, star level, nick, op flag, display nick and VIP code.
                            ControlNick controlNick = new ControlNick(params[0]);
                            StarLevel starLevel = StarLevel.Companion.parse(params[1]);
                            // A blank nick is stored as null.
                            String nick = ViewUtils.nullIfBlank(params[2]);
                            // Any value starting with the character 1 marks an operator.
                            boolean isOp = StringsKt.startsWith(params[3], "1", false);
                            DisplayNick displayNick = new DisplayNick(params[4]);
                            VipStatus vipStatus = VipStatus.fromCode(params[5]);
                            this.members.add(new MemberData(controlNick, displayNick, starLevel, nick, isOp, (String)null, vipStatus, true, 32, (DefaultConstructorMarker)null));
                            return ParseResult.factory.ofEmpty();
                        }
                }

                // Commands this parser does not handle are returned wrapped with ofCommand instead
                // of being consumed.
                return ParseResult.factory.ofCommand(responseCommand);
            }

            public final VersionedRoomId getResponseRoomId() {
                VersionedRoomId current = this.responseRoomId;
                if(current != null) {
                    return current;
                }

                // throwUninitializedPropertyAccessException always throws, so the null return is
                // never reached.
                Intrinsics.throwUninitializedPropertyAccessException("responseRoomId");
                return null;
            }

            public final void setResponseRoomId(VersionedRoomId responseRoomId) {
                Intrinsics.checkNotNullParameter(responseRoomId, "<set-?>");
                this.responseRoomId = responseRoomId;
            }
        });
    }
}
