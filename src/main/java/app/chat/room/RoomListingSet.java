/*
 * An ordered list of listing types with no repeats, written as wire names joined by "-" and
 * parceled as a string array of those names. The string and varargs constructors reject repeated
 * types, and the single-type constructor rejects REJOIN. The extending constructor appends one
 * type, unless the set already ends in REJOIN; then it copies the set unchanged. Reading from a
 * Parcel rebuilds the array from the wire names without checking for repeats.
 */
package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.ViewUtils;

public class RoomListingSet implements Parcelable
{
    private final ListingType[] listings;
    public static final Parcelable.Creator<RoomListingSet> CREATOR = new Parcelable.Creator<RoomListingSet>() {
        public RoomListingSet createFromParcel(final Parcel parcel) {
            return new RoomListingSet(parcel);
        }
        
        public RoomListingSet[] newArray(final int size) {
            return new RoomListingSet[size];
        }
    };
    
    public RoomListingSet(final String str) {
        // For example "search-chats" gives SEARCH then ACTIVE_CHATS; String.split drops trailing
        // empty parts, so "search-" yields one part.
        final String[] split = str.split("-");
        // Only an input made entirely of dashes, such as "--", splits into zero parts.
        if (split.length == 0) {
            throw new IllegalArgumentException();
        }
        final ListingType[] listings = new ListingType[split.length];
        for (int i = 0; i < split.length; ++i) {
            listings[i] = ListingType.fromWireName(split[i]);
            // Each type is compared against all earlier ones, so "search-search" throws on its
            // second part.
            for (int j = 0; j < i; ++j) {
                if (listings[i] == listings[j]) {
                    throw new IllegalArgumentException();
                }
            }
        }
        this.listings = listings;
    }
    
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        // Rejoins the wire names with "-", so [TREE_LISTING, SEARCH] gives "roomsListing-search",
        // which the string constructor parses back in the same order.
        final StringBuilder sb = new StringBuilder(this.listings[0].getWireName());
        if (this.listings.length > 1) {
            for (int i = 1; i < this.listings.length; ++i) {
                sb.append("-");
                sb.append(this.listings[i].getWireName());
            }
        }
        return sb.toString();
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        final String[] array = new String[this.listings.length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.listings[i].getWireName();
        }
        parcel.writeStringArray(array);
    }
    
    public RoomListingSet(final ListingType... array) {
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < i; ++j) {
                if (array[i] == array[j]) {
                    throw new IllegalArgumentException();
                }
            }
        }
        this.listings = app.db.CompatUtils.copyArray(ListingType.class, array, array.length);
    }
    
    public RoomListingSet(final ListingType listingType) {
        // REJOIN cannot start a set through this constructor.
        if (listingType == ListingType.REJOIN) {
            throw new IllegalArgumentException();
        }
        this.listings = new ListingType[] { listingType };
    }
    
    public RoomListingSet(final RoomListingSet set, final ListingType listingType) {
        // A set ending in REJOIN ignores the new type, even one it already holds, and keeps its
        // order.
        if (set.listings[set.listings.length - 1] == ListingType.REJOIN) {
            this.listings = app.db.CompatUtils.copyArray(ListingType.class, set.listings, set.listings.length);
            return;
        }
        final ListingType[] listings = set.listings;
        for (int length = listings.length, i = 0; i < length; ++i) {
            // A type already in the set throws, so appending never creates a repeat.
            if (listings[i] == listingType) {
                throw new IllegalArgumentException();
            }
        }
        final ListingType[] copyArray = app.db.CompatUtils.copyArray(ListingType.class, set.listings, set.listings.length + 1);
        // The new type goes last: appending SEARCH to [TREE_LISTING] gives "roomsListing-search".
        copyArray[copyArray.length - 1] = listingType;
        this.listings = copyArray;
    }
    
    public RoomListingSet(final Parcel parcel) {
        final String[] stringArray = parcel.createStringArray();
        this.listings = new ListingType[stringArray.length];
        for (int i = 0; i < stringArray.length; ++i) {
            this.listings[i] = ListingType.fromWireName(stringArray[i]);
        }
    }
    
    public enum ListingType
    {
        RECOMMENDED_LISTING("recommended"), 
        TREE_LISTING("roomsListing"), 
        SEARCH("search"), 
        ACTIVE_CHATS("chats"), 
        FASTLANE("fastlane"), 
        @Deprecated
        MEET_SOMEONE("meetSomeone"), 
        REJOIN("rejoin"), 
        NOTIFICATION("notification"), 
        APP_SHARE("appShare"), 
        INTERNAL("internal");
        
        private final String value;
        
        private ListingType(final String value) {
            this.value = value;
        }
        
        public static ListingType fromWireName(final String s) {
            // Strings that fail ViewUtils.hasLength are rejected before any lookup.
            if (!ViewUtils.hasLength(s)) {
                throw new IllegalArgumentException();
            }
            final ListingType[] values = values();
            for (int length = values.length, i = 0; i < length; ++i) {
                final ListingType listingType = values[i];
                // Matching is exact and case-sensitive, so "Search" matches nothing and throws.
                if (s.equals(listingType.getWireName())) {
                    return listingType;
                }
            }
            throw new IllegalArgumentException();
        }
        
        public String getWireName() {
            return this.value;
        }
        
        @Override
        public String toString() {
            // Returns the wire name, so concatenating a type into a string gives its wire form,
            // for example "fastlane".
            return this.value;
        }
    }
}
