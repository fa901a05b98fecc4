/*
 * Sends a CRUPG request for one member in one room and turns the reply into a ProfileResult.
 * matchesProfileResponse decides which incoming CRUPGR or CRUPEGR replies belong to this request,
 * and the parser reads them by fixed field positions: field 0 is the status, 1 the room id and 2
 * the display nickname in both formats. The extended CRUPEGR format carries four values (age,
 * relationship, lookingFor, status) that the basic CRUPGR one lacks; a basic reply leaves them
 * null. Both the matcher and the parser throw on a null reply.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.VersionedRoomId;
import app.db.Either;
import app.db.StarLevel;
import app.db.ViewUtils;
import app.model.vip.VipStatus;

import kotlin.text.StringsKt;

import io.reactivex.rxjava3.core.Single;

abstract public class RenneFenRequests {

    // Sends CRUPG and parses the extended (CRUPEGR) or basic (CRUPGR) reply.
    // A first field other than "0" means the profile is unavailable.
    public static final Single fetchRenneFen(
            final CommandRegistry requestHandler,
            final VersionedRoomId roomId,
            final ControlNick controlNickname
    ) {

        // All three arguments must be non-null; roomId and controlNickname are captured by the
        // matcher and parser below.
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");

        // The request is sent unprefixed with the room id and control nickname as its two
        // arguments, waits for either reply command for up to 10000 ms, and uses
        // matchesProfileResponse so replies for other rooms or members are ignored.
        Request request =
                requestHandler.createRequest()
                        .setCommandName("CRUPG")
                        .setArgs("CRUPGR", "CRUPEGR")
                        .setPrefixed(false)
                        .addStringArg(roomId.toString())
                        .addStringArg(controlNickname.toString())
                        .setTimeoutMillis(10_000L)
                        .setMatcher((command, reply) ->
                                matchesProfileResponse(roomId, controlNickname, command, reply));

        Intrinsics.checkNotNullExpressionValue(
                request,
                "setResponseMatchTester(...)"
        );

        // RequestAdapters.toSingle pairs the request with the parser below, which maps an accepted
        // reply into the Single's ProfileResult value.
        return RequestAdapters.toSingle(
                request,
                new ResponseParser() {

                    @Override
                    public ParseResult parse(String responseCommand, String[] reply) {
                        Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                        // Extended reply: a trimmed status of exactly "0" is an available profile;
                        // anything else, such as "1" or " 2", is unavailable.
                        if (StringsKt.startsWith(responseCommand, "CRUPEGR", false)) {
                            if (reply != null) {
                                VersionedRoomId versionedRoomId = new VersionedRoomId(reply[1]);
                                Intrinsics.areEqual(roomId, versionedRoomId);
                                DisplayNick displayNickname2 = new DisplayNick(reply[2]);
                                if (Intrinsics.areEqual(StringsKt.trim(reply[0]).toString(), "0")) {
                                    // Available extended layout: 3 image id, 4 gender, 5 age, 6
                                    // location, 7 star, 8 relationship, 9 lookingFor, 10 verified,
                                    // 11 image available, 12 ignored, 13 ignore id, 14 control
                                    // nickname, 15 presence text, 16 status, 17 VIP code; text
                                    // fields pass through nullIfBlank, and fewer than 18 fields
                                    // throws ArrayIndexOutOfBoundsException.
                                    String profileImageId = ViewUtils.nullIfBlank(reply[3]);
                                    String gender = ViewUtils.nullIfBlank(reply[4]);
                                    // Age, relationship and lookingFor are parsed as integers; a
                                    // blank field gives null and a non-numeric field throws.
                                    Integer age = parseIntOrNull(reply[5]);
                                    String location = ViewUtils.nullIfBlank(reply[6]);
                                    app.db.StarLevel star = StarLevel.parse(reply[7]);
                                    Integer relationship = parseIntOrNull(reply[8]);
                                    Integer lookingFor = parseIntOrNull(reply[9]);
                                    // Flags are true only for a trimmed "1": " 1 " gives true,
                                    // while "0", "2" or blank give false.
                                    boolean verified = Intrinsics.areEqual("1", StringsKt.trim(reply[10]).toString());
                                    boolean profileImageAvailable = Intrinsics.areEqual("1", StringsKt.trim(reply[11]).toString());
                                    boolean isIgnored = Intrinsics.areEqual("1", StringsKt.trim(reply[12]).toString());
                                    String ignoreId = ViewUtils.nullIfBlank(reply[13]);
                                    // The control nickname stored in the profile is the one from
                                    // field 14, not the requested one.
                                    ControlNick controlNickname2 = new ControlNick(reply[14]);
                                    String presenceText = ViewUtils.nullIfBlank(reply[15]);
                                    String status = ViewUtils.nullIfBlank(reply[16]);
                                    app.model.vip.VipStatus vip = VipStatus.fromCode(reply[17]);
                                    Intrinsics.areEqual(controlNickname, controlNickname2);
                                    // The null date with mask 2 makes ProfileResult stamp the
                                    // parse time as responseReceived.
                                    return ParseResult.factory.ofValue(new ProfileResult(
                                            Either.factory.leftOf(
                                                    new RoomMemberProfile(controlNickname2, displayNickname2, presenceText, profileImageId, profileImageAvailable, gender, location, star, verified, isIgnored, ignoreId, status, vip, age, lookingFor, relationship)),
                                            null,
                                            2,
                                            null
                                    ));
                                } else {
                                    String message;
                                    ControlNick controlNickname3;
                                    // Unavailable reply: with five or more fields, 3 is the
                                    // message and 4 the control nickname; with exactly four, 3 is
                                    // the nickname and there is no message; fewer than four fields
                                    // throws.
                                    if (reply.length >= 5) {
                                        message = reply[3];
                                        controlNickname3 = new ControlNick(reply[4]);
                                    } else {
                                        controlNickname3 = new ControlNick(reply[3]);
                                        message = null;
                                    }
                                    Intrinsics.areEqual(controlNickname, controlNickname3);
                                    return ParseResult.factory.ofValue(new ProfileResult(
                                            Either.factory.rightOf(
                                                    new RoomMemberProfileUnavailable(controlNickname3, displayNickname2, message)),
                                            null,
                                            2,
                                            null
                                    ));
                                }
                            } else {
                                // A CRUPEGR command with no reply fields cannot be parsed and
                                // throws.
                                throw new IllegalArgumentException("Required value was null.");
                            }
                        } else if (!StringsKt.startsWith(responseCommand, "CRUPGR", false)) {
                            // Any other command is not parsed into a profile; it is returned
                            // through ofCommand.
                            return ParseResult.factory.ofCommand(responseCommand);
                        } else {
                            if (reply != null) {
                                VersionedRoomId versionedRoomId2 = new VersionedRoomId(reply[1]);
                                Intrinsics.areEqual(roomId, versionedRoomId2);
                                DisplayNick displayNickname3 = new DisplayNick(reply[2]);
                                // Basic reply: same status rule and the same positions 0 to 2 for
                                // status, room id and display nickname as the extended format.
                                if (Intrinsics.areEqual(StringsKt.trim(reply[0]).toString(), "0")) {
                                    // Available basic layout: 3 image id, 4 gender, 5 location, 6
                                    // star, 7 verified, 8 image available, 9 ignored, 10 ignore
                                    // id, 11 control nickname, 12 presence text, 13 VIP code; it
                                    // needs at least 14 fields.
                                    String profileImageId2 = ViewUtils.nullIfBlank(reply[3]);
                                    String gender2 = ViewUtils.nullIfBlank(reply[4]);
                                    String location2 = ViewUtils.nullIfBlank(reply[5]);
                                    app.db.StarLevel star2 = StarLevel.parse(reply[6]);
                                    boolean verified2 = Intrinsics.areEqual("1", StringsKt.trim(reply[7]).toString());
                                    boolean profileImageAvailable2 = Intrinsics.areEqual("1", StringsKt.trim(reply[8]).toString());
                                    boolean isIgnored2 = Intrinsics.areEqual("1", StringsKt.trim(reply[9]).toString());
                                    String ignoreId2 = ViewUtils.nullIfBlank(reply[10]);
                                    ControlNick controlNickname4 = new ControlNick(reply[11]);
                                    String presenceText2 = ViewUtils.nullIfBlank(reply[12]);
                                    app.model.vip.VipStatus vip2 = VipStatus.fromCode(reply[13]);
                                    Intrinsics.areEqual(controlNickname, controlNickname4);
                                    // Status, age, lookingFor and relationship are not in the
                                    // basic format and are passed as null.
                                    return ParseResult.factory.ofValue(new ProfileResult(
                                            Either.factory.leftOf(
                                                    new RoomMemberProfile(controlNickname4, displayNickname3, presenceText2, profileImageId2, profileImageAvailable2, gender2, location2, star2, verified2, isIgnored2, ignoreId2, null, vip2, null, null, null)),
                                            null,
                                            2,
                                            null
                                    ));
                                } else {
                                    String message2;
                                    ControlNick controlNickname5;
                                    // Same unavailable layout as the extended branch: the message
                                    // is at 3 only when there are five or more fields.
                                    if (reply.length >= 5) {
                                        message2 = reply[3];
                                        controlNickname5 = new ControlNick(reply[4]);
                                    } else {
                                        controlNickname5 = new ControlNick(reply[3]);
                                        message2 = null;
                                    }
                                    Intrinsics.areEqual(controlNickname, controlNickname5);
                                    return ParseResult.factory.ofValue(new ProfileResult(Either.factory.rightOf(new RoomMemberProfileUnavailable(controlNickname5, displayNickname3, message2)), null, 2, null));
                                }
                            } else {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                        }
                    }
                }

        );
    }


    /**
     * Returns null for a field that nullIfBlank reduces to null; other text must be a valid int,
     * so "27" gives 27 and "n/a" throws NumberFormatException, failing the parse.
     */
    private static Integer parseIntOrNull(String field) {
        String value = ViewUtils.nullIfBlank(field);
        return value == null ? null : Integer.valueOf(Integer.parseInt(value));
    }

    // Accepts a reply only if it belongs to the requested room and member.
    public static final boolean matchesProfileResponse(
            final VersionedRoomId roomId,
            final ControlNick controlNickname,
            final String command,
            final String[] reply
    ) {

        Intrinsics.checkNotNullParameter(command, "command");

        // Extended reply: the room must equal reply field 1, and the nickname is read where the
        // parser reads it: field 14 when the status is "0", else field 4 or 3 depending on whether
        // there are five fields.
        if (StringsKt.startsWith(command, "CRUPEGR", false)) {

            if (reply != null) {

                boolean roomMatches =
                        Intrinsics.areEqual(
                                roomId,
                                new VersionedRoomId(reply[1])
                        );

                boolean controlNicknameMatches =
                        Intrinsics.areEqual(
                                StringsKt.trim(reply[0]).toString(),
                                "0"
                        ) ? (
                                Intrinsics.areEqual(
                                        controlNickname,
                                        new ControlNick(reply[14])
                                )
                        ) : (
                                Intrinsics.areEqual(
                                        controlNickname,
                                        (
                                                reply.length >= 5
                                                        ? new ControlNick(reply[4])
                                                        : new ControlNick(reply[3])
                                        )
                                )
                        );

                // Both room and nickname must match; a reply for the right member in another room
                // is rejected.
                return roomMatches && controlNicknameMatches;
            }

            // A matching command without reply fields throws instead of returning false.
            throw new IllegalArgumentException("Required value was null.");
        }

        // Basic reply: same rules, except that an available profile carries its control nickname
        // in field 11.
        if (StringsKt.startsWith(command, "CRUPGR", false)) {

            if (reply != null) {

                boolean roomMatches =
                        Intrinsics.areEqual(
                                roomId,
                                new VersionedRoomId(reply[1])
                        );

                boolean controlNicknameMatches =
                        Intrinsics.areEqual(
                                StringsKt.trim(reply[0]).toString(),
                                "0"
                        ) ? (
                                Intrinsics.areEqual(
                                        controlNickname,
                                        new ControlNick(reply[11])
                                )
                        ) : (
                                Intrinsics.areEqual(
                                        controlNickname,
                                        (
                                                reply.length >= 5
                                                        ? new ControlNick(reply[4])
                                                        : new ControlNick(reply[3])
                                        )
                                )
                        );

                return roomMatches && controlNicknameMatches;
            }

            throw new IllegalArgumentException("Required value was null.");
        }

        // Any other command never matches this request.
        return false;
    }
}
