/*
 * Represents a browser path in two forms, a string with a separator character before every segment
 * and the array of those segments. The three public constructors build the same string form from a
 * raw string, from an array, or from a parent path plus one segment. Equality, hashing, toString
 * and parceling use only the string, and a parcel is read back through the string constructor,
 * which splits the string again.
 */
package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.CompatUtils;

public class BrowserPath implements Parcelable {
    private final String value;
    private final String[] segments;

    public static final Parcelable.Creator<BrowserPath> CREATOR = new Parcelable.Creator<BrowserPath>() {
        @Override
        public BrowserPath createFromParcel(Parcel p) {
            return new BrowserPath(p);
        }

        @Override
        public BrowserPath[] newArray(int size) {
            return new BrowserPath[size];
        }
    };

    /**
     * Drops the first character whatever it is and splits the rest on the separator, so separator,
     * "a", separator, "b" gives ["a", "b"]. An empty string makes substring throw, and
     * String.split discards trailing empty segments.
     */
    public BrowserPath(String path) {
        this.value = path;
        this.segments = path.substring(1).split(String.valueOf('\u001f'));
    }

    public BrowserPath(String[] segments) {
        StringBuilder builder = new StringBuilder();
        String[] newSegments = new String[segments.length];
        for (int i = 0; i < segments.length; i++) {
            builder.append('\u001f');
            builder.append(segments[i]);
            newSegments[i] = segments[i];
        }
        this.value = builder.toString();
        this.segments = newSegments;
    }

    /**
     * A null parent yields a one-segment path; otherwise the parent's segments are copied and the
     * new one appended, so the result has parent.segments.length + 1 entries.
     */
    public BrowserPath(BrowserPath parent, String segment) {
        if (parent == null) {
            this.value = "\u001f" + segment;
            this.segments = new String[] {segment};
        } else {
            StringBuilder builder = new StringBuilder();
            String[] newSegments = new String[parent.segments.length + 1];
            // copy the parent's segments
            for (int i = 0; i < parent.segments.length; i++) {
                newSegments[i] = parent.segments[i];
                builder.append('\u001f');
                builder.append(newSegments[i]);
            }
            // then append the separator and the new last segment
            builder
                    .append('\u001f')
                    .append(segment);
            newSegments[parent.segments.length] = segment;
            this.value = builder.toString();
            this.segments = newSegments;
        }
    }

    private BrowserPath(Parcel parcel) {
        this(parcel.readString());
    }

    public String getLastSegment() {
        // An empty array passed to the String[] constructor leaves no segment, and this index then
        // throws.
        return this.segments[this.segments.length - 1];
    }

    public String[] getSegments() {
        return CompatUtils.copyArray(String.class, this.segments, this.segments.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BrowserPath)) {
            return false;
        }
        BrowserPath otherPath = (BrowserPath) other;
        return this.value.equals(otherPath.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
    }
}
