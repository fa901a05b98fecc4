package app.share;

import android.net.Uri;

import java.util.Objects;

/**
 * What a room join gives for sharing the room: the image to share (null when the server sent none)
 * and the text that goes with it.
 */
public final class ShareLinkData {
    private final Uri uri;
    private final String text;

    public ShareLinkData(Uri uri, String text) {
        this.uri = uri;
        this.text = text;
    }

    public Uri getUri() {
        return uri;
    }

    public String getText() {
        return text;
    }

    /** A room can be shared only when there is an image to share. */
    public boolean isShareable() {
        return uri != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShareLinkData)) {
            return false;
        }
        ShareLinkData that = (ShareLinkData) o;
        return Objects.equals(uri, that.uri) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, text);
    }

    @Override
    public String toString() {
        return "ShareLinkData(uri=" + uri + ", text=" + text + ")";
    }
}
