package app.share;

import android.net.Uri;

import java.util.Objects;

/**
 * A link to share and the text placed before it (for example a room's share link and its
 * description). Without a link there is nothing to share.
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

    public boolean isShareable() {
        return uri != null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShareLinkData)) {
            return false;
        }
        ShareLinkData that = (ShareLinkData) other;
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
