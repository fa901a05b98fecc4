/*
 * Holds the announced users of a structure named "models.rooms.Users", with a
 * kotlinx.serialization serializer written out by hand. Its single field, "users", is required.
 * deserialize records which fields it has read in a bit mask, and the marker constructor throws a
 * missing-field exception when bit 0 is clear. The list serializer is an ArrayListSerializer of
 * AnnouncedUser. It is created lazily and shared by deserialize, write$Self and childSerializers.
 */
package app.chat.room;

import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.List;

final class RoomUsers {
    public static final RoomUsersCompanion Companion = new RoomUsersCompanion(null);
    /**
     * PUBLICATION mode lets concurrent first reads each run createUsersSerializer, but every
     * caller then sees the one value that was stored.
     */
    private static final kotlin.Lazy[] serializers = {kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, RoomUsers::createUsersSerializer)};
    private final List<AnnouncedUser> users;

    /**
     * Used by deserialize: seen is the mask of fields read, so seen 0 throws and seen 1 keeps the
     * list.
     */
    public RoomUsers(int seen, List users, kotlinx.serialization.internal.SerializationConstructorMarker serializationConstructorMarker) {
        if (1 != (seen & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, RoomUsersSerializer.INSTANCE.getDescriptor());
        }
        this.users = users;
    }

    public static final kotlin.Lazy[] getSerializers() {
        return serializers;
    }

    public final List<AnnouncedUser> getUsers() {
        return this.users;
    }

    /**
     * A null list throws through checkNotNullParameter.
     */
    public RoomUsers(List<AnnouncedUser> users) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(users, "users");
        this.users = users;
    }

    public static final class RoomUsersCompanion {
        private RoomUsersCompanion() {
        }

        public RoomUsersCompanion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final kotlinx.serialization.KSerializer serializer() {
            return RoomUsersSerializer.INSTANCE;
        }
    }

    public static final class RoomUsersSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
        public static final RoomUsersSerializer INSTANCE;
        private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;

        private RoomUsersSerializer() {
        }

        static {
            // INSTANCE is assigned before the descriptor is built, because the descriptor takes
            // the serializer as an argument.
            RoomUsersSerializer serializer = new RoomUsersSerializer();
            INSTANCE = serializer;
            // One element, "users", marked as not optional, which matches the check on bit 0.
            kotlinx.serialization.internal.PluginGeneratedSerialDescriptor d = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("models.rooms.Users", serializer, 1);
            d.addElement("users", false);
            descriptor = d;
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
            return new kotlinx.serialization.KSerializer[]{(kotlinx.serialization.KSerializer) RoomUsers.getSerializers()[0].getValue()};
        }

        @Override
        public void serialize(kotlinx.serialization.encoding.Encoder encoder, Object value) {
            serialize(encoder, (RoomUsers) value);
        }

        @Override
        public final RoomUsers deserialize(kotlinx.serialization.encoding.Decoder decoder) {
            List list;
            int seen;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(decoder, "decoder");
            kotlinx.serialization.descriptors.SerialDescriptor descriptor2 = RoomUsersSerializer.descriptor;
            kotlinx.serialization.encoding.CompositeDecoder composite = decoder.beginStructure(descriptor2);
            kotlin.Lazy[] lazySerializers = RoomUsers.getSerializers();
            // In sequential mode elements arrive in order without indexes, so element 0 is read
            // directly and counted as seen.
            if (composite.decodeSequentially()) {
                list = (List) composite.decodeSerializableElement(descriptor2, 0, (kotlinx.serialization.DeserializationStrategy) lazySerializers[0].getValue(), null);
                seen = 1;
            } else {
                List list2 = null;
                int reading = 1;
                seen = 0;
                while (reading != 0) {
                    // An index of -1 ends the structure; any index other than 0 is unknown and
                    // throws.
                    int index = composite.decodeElementIndex(descriptor2);
                    if (index == -1) {
                        reading = 0;
                    } else if (index == 0) {
                        // The list read so far is passed as the previous value; a repeated "users"
                        // key sets the same bit again.
                        list2 = composite.decodeSerializableElement(descriptor2, 0, (kotlinx.serialization.DeserializationStrategy) lazySerializers[0].getValue(), list2);
                        seen |= 1;
                    } else {
                        throw new kotlinx.serialization.UnknownFieldException(index);
                    }
                }
                list = list2;
            }
            composite.endStructure(descriptor2);
            // If "users" never appeared, seen stays 0 and the constructor throws.
            return new RoomUsers(seen, list, null);
        }

        public final void serialize(kotlinx.serialization.encoding.Encoder encoder, RoomUsers value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(encoder, "encoder");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
            kotlinx.serialization.descriptors.SerialDescriptor descriptor2 = RoomUsersSerializer.descriptor;
            kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor2);
            // write$Self always writes element 0, so every encoded value carries "users".
            RoomUsers.write$Self(value, output, descriptor2);
            output.endStructure(descriptor2);
        }
    }

    public static final void write$Self(RoomUsers self, kotlinx.serialization.encoding.CompositeEncoder output, kotlinx.serialization.descriptors.SerialDescriptor serialDesc) {
        output.encodeSerializableElement(serialDesc, 0, (kotlinx.serialization.SerializationStrategy) serializers[0].getValue(), self.users);
    }

    private static final kotlinx.serialization.KSerializer createUsersSerializer() {
        return new kotlinx.serialization.internal.ArrayListSerializer(AnnouncedUser.AnnouncedUserSerializer.INSTANCE);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomUsers)) {
            return false;
        }
        // areEqual compares the lists by value and accepts nulls.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.users, ((RoomUsers) other).users);
    }

    @Override
    public int hashCode() {
        return this.users.hashCode();
    }

    @Override
    public String toString() {
        // For example, an empty list prints as "Users(users=[])".
        return "Users(users=" + this.users + ")";
    }
}
