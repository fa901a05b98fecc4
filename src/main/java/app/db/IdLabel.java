/*
 * Immutable key/label pair that can travel in a Parcel. Identity comes from the key alone while
 * toString shows the label, so entries display by label but are matched by key.
 */
package app.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class IdLabel implements Parcelable {

	public static final Parcelable.Creator<IdLabel> CREATOR = new Parcelable.Creator<IdLabel>() {

		@Override public IdLabel createFromParcel(final Parcel p) {
			return new IdLabel(p);
		}

		@Override public IdLabel[] newArray(final int size) {
			return new IdLabel[size];
		}

	};

	private final String label;
	private final String key;

	public IdLabel(final String key, final String label) {
		this.label = label;
		this.key = key;
	}

	/**
	 * @param source A Parcel created by a IdLabel object.
	 */
	private IdLabel(@NonNull final Parcel source) {
		// Reads in the same order writeToParcel writes, label first and then key; changing the
		// order on either side would swap the two fields.
		label = source.readString();
		key = source.readString();
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof IdLabel)) return false;
		final IdLabel otherLabel = (IdLabel) obj;
		// Labels are ignored, so two entries with the same key and different labels are equal;
		// hashCode likewise hashes only the key.
		return otherLabel.key.equals(this.key);
	}

	@Override public int hashCode() {
		return key.hashCode();
	}

	@Override public String toString() {
		return label;
	}

	@Override public void writeToParcel(@NonNull final Parcel s, final int flags) {
		//Order!
		s.writeString(label);
		s.writeString(key);
	}

}
