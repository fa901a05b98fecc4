package app.rennefen;

import N7.q_2;
import N7.u_2;
import N7.y_2;

import b8.m_2;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import app.db.ChatUiUtils;
import app.db.Either;

import app.profile.ProfileAlbumImage;
import app.media.IdAndHash;

import l7.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class RenneFenAlbumRequest {
    public static final t_2 fetchRenneFenAlbum(CommandRegistry requestHandler, RoomPath roomPath, VersionedRoomId roomId, ControlNick controlNickname) {
        m_2.e(requestHandler, "requestHandler");
        m_2.e(roomPath, "roomPath");
        m_2.e(roomId, "roomId");
        m_2.e(controlNickname, "controlNickname");
        Request request = requestHandler.createRequest().setCommandName("CRPAIG").setArgs("CRPAIGR").setPrefixed(true).addParameter(roomId.toString()).addParameter(controlNickname.toString());
        m_2.d(request, "addParameter(...)");
        return RequestAdapters.toSingle(request, new ResponseParser() {
            @Override
            public ParseResult parse(String responseCommand, String[] values) {
                m_2.e(responseCommand, "responseCommand");
                if (values == null) {
                    throw new IllegalArgumentException("Required value was null.");
                } else {
                    VersionedRoomId receivedRoomId = new VersionedRoomId(values[0]);
                    m_2.a(roomId, receivedRoomId);
                    ControlNick controlNick = new ControlNick(values[1]);
                    m_2.a(controlNickname, controlNick);
                    int resultCode = Integer.parseInt(values[2]);
                    if (resultCode != 0) {
                        return ParseResult.Companion.success(new EitherHolder(Either.Companion.left(new RenneFenAlbumError(roomPath, roomId, controlNickname, resultCode))));
                    } else if (values.length < 4) {
                        return ParseResult.Companion.success(new EitherHolder(Either.Companion.left(new RenneFenAlbumError(roomPath, roomId, controlNickname, 3))));
                    } else {
                        List images = new ArrayList();
                        int sizeCap = Integer.parseInt(values[3]);
                        if (sizeCap > 0 && values.length > 4) {
                            int count = values.length;

                            // Each entry holds index, id and hash joined by a control character
                            for(int i = 4; i < count; ++i) {
                                List parts = j8.t_2.g0(values[i], new String[]{"\u0002"}, false, 0, 6, null);
                                int index = Integer.parseInt((String)parts.get(0));
                                String id = ChatUiUtils.nullIfBlank((String)parts.get(1));
                                String hash = ChatUiUtils.nullIfBlank((String)parts.get(2));
                                if (ChatUiUtils.hasText(id) && ChatUiUtils.hasText(hash)) {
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
                            u_2.u(images, new ImageOrderComparator());
                        }

                        while(images.size() > sizeCap) {
                            images.remove(q_2.j(images));
                        }

                        ListIterator iterator = images.listIterator();

                        while(iterator.hasNext()) {
                            ProfileAlbumImage image = (ProfileAlbumImage)iterator.next();
                            if (image.index >= sizeCap) {
                                iterator.remove();
                            }
                        }

                        return ParseResult.Companion.success(new EitherHolder(Either.Companion.right(new RenneFenAlbum(roomPath, roomId, controlNickname, sizeCap, y_2.c0(images)))));
                    }
                }
            }
        });
    }
}
