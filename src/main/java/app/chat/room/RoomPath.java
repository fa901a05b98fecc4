package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A link to a room in path format.
 * <p>
 * Path segments are separated by the unit separator character (ASCII 31); any '/' in the
 * input is converted to it.
 */
public class RoomPath implements Parcelable
{

    public static final @NonNull Creator<RoomPath> CREATOR = new Creator<RoomPath>()
    {

        @NonNull
        @Override
        public RoomPath createFromParcel(@NonNull final Parcel source)
        {
            return new RoomPath(source);
        }

        @NonNull
        @Override
        public RoomPath[] newArray(final int size)
        {
            return new RoomPath[size];
        }
    };
    public static String PRIVATE_ROOM_PREFIX = "private_room_";
    @NonNull
    protected final String path;

    /**
     * Construct a room path.
     *
     * @param path string input that may use the '/' separator
     */
    public RoomPath(@NonNull final String path)
    {
        this.path = path.replaceAll("/", String.valueOf('\u001F'));
    }

    /**
     * Reads the path from a {@link Parcel}.
     *
     * @param source source {@link Parcel}
     */
    private RoomPath(@NonNull final Parcel source)
    {
        // Parcelled paths are already converted and are stored without replacement.
        super();
        final String temp = source.readString();
        // A null string in the parcel fails here instead of producing a path with a null value.
        Objects.requireNonNull(temp);
        this.path = temp;
    }

    /**
     * Room name is the last segment of the path; for private rooms it is the whole path.
     *
     * @return room name
     */
    @NonNull
    public String getName()
    {
        // Private rooms are checked first and use the whole path, separators included.
        if (this.isPrivateRoom())
        {
            return path;
        }
        // split drops trailing empty strings. A path ending in the separator yields the segment
        // before it, and "" yields "".
        final String[] split = this.path.split(String.valueOf('\u001F'));
        return split[split.length - 1];
    }

    /**
     * Removes the version number automatically. The original path is returned if there is no version.
     */
    @NonNull
    public RoomPath getResolved()
    {
        // Returns this when there is no numeric suffix or when stripping gives null.
        if (VersionedRoomId.hasNumericSuffix(this))
        {
            final RoomPath clone = VersionedRoomId.stripSuffix(this);

            if (clone != null)
            {
                return clone;
            }
        }

        return this;
    }

    /**
     * Is this a private room?
     *
     * @return true if the path contains the private room prefix or starts with a backtick
     */
    public boolean isPrivateRoom()
    {
        // The prefix counts anywhere in the path, not only at its start.
        return this.path.contains(RoomPath.PRIVATE_ROOM_PREFIX) || this.path.startsWith("`");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RoomPath))
        {
            return false;
        }

        final RoomPath roomPath = (RoomPath) o;

        // Exact comparison of the stored, converted strings. A versioned path never equals its
        // resolved form.
        return this.path.equals(roomPath.path);
    }

    @Override
    public int hashCode()
    {
        return this.path.hashCode();
    }

    @NonNull
    @Override
    public String toString()
    {
        return path;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        dest.writeString(this.path);
    }

}
