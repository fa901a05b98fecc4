/*
 * Immutable value key that pairs a local id with an album index, with equality and hashing defined
 * over both fields. ImageSet builds one per item from its serial number and the item's index.
 */
package app.image;

public final class AlbumImageKey {
    public final int localId;
    public final int albumIndex;

    public AlbumImageKey(int local_id, int album_index)
    {
        localId = local_id;
        albumIndex = album_index;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlbumImageKey)) {
            return false;
        }
        AlbumImageKey otherKey = (AlbumImageKey)other;
        if (localId != otherKey.localId) {
            return false;
        }
        return albumIndex == otherKey.albumIndex;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields as localId*31 + albumIndex, wrapping on int overflow; for example
        // (2, 5) hashes to 67.
        int _localId = localId;
        return (_localId * 31) + albumIndex;
    }

    @Override
    public String toString()
    {
        return "AlbumImageKey(localId=" + localId + ", albumIndex=" + albumIndex + ")";
    }
}
