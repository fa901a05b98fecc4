/*
 * Wraps a non-blank nickname string, comparing, hashing and ordering it without regard to case
 * while keeping the original spelling for toString and for output. It can be built directly, from
 * an Android Parcel through CREATOR, or from serialized data through ControlNickSerializer, and
 * each path ends in a constructor that rejects a blank value. Case folding always uses Locale.US,
 * so equals, hashCode and compareTo agree with each other and do not change with the device
 * locale.
 */
package app.chat.room;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import app.db.ViewUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class ControlNick implements Comparable<ControlNick>, Parcelable {
    public static final ControlNickCompanion Companion = new ControlNickCompanion(null);
    public static final Parcelable.Creator<ControlNick> CREATOR = new ControlNickCreator();

    /**
     * Keeps the original spelling; it is lowered only for comparisons, never in storage.
     */
    private final String roomsNick;

    /**
     * 0 because the parcel holds only a string and no file descriptors.
     */
    public final int describeContents() {
        return 0;
    }

    public static final class ControlNickCompanion {

        private ControlNickCompanion() {}

        public ControlNickCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<ControlNick> serializer() {
            return ControlNick.ControlNickSerializer.INSTANCE;
        }
    }

    /**
     * Singleton serializer with one element, roomsNick, under the serial name
     * models.rooms.ControlNick; the static block creates INSTANCE before the descriptor that
     * refers to it.
     */
    public static final class ControlNickSerializer implements GeneratedSerializer<ControlNick> {
        public static final ControlNickSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        private ControlNickSerializer() {
        }

        public final void serialize(Encoder encoder, ControlNick value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            ControlNick.write$Self(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final KSerializer<?>[] childSerializers() {
            return new KSerializer[]{StringSerializer.INSTANCE};
        }

        /**
         * Reads the single string element either directly in sequential mode or through the index
         * loop; a missing element leaves bit 0 of seen clear, so the constructor throws, and a
         * blank one fails the blank check.
         */
        public final ControlNick deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            String roomsNick = null;
            int seen = 0;
            if(compositeDecoder.decodeSequentially()) {
                roomsNick = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                seen = 1;
            } else {
                boolean reading = true;

                while(reading) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    switch(index) {
                        // End of structure; any index other than 0 throws UnknownFieldException.
                        case -1:
                            reading = false;
                            break;
                        case 0:
                            roomsNick = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                            seen |= 1;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }
                }
            }

            compositeDecoder.endStructure(serialDescriptor);
            return new ControlNick(seen, roomsNick, null);
        }

        static {
            ControlNickSerializer serializer = INSTANCE = new ControlNickSerializer();
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("models.rooms.ControlNick", serializer, 1);
            generatedDescriptor.addElement("roomsNick", false);
            descriptor = generatedDescriptor;
        }

        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }

    public static final class ControlNickCreator implements Parcelable.Creator<ControlNick> {
        public final ControlNick createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Parcel.readString may return null, in which case the non-null check in the
            // one-argument constructor throws.
            return new ControlNick(parcel.readString());
        }

        /**
         * Required by Parcelable for typed arrays; the slots start as null.
         */
        public final ControlNick[] newArray(int size) {
            return new ControlNick[size];
        }
    }

    // Used by the generated serializer; bit 0 of seen marks the decoded nick.
    public ControlNick(int seen, String roomsNick, SerializationConstructorMarker serializationConstructorMarker) {
        if(1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, ControlNickSerializer.INSTANCE.getDescriptor());
        }
        // The field is assigned before the blank check, but a blank value still aborts
        // construction with IllegalArgumentException, so no ControlNick is ever returned holding
        // it.
        this.roomsNick = roomsNick;
        if(ViewUtils.isBlank(roomsNick)) {
            throw new IllegalArgumentException("Cannot construct a ControlNick object from a null or empty string argument!");
        }
    }

    /**
     * Rejects null through the Kotlin parameter check and blank text through ViewUtils.isBlank,
     * both before the object can be used.
     */
    public ControlNick(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.roomsNick = value;
        if(ViewUtils.isBlank(value)) {
            throw new IllegalArgumentException("Cannot construct a ControlNick object from a null or empty string argument!");
        }
    }

    /**
     * Lowercases both nicks with Locale.US and compares the results, so "Alice" and "ALICE" are
     * equal; comparing with a DisplayNick or a plain String holding the same text gives false.
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof ControlNick)) {
            return false;
        }
        String otherNick = ((ControlNick) obj).roomsNick;
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerOther = otherNick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerOther, "toLowerCase(...)");
        String nick = this.roomsNick;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerNick = nick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerNick, "toLowerCase(...)");
        return Intrinsics.areEqual(lowerOther, lowerNick);
    }

    /**
     * Hashes the lowercased form so that nicks equal ignoring case share a hash, as HashMap and
     * HashSet require.
     */
    public int hashCode() {
        String nick = this.roomsNick;
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerNick = nick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerNick, "toLowerCase(...)");
        return lowerNick.hashCode();
    }

    /**
     * Returns the nick as originally given, not the lowered form.
     */
    public String toString() {
        return this.roomsNick;
    }

    /**
     * Writes only the nick string, which is exactly what ControlNickCreator reads back.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.roomsNick);
    }

    @Override
    public int compareTo(ControlNick other) {
        Intrinsics.checkNotNullParameter(other, "other");
        String nick = this.roomsNick;
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        nick = nick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(nick, "toLowerCase(...)");
        String otherNick = other.roomsNick;
        locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        otherNick = otherNick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(otherNick, "toLowerCase(...)");
        return nick.compareTo(otherNick);
    }

    /**
     * Emits the nick as element 0 in its original case.
     */
    public static final void write$Self(ControlNick self, CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeStringElement(serialDesc, 0, self.roomsNick);
    }
}
