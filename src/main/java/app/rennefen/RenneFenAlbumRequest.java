package app.rennefen;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import app.db.ViewUtils;
import app.db.Either;

import app.profile.ProfileAlbumImage;
import app.media.IdAndHash;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class RenneFenAlbumRequest {
    public static final Single fetchRenneFenAlbum(CommandRegistry requestHandler, RoomPath roomPath, VersionedRoomId roomId, ControlNick controlNickname) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Request request = requestHandler.createRequest().setCommandName("CRPAIG").setArgs("CRPAIGR").setPrefixed(true).addStringArg(roomId.toString()).addStringArg(controlNickname.toString());
        Intrinsics.checkNotNullExpressionValue(request, "addParameter(...)");
        return RequestAdapters.toSingle(request, new ResponseParser() {
            @Override
            public ParseResult parse(String responseCommand, String[] values) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                if (values == null) {
                    throw new IllegalArgumentException("Required value was null.");
                } else {
                    VersionedRoomId receivedRoomId = new VersionedRoomId(values[0]);
                    Intrinsics.areEqual(roomId, receivedRoomId);
                    ControlNick controlNick = new ControlNick(values[1]);
                    Intrinsics.areEqual(controlNickname, controlNick);
                    int resultCode = Integer.parseInt(values[2]);
                    if (resultCode != 0) {
                        return ParseResult.factory.ofValue(new RenneFenAlbumResult(Either.factory.rightOf(new RenneFenAlbumError(roomPath, roomId, controlNickname, resultCode))));
                    } else if (values.length < 4) {
                        return ParseResult.factory.ofValue(new RenneFenAlbumResult(Either.factory.rightOf(new RenneFenAlbumError(roomPath, roomId, controlNickname, 3))));
                    } else {
                        List images = new ArrayList();
                        int sizeCap = Integer.parseInt(values[3]);
                        if (sizeCap > 0 && values.length > 4) {
                            int count = values.length;

                            // Each entry holds index, id and hash joined by a control character
                            for(int i = 4; i < count; ++i) {
                                List parts = kotlin.text.StringsKt.split(values[i], new String[]{"\u0002"}, false, 0);
                                int index = Integer.parseInt((String)parts.get(0));
                                String id = ViewUtils.nullIfBlank((String)parts.get(1));
                                String hash = ViewUtils.nullIfBlank((String)parts.get(2));
                                if (ViewUtils.hasText(id) && ViewUtils.hasText(hash)) {
                                    if (id == null) {
                                        throw new IllegalArgumentException("Required value was null.");
                                    }

                                    if (hash == null) {
                                        throw new IllegalArgumentException("Required value was null.");
                                    }

                                    images.add(new ProfileAlbumImage(index, new IdAndHash(id, hash)));
                                }
                            }
                        }

                        if (images.size() > 1) {
                            CollectionsKt.sortWith(images, new ImageOrderComparator());
                        }

                        while(images.size() > sizeCap) {
                            images.remove(CollectionsKt.getLastIndex(images));
                        }

                        ListIterator iterator = images.listIterator();

                        while(iterator.hasNext()) {
                            ProfileAlbumImage image = (ProfileAlbumImage)iterator.next();
                            if (image.index >= sizeCap) {
                                iterator.remove();
                            }
                        }

                        return ParseResult.factory.ofValue(new RenneFenAlbumResult(Either.factory.leftOf(new RenneFenAlbum(roomPath, roomId, controlNickname, sizeCap, CollectionsKt.toList(images)))));
                    }
                }
            }
        });
    }
}
