/*
 * Wraps a non-blank display nickname that is compared and hashed without regard to case under
 * Locale.US, while toString returns it as given. Instances come from the public constructor, from
 * a Parcel through CREATOR, or from serialized data through DisplayNickSerializer, and every route
 * ends in the blank check. Unlike ControlNick it has no ordering, and isDefault tests it against
 * ChatMessage.WILDCARD.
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

public final class DisplayNick implements Parcelable {
    public static final DisplayNickCompanion Companion = new DisplayNickCompanion(null);
    public static final Parcelable.Creator<DisplayNick> CREATOR = new DisplayNickCreator();
    /**
     * Keeps the original spelling; lowering happens only inside equals and hashCode.
     */
    private final String displayNick;

    /**
     * 0 because only a string is parcelled and no file descriptors.
     */
    public final int describeContents() {
        return 0;
    }

    public static final class DisplayNickCompanion {

        private DisplayNickCompanion() {}

        public DisplayNickCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<DisplayNick> serializer() {
            return DisplayNick.DisplayNickSerializer.INSTANCE;
        }
    }

    /**
     * Singleton serializer for one element named displayNick under the serial name
     * models.rooms.DisplayNick; the static block sets INSTANCE and descriptor together.
     */
    public static final class DisplayNickSerializer implements GeneratedSerializer<DisplayNick> {
        public static final DisplayNickSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        private DisplayNickSerializer() {
        }

        public final void serialize(Encoder encoder, DisplayNick value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            DisplayNick.write$Self(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final KSerializer<?>[] childSerializers() {
            return new KSerializer[]{StringSerializer.INSTANCE};
        }

        /**
         * Reads the string element in index order when the decoder allows it, otherwise loops on
         * element indexes until -1; a repeated element overwrites the earlier one, and any index
         * other than 0 throws UnknownFieldException.
         */
        public final DisplayNick deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            String displayNick = null;
            int seen = 0;
            if(compositeDecoder.decodeSequentially()) {
                displayNick = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                seen = 1;
            } else {
                boolean reading = true;

                while(reading) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    switch(index) {
                        case -1:
                            reading = false;
                            break;
                        case 0:
                            displayNick = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                            seen |= 1;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }
                }
            }

            compositeDecoder.endStructure(serialDescriptor);
            // Passing seen lets the constructor tell a missing element (bit 0 clear, missing field
            // exception) from a present but blank one (IllegalArgumentException).
            return new DisplayNick(seen, displayNick, null);
        }

        static {
            DisplayNickSerializer serializer = INSTANCE = new DisplayNickSerializer();
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("models.rooms.DisplayNick", serializer, 1);
            generatedDescriptor.addElement("displayNick", false);
            descriptor = generatedDescriptor;
        }

        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }

    public static final class DisplayNickCreator implements Parcelable.Creator<DisplayNick> {
        public final DisplayNick createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // A null from readString fails the non-null check of the one-argument constructor.
            return new DisplayNick(parcel.readString());
        }

        public final DisplayNick[] newArray(int size) {
            return new DisplayNick[size];
        }
    }

    // Used by the generated serializer; bit 0 of seen marks the decoded nick.
    public DisplayNick(int seen, String displayNick, SerializationConstructorMarker serializationConstructorMarker) {
        if(1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, DisplayNickSerializer.INSTANCE.getDescriptor());
        }
        // Assigned before the check, but a blank value throws, so the object is never handed out.
        this.displayNick = displayNick;
        if(ViewUtils.isBlank(displayNick)) {
            throw new IllegalArgumentException("Cannot construct a DisplayNick object from a null or empty string argument!");
        }
    }

    /**
     * A null value fails the Kotlin parameter check first; blank text, as judged by
     * ViewUtils.isBlank, then throws IllegalArgumentException.
     */
    public DisplayNick(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.displayNick = value;
        if(ViewUtils.isBlank(value)) {
            throw new IllegalArgumentException("Cannot construct a DisplayNick object from a null or empty string argument!");
        }
    }

    /**
     * Goes through this class's equals, so it is true only when ChatMessage.WILDCARD is a
     * DisplayNick that matches this one ignoring case.
     */
    public final boolean isDefault() {
        return Intrinsics.areEqual(this, ChatMessage.WILDCARD);
    }

    /**
     * Case-insensitive: "Bob" equals "bOB" because both lower to "bob" under Locale.US; only
     * another DisplayNick can be equal, never a ControlNick with the same text.
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof DisplayNick)) {
            return false;
        }
        String otherNick = ((DisplayNick) obj).displayNick;
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerOther = otherNick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerOther, "toLowerCase(...)");
        String nick = this.displayNick;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerNick = nick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerNick, "toLowerCase(...)");
        return Intrinsics.areEqual(lowerOther, lowerNick);
    }

    /**
     * Uses the lowered form so it agrees with equals; hashing the raw string would put "Bob" and
     * "BOB" in different buckets.
     */
    public int hashCode() {
        String nick = this.displayNick;
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerNick = nick.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerNick, "toLowerCase(...)");
        return lowerNick.hashCode();
    }

    /**
     * Returns the original case, which is what appears wherever the nick is concatenated into
     * text, such as AnnouncedUser.toString.
     */
    public String toString() {
        return this.displayNick;
    }

    /**
     * The parcel form is just the string, and DisplayNickCreator reads it back.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.displayNick);
    }

    /**
     * Serialized as element 0 with the original case kept.
     */
    public static final void write$Self(DisplayNick self, CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeStringElement(serialDesc, 0, self.displayNick);
    }
}
