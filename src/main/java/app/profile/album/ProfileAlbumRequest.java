package app.profile.album;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;
import app.db.ViewUtils;
import app.db.Either;
import app.db.Jid;
import app.media.IdAndHash;
import app.profile.ProfileAlbumImage;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kotlin.text.StringsKt;

import io.reactivex.rxjava3.core.Single;

public abstract class ProfileAlbumRequest {
    public static final Single fetchAlbum(CommandRegistry requestHandler, Jid jid) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(jid, "jid");
        Request request = requestHandler.createRequest()
                .setCommandName("PAIG")
                .setArgs("PAIGR")
                .setPrefixed(true)
                .addStringArg(jid.getLocalPart());
        Intrinsics.checkNotNullExpressionValue(request, "addParameter(...)");
        
        return RequestAdapters.toSingle(request, new ResponseParser() {
            @Override
            public ParseResult parse(String responseCommand, String[] args) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                if (args == null) {
                    throw new IllegalArgumentException("Required value was null.");
                } else {
                    int resultCode = Integer.parseInt(args[0]);
                    Jid responseJid = Jid.parse(args[1]);
                    Intrinsics.areEqual(jid, responseJid);
                    if (resultCode != 0) {
                        return ParseResult.factory.ofValue(new ProfileAlbumResult(Either.factory.rightOf(new ProfileAlbumError(jid, resultCode))));
                    } else if (args.length < 3) {
                        return ParseResult.factory.ofValue(new ProfileAlbumResult(Either.factory.rightOf(new ProfileAlbumError(jid, 2))));
                    } else {
                        List<ProfileAlbumImage> images = new ArrayList();
                        int sizeCap = Integer.parseInt(args[2]);
                        if (sizeCap > 0 && args.length > 3) {
                            int i = 3;
                            for (int length = (args.length); i < length; ++i) {
                                List split = StringsKt.split(args[i], new String[]{"\u0002"}, false, 0);
                                int imageIndex = Integer.parseInt((String) split.get(0));
                                String id = ViewUtils.nullIfBlank((String) split.get(1));
                                String hash = ViewUtils.nullIfBlank((String) split.get(2));
                                if (ViewUtils.hasText(id) && ViewUtils.hasText(hash)) {
                                    if (id == null) {
                                        throw new IllegalArgumentException("Required value was null.");
                                    } else if (hash == null) {
                                        throw new IllegalArgumentException("Required value was null.");
                                    } else {
                                        images.add(new ProfileAlbumImage(imageIndex, new IdAndHash(id, hash)));
                                    }
                                }
                            }
                        }
                        if (images.size() > 1) {
                            CollectionsKt.sortWith(images, new ImageOrderComparator());
                        }
                        // keep at most sizeCap images and drop those whose index lies outside it
                        while (images.size() > sizeCap) {
                            images.remove(CollectionsKt.getLastIndex(images));
                        }
                        ListIterator iterator = images.listIterator();
                        while (iterator.hasNext()) {
                            if (((ProfileAlbumImage) iterator.next()).index >= sizeCap) {
                                iterator.remove();
                            }
                        }
                        return ParseResult.factory.ofValue(new ProfileAlbumResult(Either.factory.leftOf(new ProfileAlbum(jid, sizeCap, CollectionsKt.toList(images)))));
                    }
                }
            }
        });
    }
}
