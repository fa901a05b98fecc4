/*
 * Wraps a user identifier string that must pass ViewUtils.hasText and end with "@chat.example";
 * every constructor checks this, so each instance holds a value in that form. The companion's
 * parse methods trim and lower-case their input before constructing, fromUsername appends the
 * domain, and parseOrNull turns failures into null. A Jid travels through Android parcels as a
 * single string, and through kotlinx.serialization as a structure with one string element named
 * "jid". Ordering, equality and hashing use the raw string, so letter case matters unless the
 * value came through a normalizing factory.
 */
package app.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class Jid implements Comparable<Jid>, Parcelable {
    /**
     * Holds the factory methods that the static methods below delegate to.
     */
    public static final JidCompanion Companion = new JidCompanion(null);
    /**
     * Required by Parcelable; it reads back the single string that writeToParcel writes.
     */
    public static final Parcelable.Creator<Jid> CREATOR = new JidCreator();
    /**
     * The full identifier, including the domain.
     */
    private final String value;

    /**
     * Serializes a Jid as a structure with one required string element at index 0.
     */
    public static final class JidSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
        public static final JidSerializer INSTANCE;
        private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;

        private JidSerializer() {
        }

        static {
            JidSerializer jidSerializer = new JidSerializer();
            INSTANCE = jidSerializer;
            // The descriptor is named "utils.Jid" and has one element; passing false to addElement
            // marks "jid" as not optional.
            kotlinx.serialization.internal.PluginGeneratedSerialDescriptor generatedDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("utils.Jid", jidSerializer, 1);
            generatedDescriptor.addElement("jid", false);
            descriptor = generatedDescriptor;
        }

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
            // The single element is a plain string.
            return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.StringSerializer.INSTANCE};
        }

        @Override
        public void serialize(kotlinx.serialization.encoding.Encoder encoder, Object value) {
            encodeValue(encoder, (Jid) value);
        }

        /**
         * Reads the one element in either sequential or indexed mode, then passes a bitmask of the
         * fields seen to the serialization constructor, which rejects a structure that lacks
         * "jid".
         */
        @Override
        public final Jid deserialize(kotlinx.serialization.encoding.Decoder decoder) {
            int seenFields;
            String jid;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(decoder, "decoder");
            kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor = descriptor;
            kotlinx.serialization.encoding.CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            // When composite.decodeSequentially() is true, field 0 is read directly. Otherwise indices are read
            // until -1, and any index other than 0 throws.
            if (composite.decodeSequentially()) {
                jid = composite.decodeStringElement(serialDescriptor, 0);
                seenFields = 1;
            } else {
                boolean reading = true;
                int found = 0;
                String decoded = null;
                while (reading) {
                    int index = composite.decodeElementIndex(serialDescriptor);
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        decoded = composite.decodeStringElement(serialDescriptor, 0);
                        found = 1;
                    } else {
                        throw new kotlinx.serialization.UnknownFieldException(index);
                    }
                }
                jid = decoded;
                seenFields = found;
            }
            composite.endStructure(serialDescriptor);
            // seenFields is 1 when the element was read and 0 when the structure was empty.
            return new Jid(seenFields, jid, null);
        }

        /**
         * Writes through a composite encoder so the output has the structure shape that
         * deserialize expects.
         */
        public final void encodeValue(kotlinx.serialization.encoding.Encoder encoder, Jid value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(encoder, "encoder");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
            kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor = descriptor;
            kotlinx.serialization.encoding.CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            Jid.write(value, composite, serialDescriptor);
            composite.endStructure(serialDescriptor);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Jid parse(String jid) {
        return Companion.parseJid(jid);
    }

    public static final Jid parseOrNull(String jid) {
        return Companion.parseJidOrNull(jid);
    }

    public static final Jid fromUsername(String username) {
        return Companion.fromUsername(username);
    }

    public Jid(int seenFields, String jid, kotlinx.serialization.internal.SerializationConstructorMarker serializationConstructorMarker) {
        // Bit 0 of seenFields records that "jid" was decoded. When it is clear, kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException is called
        // before the value is used.
        if (1 != (seenFields & 1)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seenFields, 1, JidSerializer.INSTANCE.getDescriptor());
        }
        // Applies the same domain check as the public constructor, so decoded values follow the
        // same rules.
        this.value = jid;
        if (!ViewUtils.hasText(jid) || !kotlin.text.StringsKt.endsWith(jid, "@chat.example", false)) {
            throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
        }
    }

    public static final void write(Jid jid, kotlinx.serialization.encoding.CompositeEncoder compositeEncoder, kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor) {
        compositeEncoder.encodeStringElement(serialDescriptor, 0, jid.value);
    }

    @Override
    public int compareTo(Jid other) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
        // Plain lexicographic String order, which is case-sensitive.
        return this.value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Jid) || !kotlin.jvm.internal.Intrinsics.areEqual(this.value, ((Jid) obj).value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    public final String getValue() {
        return this.value;
    }

    public final String getLocalPart() {
        return new kotlin.text.Regex("@").split(this.value, 0).get(0);
    }

    @Override
    public String toString() {
        return this.value;
    }

    public Jid(String jid) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jid, "jid");
        this.value = jid;
        if (!ViewUtils.hasText(jid) || !kotlin.text.StringsKt.endsWith(jid, "@chat.example", false)) {
            throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
        }
    }

    public static final class JidCompanion {
        /**
         * The marker argument is ignored; this just forwards to the private constructor.
         */
        public JidCompanion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final kotlinx.serialization.KSerializer serializer() {
            return JidSerializer.INSTANCE;
        }

        private JidCompanion() {
        }

        public final Jid parseJid(String jid) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jid, "jid");
            String trimmed = kotlin.text.StringsKt.trim((CharSequence) jid).toString();
            Locale locale = Locale.US;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(locale, "US");
            String lowerCase = trimmed.toLowerCase(locale);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (!ViewUtils.hasText(lowerCase)) {
                throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
            } else if (kotlin.text.StringsKt.endsWith(lowerCase, "@chat.example", false)) {
                return new Jid(lowerCase);
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }

        public final Jid parseJidOrNull(String jid) {
            // Null or blank input returns null without parsing, and any IllegalArgumentException
            // from parseJid also becomes null.
            if (jid != null && !kotlin.text.StringsKt.isBlank(jid)) {
                try {
                    return parseJid(jid);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            return null;
        }

        public final Jid fromUsername(String username) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(username, "username");
            String trimmed = kotlin.text.StringsKt.trim((CharSequence) username).toString();
            if (!ViewUtils.hasText(trimmed)) {
                throw new IllegalArgumentException(("Invalid username: " + username).toString());
            }
            Locale locale = Locale.US;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(locale, "US");
            String lowerCase = trimmed.toLowerCase(locale);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            return new Jid(lowerCase + "@chat.example");
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        // Writes only the string; createFromParcel rebuilds the Jid through the validating
        // constructor.
        dest.writeString(this.value);
    }

    public static final class JidCreator implements Parcelable.Creator<Jid> {
        @Override
        public final Jid createFromParcel(Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Jid(parcel.readString());
        }

        @Override
        public final Jid[] newArray(int size) {
            return new Jid[size];
        }
    }
}
