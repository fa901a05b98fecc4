/*
 * Holds one permission request: its request code, the callback that receives the outcome, and the
 * set of permission names, which must not be empty. It can be written to an Android Parcel and
 * rebuilt from one, with the callback carried as a Serializable. Equality and hashing cover all
 * three fields. hasSamePermissions compares only the permission sets, and the view model uses it
 * to find duplicate requests.
 */
package permissions;

import kotlin.jvm.functions.Function1;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PermissionRequest implements Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes: int code, serialized callback, int count,
     * then that many strings. Changing one side without the other breaks unparceling.
     */
    public static final Creator<PermissionRequest> CREATOR = new Creator<>() {
        @Override
        public PermissionRequest createFromParcel(Parcel parcel) {
            var requestCode = parcel.readInt();
            // The serialized object is cast back to Function1, so anything else in that slot fails
            // here with a ClassCastException.
            var callback = (Function1) parcel.readSerializable();
            var permissionCount = parcel.readInt();
            // LinkedHashSet keeps the written order. A count of 0 gives an empty set, which the
            // constructor rejects with IllegalArgumentException.
            var permissions = new LinkedHashSet<String>(permissionCount);
            for (var i = 0; i != permissionCount; i++) {
                permissions.add(parcel.readString());
            }

            return new PermissionRequest(requestCode, callback, permissions);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    public final int requestCode;
    public final Function1 callback;
    public final Set<String> permissions;

    /**
     * @param requestCode Request code used for the permission request
     * @param callback    Callback receiving a PermissionResults object
     * @param permissions Set of strings describing which permissions were requested
     */
    public PermissionRequest(int requestCode, Function1 callback, Set<String> permissions) {
        // Both checks run before any field is assigned, so a null callback or set fails with the
        // parameter's name.
        Intrinsics.checkNotNullParameter(callback, "callback");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        this.requestCode = requestCode;
        this.callback = callback;
        this.permissions = permissions;

        // Runs after the fields are set, but the object is never returned, so an empty permission
        // set always fails construction.
        if (permissions.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final Function1 getCallback() {
        return callback;
    }

    public final Set<String> getPermissions() {
        return permissions;
    }

    public final boolean hasSamePermissions(PermissionRequest other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // For sets, containing all the other's elements plus equal size means the sets are equal.
        // {A,B} against {B,A} gives true; {A,B} against {A} passes containsAll but fails on size 2
        // versus 1.
        return permissions.containsAll(other.permissions) && permissions.size() == other.permissions.size();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionRequest)) {
            return false;
        }
        var otherRequest = (PermissionRequest) other;
        if (requestCode != otherRequest.requestCode) {
            return false;
        }
        // Callbacks compare with equals, so two requests built with separate anonymous callbacks
        // are unequal unless the callback class overrides equals.
        if (!Intrinsics.areEqual(callback, otherRequest.callback)) {
            return false;
        }
        return Intrinsics.areEqual(permissions, otherRequest.permissions);
    }

    @Override
    public int hashCode() {
        var result = requestCode;
        // The callback is non-null after construction, so hashCode is called directly; the same
        // three fields feed equals.
        result = result * 31 + callback.hashCode();
        return result * 31 + permissions.hashCode();
    }

    @Override
    public String toString() {
        var requestCode = this.requestCode;
        var callback = this.callback;
        var permissions = this.permissions;
        return "PermissionRequest(requestCode=" + requestCode + ", callback=" + callback + ", permissions=" + permissions + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeInt(requestCode);
        // The cast requires the callback to implement Serializable, and the reading side restores
        // it with readSerializable.
        parcel.writeSerializable((Serializable) callback);
        // The count goes before the names so the reader knows how many strings follow.
        parcel.writeInt(permissions.size());
        for (var str : permissions) {
            parcel.writeString(str);
        }
    }
}
