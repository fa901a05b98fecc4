/*
 * Represents a star level as an int from -1 to 19, validated by the factory held in Companion, and
 * maps each value to small and large drawable resource ids. It is written to a Parcel as a single
 * int and serialized with kotlinx.serialization as an object with one required field, starLevel.
 * Equality and hashing use the int value alone, so separately created instances with the same
 * value compare equal.
 */
package app.db;

import kotlinx.serialization.internal.PluginExceptionsKt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import app.resources.DrawableIds;

public final class StarLevel implements Parcelable {

	/**
	 * Companion must be initialized before the constants below, because Java runs static
	 * initializers in textual order and each constant calls Companion.of.
	 */
	public static final StarLevelFactory Companion = new StarLevelFactory();
	public static final Parcelable.Creator<StarLevel> CREATOR = new StarLevelCreator();
	/**
	 * -1 is the unranked level; 0 is offline, 10 ultimate, 16 moderator, 17 global moderator and
	 * 18 staff.
	 */
	private static final StarLevel UNRANKED = Companion.of(-1);
	private static final StarLevel OFFLINE = Companion.of(0);
	private static final StarLevel ULTIMATE = Companion.of(10);
	private static final StarLevel STAFF = Companion.of(18);
	private static final StarLevel MODERATOR = Companion.of(16);
	private static final StarLevel GLOBAL_MODERATOR = Companion.of(17);

	private final int value;

	// Used by the serializer; bit 0 of seenFields is set when the value was read.
	public StarLevel(int seenFields, int value, kotlinx.serialization.internal.SerializationConstructorMarker marker) {
		// Bit 0 set means the starLevel field was decoded. If it is clear, the plugin helper
		// throws MissingFieldException naming the descriptor.
		if (1 != (seenFields & 1)) {
			PluginExceptionsKt.throwMissingFieldException(seenFields, 1, StarLevelSerializer.INSTANCE.getDescriptor());
		}
		this.value = value;
	}

	/**
	 * Performs no range check, unlike Companion.of, and the Parcel path constructs through here
	 * with whatever int it reads.
	 */
	public StarLevel(int value) {
		this.value = value;
	}

	public static StarLevel of(int value) {
		return Companion.of(value);
	}

	public static StarLevel parse(String value) {
		return Companion.parse(value);
	}

	public static StarLevel getOffline() {
		return Companion.getOffline();
	}

	public static void writeSelf(StarLevel self, kotlinx.serialization.encoding.CompositeEncoder output, kotlinx.serialization.descriptors.SerialDescriptor descriptor) {
		// Writes the int at element index 0, matching the single element declared in the
		// descriptor.
		output.encodeIntElement(descriptor, 0, self.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StarLevel)) {
			return false;
		}
		StarLevel other = (StarLevel) obj;
		// Compares values only; hashCode returns the same int, so equal levels hash equally.
		return value == other.value;
	}

	public final int getLargeIconResId() {
		return Companion.getLargeStringResource(value);
	}

	@Override
	public int hashCode() {
		return value;
	}

	// Levels from master (9) upwards
	public final boolean isAtLeastMaster() {
		return value >= 9;
	}

	public final int getIconResId() {
		return Companion.getStringResource(value);
	}

	public final int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "StarLevel(value=" + value + ")";
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.value);
	}

	public static final class StarLevelFactory {
		private StarLevelFactory() {

		}

		public final StarLevel of(int value) {
			// Valid values run from -1 through 19 inclusive; for example, 19 is accepted and 20
			// throws IllegalArgumentException.
			if (!(-1<=value&&value<20)) {
				throw new IllegalArgumentException(value + " is not a valid value for a star level.");
			}
			return new StarLevel(value);
		}

		public final StarLevel getUnranked() {
			return UNRANKED;
		}

		public final StarLevel getOffline() {
			return OFFLINE;
		}

		public final StarLevel parse(String value) {
			try {
				// A NumberFormatException, such as for "abc" or null, is rethrown as
				// IllegalArgumentException with the star-level message. Out-of-range numbers
				// already throw that type from of.
				return of(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(value + " is not a valid value for a star level.");
			}
		}

		public final int getStringResource(int starLevelValue) {
			// -1 yields 0 from getZero, meaning no drawable; any value outside -1..19 falls back
			// to the offline icon.
			switch(starLevelValue) {
				case -1:
					return CompatUtils.getZero();
				case 0:
					return DrawableIds.star_offline;
				case 1:
					return DrawableIds.star_novice;
				case 2:
					return DrawableIds.star_amateur;
				case 3:
					return DrawableIds.star_senior;
				case 4:
					return DrawableIds.star_enthusiast;
				case 5:
					return DrawableIds.star_professional;
				case 6:
					return DrawableIds.star_expert;
				case 7:
					return DrawableIds.star_leader;
				case 8:
					return DrawableIds.star_veteran;
				case 9:
					return DrawableIds.star_master;
				case 10:
					return DrawableIds.star_ultimate;
				case 11:
					return DrawableIds.star_sapphire;
				case 12:
					return DrawableIds.star_emerald;
				case 13:
					return DrawableIds.star_ruby;
				case 14:
					return DrawableIds.star_diamond;
				case 15:
					return DrawableIds.star_black_diamond;
				case 16:
					return DrawableIds.star_moderator;
				case 17:
					return DrawableIds.star_global_moderator;
				case 18:
					return DrawableIds.star_staff;
				case 19:
					return DrawableIds.star_unreachable;
				default:
					return DrawableIds.star_offline;
			}
		}

		/**
		 * Same mapping as getStringResource using the large variants, except that 19 also yields
		 * 0, so level 19 has a small icon but no large one.
		 */
		public final int getLargeStringResource(int starLevelValue) {
			switch(starLevelValue) {
				case -1:
					return CompatUtils.getZero();
				case 0:
					return DrawableIds.star_offline_large;
				case 1:
					return DrawableIds.star_novice_large;
				case 2:
					return DrawableIds.star_amateur_large;
				case 3:
					return DrawableIds.star_senior_large;
				case 4:
					return DrawableIds.star_enthusiast_large;
				case 5:
					return DrawableIds.star_professional_large;
				case 6:
					return DrawableIds.star_expert_large;
				case 7:
					return DrawableIds.star_leader_large;
				case 8:
					return DrawableIds.star_veteran_large;
				case 9:
					return DrawableIds.star_master_large;
				case 10:
					return DrawableIds.star_ultimate_large;
				case 11:
					return DrawableIds.star_sapphire_large;
				case 12:
					return DrawableIds.star_emerald_large;
				case 13:
					return DrawableIds.star_ruby_large;
				case 14:
					return DrawableIds.star_diamond_large;
				case 15:
					return DrawableIds.star_black_diamond_large;
				case 16:
					return DrawableIds.star_moderator_large;
				case 17:
					return DrawableIds.star_global_moderator_large;
				case 18:
					return DrawableIds.star_staff_large;
				case 19:
					return CompatUtils.getZero();
				default:
					return DrawableIds.star_offline_large;
			}
		}

		public final Drawable createIconDrawable(Context context, int starLevelValue, float sizeDIP) {
			// The returned drawable gets square bounds of sizePX on each side; a null lookup
			// result is reported as IllegalArgumentException.
			int sizePX = ViewUtils.dipToPixelsInt(context.getResources(), sizeDIP);
			Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, getStringResource(starLevelValue));
			if (drawable == null) {
				throw new IllegalArgumentException("Required value was null.");
			}
			drawable.setBounds(0, 0, sizePX, sizePX);
			return drawable;
		}

		public final kotlinx.serialization.KSerializer serializer() {
			return StarLevel.StarLevelSerializer.INSTANCE;
		}
	}

	public static final class StarLevelCreator implements Parcelable.Creator<StarLevel> {
		@Override
		public final StarLevel createFromParcel(Parcel parcel) {
			// Reads back the one int written by writeToParcel.
			return new StarLevel(parcel.readInt());
		}

		@Override
		public final StarLevel[] newArray(int size) {
			return new StarLevel[size];
		}
	}

	public static final class StarLevelSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
		private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;
		public static final StarLevel.StarLevelSerializer INSTANCE;

		static {
			INSTANCE = new StarLevel.StarLevelSerializer();
			// Uses the serial name utils.StarLevel with one element. Passing false to addElement
			// marks starLevel as required, so in JSON the form is {"starLevel":5}.
			kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("utils.StarLevel", INSTANCE, 1);
			pluginDescriptor.addElement("starLevel", false);
			descriptor = pluginDescriptor;
		}

		private StarLevelSerializer() {}

		@Override
		public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
			return descriptor;
		}

		@Override
		public kotlinx.serialization.KSerializer[] typeParametersSerializers() {
			return kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
		}

		@Override
		public final kotlinx.serialization.KSerializer[] childSerializers() {
			// The single element is encoded with the built-in int serializer.
			return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.IntSerializer.INSTANCE};
		}

		@Override
		public void serialize(kotlinx.serialization.encoding.Encoder encoder, Object obj) {
			// Untyped entry point required by the serializer interface; it casts and delegates to
			// the typed overload.
			this.serialize(encoder, (StarLevel) obj);
		}

		@Override
		public final StarLevel deserialize(kotlinx.serialization.encoding.Decoder decoder) {
			kotlinx.serialization.descriptors.SerialDescriptor descriptor = StarLevelSerializer.descriptor;
			kotlinx.serialization.encoding.CompositeDecoder input = decoder.beginStructure(descriptor);
			// valueRead tracks whether element 0 appeared and becomes bit 0 of seenFields for the
			// marker constructor.
			var valueRead = false;
			var value = 0;
			int index;
			// When o() is true, the single field is read directly at index 0. Otherwise indices
			// from f() are consumed until -1, and an unknown index throws kotlinx.serialization.UnknownFieldException.
			if (input.decodeSequentially()) {
				value = input.decodeIntElement(descriptor, 0);
				valueRead = true;
			} else {
				boolean doneReading = false;
				while (!doneReading) {
					index = input.decodeElementIndex(descriptor);
					switch(index) {
						// -1 marks the end of the structure's elements.
						case -1:
							doneReading = true;
							break;
						case 0:
							value = input.decodeIntElement(descriptor, 0);
							valueRead = true;
							break;
						default:
							throw new kotlinx.serialization.UnknownFieldException(index);
					}
				}
			}
			input.endStructure(descriptor);
			// A missing starLevel, for example in an empty object, passes 0 as seenFields and
			// makes the constructor throw MissingFieldException.
			return new StarLevel(valueRead?1:0, value, null);
		}

		public final void serialize(kotlinx.serialization.encoding.Encoder encoder, StarLevel value) {
			kotlinx.serialization.descriptors.SerialDescriptor descriptor = StarLevelSerializer.descriptor;
			kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
			// Opening and closing the structure around writeSelf produces the one-field object
			// that deserialize expects.
			StarLevel.writeSelf(value, output, descriptor);
			output.endStructure(descriptor);
		}
	}


}
