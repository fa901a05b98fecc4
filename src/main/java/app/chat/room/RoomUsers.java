package app.chat.room;

import B8.x_2;

import java.util.List;

final class RoomUsers {
    public static final RoomUsersCompanion Companion = new RoomUsersCompanion(null);
    /**
     * Entry 0 is the serializer for field 0, users, built by createUsersSerializer and read
     * through getValue.
     */
    private static final M7.g_2[] serializers = {M7.h_2.a(M7.i_2.PUBLICATION, RoomUsers::createUsersSerializer)};
    private final List<AnnouncedUser> users;

    /**
     * Decoder constructor: bit 0 of seen is set only when users was read; with it clear, the call
     * below runs with the expected mask 1.
     */
    public RoomUsers(int seen, List users, B8.H_2 serializationConstructorMarker) {
        if (1 != (seen & 1)) {
            x_2.a(seen, 1, RoomUsersSerializer.INSTANCE.a());
        }
        this.users = users;
    }

    public static final M7.g_2[] getSerializers() {
        return serializers;
    }

    public final List<AnnouncedUser> getUsers() {
        return this.users;
    }

    public RoomUsers(List<AnnouncedUser> users) {
        b8.m_2.e(users, "users");
        this.users = users;
    }

    public static final class RoomUsersCompanion {
        private RoomUsersCompanion() {
        }

        public RoomUsersCompanion(b8.g_2 $constructor_marker) {
            this();
        }

        public final x8.b_2 serializer() {
            return RoomUsersSerializer.INSTANCE;
        }
    }

    public static final class RoomUsersSerializer implements B8.p_2 {
        public static final RoomUsersSerializer INSTANCE;
        private static final z8.f_2 descriptor;

        private RoomUsersSerializer() {
        }

        static {
            RoomUsersSerializer serializer = new RoomUsersSerializer();
            INSTANCE = serializer;
            // One element, "users", at index 0; the decoder and write$Self both use index 0.
            B8.B_2 d = new B8.B_2("models.rooms.Users", serializer, 1);
            d.p("users", false);
            descriptor = d;
        }

        @Override
        public final z8.f_2 a() {
            return descriptor;
        }

        @Override
        public x8.b_2[] b() {
            return B8.o_2.a(this);
        }

        @Override
        public final x8.b_2[] c() {
            return new x8.b_2[]{(x8.b_2) RoomUsers.getSerializers()[0].getValue()};
        }

        @Override
        public void e(A8.h_2 encoder, Object value) {
            serialize(encoder, (RoomUsers) value);
        }

        @Override
        public final RoomUsers d(A8.f_2 decoder) {
            List list;
            int seen;
            b8.m_2.e(decoder, "decoder");
            z8.f_2 descriptor2 = RoomUsersSerializer.descriptor;
            A8.d_2 composite = decoder.b(descriptor2);
            M7.g_2[] lazySerializers = RoomUsers.getSerializers();
            // When this check holds, field 0 is read once and seen is set to 1 without the index
            // loop.
            if (composite.o()) {
                list = (List) composite.l(descriptor2, 0, (x8.a_2) lazySerializers[0].getValue(), null);
                seen = 1;
            } else {
                List list2 = null;
                int reading = 1;
                seen = 0;
                // Reads until index -1. Index 0 reads the list, passing the earlier value; any
                // other index throws.
                while (reading != 0) {
                    int index = composite.f(descriptor2);
                    if (index == -1) {
                        reading = 0;
                    } else if (index == 0) {
                        List list3 = (List) composite.l(descriptor2, 0, (x8.a_2) lazySerializers[0].getValue(), list2);
                        seen |= 1;
                        list2 = list3;
                    } else {
                        throw new x8.h_2(index);
                    }
                }
                list = list2;
            }
            // Decoding is closed before the object is built.
            composite.a(descriptor2);
            return new RoomUsers(seen, list, null);
        }

        public final void serialize(A8.h_2 encoder, RoomUsers value) {
            b8.m_2.e(encoder, "encoder");
            b8.m_2.e(value, "value");
            z8.f_2 descriptor2 = RoomUsersSerializer.descriptor;
            A8.e_2 output = encoder.b(descriptor2);
            RoomUsers.write$Self(value, output, descriptor2);
            output.a(descriptor2);
        }
    }

    public static final void write$Self(RoomUsers self, A8.e_2 output, z8.f_2 serialDesc) {
        output.k(serialDesc, 0, (x8.g_2) serializers[0].getValue(), self.users);
    }

    private static final x8.b_2 createUsersSerializer() {
        return new B8.d_2(AnnouncedUser.AnnouncedUserSerializer.INSTANCE);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomUsers)) {
            return false;
        }
        // Equality and hash depend on the users list alone.
        return b8.m_2.a(this.users, ((RoomUsers) other).users);
    }

    @Override
    public int hashCode() {
        return this.users.hashCode();
    }

    @Override
    public String toString() {
        return "Users(users=" + this.users + ")";
    }
}
