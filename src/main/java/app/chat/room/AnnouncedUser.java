/*
 * Holds one user entry of a room announcement: display and control nicks, an optional profile
 * image id, a star level, a flag for showing the image and a VIP status, all fixed after
 * construction. AnnouncedUserSerializer writes the six fields in a fixed order through write$Self.
 * It reads them back either in order or by element index, and records each field it reads as one
 * bit of an int mask. The serialization constructor checks that mask, so the first five elements
 * must be present, while vip falls back to VipStatus.IS_NOT_VIP. The DisplayNick, ControlNick and
 * StarLevel serializers and a lazily fetched VipStatus serializer handle the individual fields.
 */
package app.chat.room;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import app.db.StarLevel;
import app.model.vip.VipStatus;

public final class AnnouncedUser {
    public static final AnnouncedUserCompanion Companion = new AnnouncedUserCompanion(null);
    /**
     * Per-field serializer table indexed by element position; only slot 5 (vip) is filled, with a
     * Lazy that asks VipStatus for its serializer on first use. PUBLICATION mode lets concurrent
     * first callers each run the initializer, but all of them see the one value that was stored
     * first.
     */
    private static final Lazy[] childSerializers = {null, null, null, null, null,
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> vipSerializer())};
    private final DisplayNick displayNick;
    private final ControlNick controlNick;
    /**
     * May be null; it is the only field the public constructor does not null-check.
     */
    private final String profileImageId;
    private final StarLevel starLevel;
    private final boolean showProfileImage;
    /**
     * Becomes VipStatus.IS_NOT_VIP when decoded input lacks the vip element.
     */
    private final VipStatus vip;

    public static final class AnnouncedUserCompanion {

        private AnnouncedUserCompanion() {}

        public AnnouncedUserCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<AnnouncedUser> serializer() {
            return AnnouncedUser.AnnouncedUserSerializer.INSTANCE;
        }
    }

    /**
     * Singleton serializer; INSTANCE and descriptor are set together in the static block, so the
     * descriptor exists before any serialize or deserialize call.
     */
    public static final class AnnouncedUserSerializer implements GeneratedSerializer<AnnouncedUser> {
        public static final AnnouncedUserSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        private AnnouncedUserSerializer() {
        }

        /**
         * Opens a structure for the descriptor, lets write$Self emit the six elements, then closes
         * it; endStructure must follow so the encoder can finish the object.
         */
        public final void serialize(Encoder encoder, AnnouncedUser value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
            AnnouncedUser.write$Self(value, compositeEncoder, serialDescriptor);
            compositeEncoder.endStructure(serialDescriptor);
        }

        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * Element serializers in descriptor order; position 2 wraps StringSerializer as nullable
         * so a null profileImageId round-trips, and position 5 is resolved from the lazy table.
         */
        public final KSerializer<?>[] childSerializers() {
            Lazy[] serializers = AnnouncedUser.getChildSerializers();

            return new KSerializer[]{DisplayNick.DisplayNickSerializer.INSTANCE, ControlNick.ControlNickSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), StarLevel.StarLevelSerializer.INSTANCE, BooleanSerializer.INSTANCE, (KSerializer) serializers[5].getValue()};
        }

        /**
         * Builds an AnnouncedUser from the decoder's elements; the seen mask collects bit i for
         * element index i and is handed to the serialization constructor, which throws when any of
         * bits 0 to 4 is clear.
         */
        public final AnnouncedUser deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
            Lazy[] serializers = AnnouncedUser.getChildSerializers();
            VipStatus vip;
            DisplayNick displayNick;
            StarLevel starLevel;
            boolean showProfileImage;
            String profileImageId;
            ControlNick controlNick;
            int seen;
            // Sequential mode: the decoder delivers every element in index order, so all six are
            // read directly and the mask is set to 63, all six bits.
            if(compositeDecoder.decodeSequentially()) {
                displayNick = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, DisplayNick.DisplayNickSerializer.INSTANCE, null);
                controlNick = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, ControlNick.ControlNickSerializer.INSTANCE, null);
                profileImageId = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, null);
                starLevel = (StarLevel) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, StarLevel.StarLevelSerializer.INSTANCE, null);
                showProfileImage = compositeDecoder.decodeBooleanElement(serialDescriptor, 4);
                vip = (VipStatus) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, (DeserializationStrategy) serializers[5].getValue(), null);
                seen = 63;
            } else {
                // Unordered mode starts with nothing seen; elements may arrive in any order, be
                // absent or repeat, and on a repeat the current value is passed in as the previous
                // one and the new result replaces it.
                displayNick = null;
                controlNick = null;
                profileImageId = null;
                starLevel = null;
                vip = null;
                showProfileImage = false;
                seen = 0;
                boolean reading = true;
                while(reading) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    switch(index) {
                        // -1 is the decoder's end-of-structure signal and ends the loop.
                        case -1:
                            reading = false;
                            break;
                        case 0:
                            displayNick = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, DisplayNick.DisplayNickSerializer.INSTANCE, displayNick);
                            seen |= 1;
                            break;
                        case 1:
                            controlNick = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, ControlNick.ControlNickSerializer.INSTANCE, controlNick);
                            seen |= 2;
                            break;
                        case 2:
                            profileImageId = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, profileImageId);
                            seen |= 4;
                            break;
                        case 3:
                            starLevel = compositeDecoder.decodeSerializableElement(serialDescriptor, 3, StarLevel.StarLevelSerializer.INSTANCE, starLevel);
                            seen |= 8;
                            break;
                        case 4:
                            showProfileImage = compositeDecoder.decodeBooleanElement(serialDescriptor, 4);
                            seen |= 16;
                            break;
                        case 5:
                            vip = compositeDecoder.decodeSerializableElement(serialDescriptor, 5, (DeserializationStrategy) serializers[5].getValue(), vip);
                            seen |= 32;
                            break;
                        // Any index outside 0..5 fails the whole decode.
                        default:
                            throw new UnknownFieldException(index);
                    }
                }
            }

            compositeDecoder.endStructure(serialDescriptor);
            // Example: input without vip gives seen 31, which passes the check and yields
            // IS_NOT_VIP; input without starLevel gives 63 - 8 = 55, and 55 & 31 = 23 is not 31,
            // so a missing field exception is thrown.
            return new AnnouncedUser(seen, displayNick, controlNick, profileImageId, starLevel, showProfileImage, vip, null);
        }

        static {
            AnnouncedUserSerializer serializer = INSTANCE = new AnnouncedUserSerializer();
            // The serial name is models.rooms.AnnouncedUser rather than the Java class name; the
            // element names and their order here must match the indexes used in write$Self and
            // deserialize.
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("models.rooms.AnnouncedUser", serializer, 6);
            generatedDescriptor.addElement("displayNick", false);
            generatedDescriptor.addElement("controlNick", false);
            // Not optional: the key must appear in the input even though its value may be null.
            generatedDescriptor.addElement("profileImageId", false);
            generatedDescriptor.addElement("starLevel", false);
            generatedDescriptor.addElement("showProfileImage", false);
            // Only vip is marked optional, matching the default applied in the serialization
            // constructor.
            generatedDescriptor.addElement("vip", true);
            descriptor = generatedDescriptor;
        }

        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }

    /**
     * Public constructor: every argument except profileImageId must be non-null, or an exception
     * is thrown before any field is set.
     */
    public AnnouncedUser(DisplayNick displayNick, ControlNick controlNick, String profileImageId, StarLevel starLevel, boolean showProfileImage, VipStatus vip) {
        Intrinsics.checkNotNullParameter(displayNick, "displayNick");
        Intrinsics.checkNotNullParameter(controlNick, "controlNick");
        Intrinsics.checkNotNullParameter(starLevel, "starLevel");
        Intrinsics.checkNotNullParameter(vip, "vip");
        this.displayNick = displayNick;
        this.controlNick = controlNick;
        this.profileImageId = profileImageId;
        this.starLevel = starLevel;
        this.showProfileImage = showProfileImage;
        this.vip = vip;
    }

    private static final KSerializer vipSerializer() {
        return VipStatus.Companion.serializer();
    }

    /**
     * Shared by the serializer and write$Self so both use the same lazy vip serializer.
     */
    public static final Lazy[] getChildSerializers() {
        return childSerializers;
    }

    public final DisplayNick getDisplayNick() {
        return this.displayNick;
    }

    public final ControlNick getControlNick() {
        return this.controlNick;
    }

    public final String getProfileImageId() {
        return this.profileImageId;
    }

    public final StarLevel getStarLevel() {
        return this.starLevel;
    }

    public final boolean getShowProfileImage() {
        return this.showProfileImage;
    }

    public final VipStatus getVip() {
        return this.vip;
    }

    /**
     * Field-by-field equality; the nicks compare through their own equals, which ignore case, and
     * vip is compared by reference.
     */
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof AnnouncedUser)) {
            return false;
        }
        AnnouncedUser otherUser = (AnnouncedUser) other;
        if(!Intrinsics.areEqual(this.displayNick, otherUser.displayNick)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.controlNick, otherUser.controlNick)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.profileImageId, otherUser.profileImageId)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.starLevel, otherUser.starLevel)) {
            return false;
        }
        if(this.showProfileImage != otherUser.showProfileImage) {
            return false;
        }
        return this.vip == otherUser.vip;
    }

    /**
     * Returns the same value as getProfileImageId.
     */
    public final String getProfileImageKey() {
        return this.profileImageId;
    }

    /**
     * Combines the fields in declaration order with the multiplier 31; a null profileImageId
     * contributes 0, and the nick hashes ignore case, so the result agrees with equals.
     */
    public int hashCode() {
        int result = this.displayNick.hashCode();
        int profileImageHash = 0;
        result = result * 31 + this.controlNick.hashCode();
        String imageId = this.profileImageId;
        if(imageId != null) {
            profileImageHash = imageId.hashCode();
        }
        result = result * 31 + profileImageHash;
        result = result * 31 + this.starLevel.hashCode();
        return ((Integer.hashCode(result) * 31 + Boolean.hashCode(this.showProfileImage)) * 31 + this.vip.hashCode());
    }

    public String toString() {
        DisplayNick displayNick = this.displayNick;
        ControlNick controlNick = this.controlNick;
        String profileImageId = this.profileImageId;
        StarLevel starLevel = this.starLevel;
        boolean showProfileImage = this.showProfileImage;
        VipStatus vip = this.vip;
        return "AnnouncedUser(displayNick=" + displayNick + ", controlNick=" + controlNick + ", profileImageId=" + profileImageId + ", starLevel=" + starLevel + ", showProfileImage=" + showProfileImage + ", vip=" + vip + ")";
    }

    /**
     * Writes all six elements unconditionally, vip included even when it is IS_NOT_VIP; the index
     * passed with each call must match the descriptor order.
     */
    public static final void write$Self(AnnouncedUser self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Lazy[] serializers = childSerializers;
        output.encodeSerializableElement(serialDesc, 0, DisplayNick.DisplayNickSerializer.INSTANCE, self.displayNick);
        output.encodeSerializableElement(serialDesc, 1, ControlNick.ControlNickSerializer.INSTANCE, self.controlNick);
        output.encodeNullableSerializableElement(serialDesc, 2, StringSerializer.INSTANCE, self.profileImageId);
        output.encodeSerializableElement(serialDesc, 3, StarLevel.StarLevelSerializer.INSTANCE, self.starLevel);
        output.encodeBooleanElement(serialDesc, 4, self.showProfileImage);
        output.encodeSerializableElement(serialDesc, 5, (SerializationStrategy) serializers[5].getValue(), self.vip);
    }

    // Used by the generated serializer; each bit of seen marks a decoded field, vip is optional.
    public AnnouncedUser(int seen, DisplayNick displayNick, ControlNick controlNick, String profileImageId, StarLevel starLevel, boolean showProfileImage, VipStatus vip, SerializationConstructorMarker serializationConstructorMarker) {
        // 31 covers bits 0 to 4, the five required elements; bit 5 (vip) is left out of the check.
        if(31 != (seen & 31)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 31, AnnouncedUserSerializer.INSTANCE.getDescriptor());
        }
        this.displayNick = displayNick;
        this.controlNick = controlNick;
        this.profileImageId = profileImageId;
        this.starLevel = starLevel;
        this.showProfileImage = showProfileImage;
        VipStatus vipValue;
        // Bit 5 clear means vip was absent, so the default is used instead of the null local.
        if((seen & 32) == 0) {
            vipValue = VipStatus.IS_NOT_VIP;
        } else {
            vipValue = vip;
        }

        this.vip = vipValue;
    }
}
