package app.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class Jid implements Comparable<Jid>, Parcelable {
    public static final JidCompanion Companion = new JidCompanion(null);
    public static final Parcelable.Creator<Jid> CREATOR = new JidCreator();
    private final String value;

    public static final class JidSerializer implements B8.p_2 {
        public static final JidSerializer INSTANCE;
        private static final z8.f_2 descriptor;

        private JidSerializer() {
        }

        static {
            JidSerializer jidSerializer = new JidSerializer();
            INSTANCE = jidSerializer;
            // The serial name "utils.Jid" and the field name "jid" define the encoded form.
            // Renaming either breaks reading data that is already stored.
            B8.B_2 generatedDescriptor = new B8.B_2("utils.Jid", jidSerializer, 1);
            generatedDescriptor.p("jid", false);
            descriptor = generatedDescriptor;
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
            return new x8.b_2[]{B8.I_2.a};
        }

        @Override
        public void e(A8.h_2 encoder, Object value) {
            encodeValue(encoder, (Jid) value);
        }

        @Override
        public final Jid d(A8.f_2 decoder) {
            int seenFields;
            String jid;
            b8.m_2.e(decoder, "decoder");
            z8.f_2 serialDescriptor = descriptor;
            A8.d_2 composite = decoder.b(serialDescriptor);
            // When composite.o() is true, field 0 is read directly. Otherwise indices are read
            // until -1, and any index other than 0 throws.
            if (composite.o()) {
                jid = composite.g(serialDescriptor, 0);
                seenFields = 1;
            } else {
                boolean reading = true;
                int found = 0;
                String decoded = null;
                while (reading) {
                    int index = composite.f(serialDescriptor);
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        decoded = composite.g(serialDescriptor, 0);
                        found = 1;
                    } else {
                        throw new x8.h_2(index);
                    }
                }
                jid = decoded;
                seenFields = found;
            }
            composite.a(serialDescriptor);
            // If "jid" never appeared, seenFields stays 0 and the constructor takes the
            // missing-field path.
            return new Jid(seenFields, jid, null);
        }

        public final void encodeValue(A8.h_2 encoder, Jid value) {
            b8.m_2.e(encoder, "encoder");
            b8.m_2.e(value, "value");
            z8.f_2 serialDescriptor = descriptor;
            A8.e_2 composite = encoder.b(serialDescriptor);
            Jid.write(value, composite, serialDescriptor);
            composite.a(serialDescriptor);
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

    public Jid(int seenFields, String jid, B8.H_2 serializationConstructorMarker) {
        // Bit 0 of seenFields records that "jid" was decoded. When it is clear, B8.x_2.a is called
        // before the value is used.
        if (1 != (seenFields & 1)) {
            B8.x_2.a(seenFields, 1, JidSerializer.INSTANCE.a());
        }
        this.value = jid;
        // Decoded values go through the same check as the public constructor.
        if (!ChatUiUtils.hasText(jid) || !j8.r_2.s(jid, "@chat.example", false, 2, null)) {
            throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
        }
    }

    public static final void write(Jid jid, A8.e_2 compositeEncoder, z8.f_2 serialDescriptor) {
        compositeEncoder.l(serialDescriptor, 0, jid.value);
    }

    @Override
    public int compareTo(Jid other) {
        b8.m_2.e(other, "other");
        // Plain, case-sensitive string order. parseJid and fromUsername lower-case first, so their
        // results compare consistently.
        return this.value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Jid) || !b8.m_2.a(this.value, ((Jid) obj).value)) {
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
        return (String) new j8.f_2("@").c(this.value, 0).get(0);
    }

    @Override
    public String toString() {
        return this.value;
    }

    public Jid(String jid) {
        b8.m_2.e(jid, "jid");
        this.value = jid;
        if (!ChatUiUtils.hasText(jid) || !j8.r_2.s(jid, "@chat.example", false, 2, null)) {
            throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
        }
    }

    public static final class JidCompanion {
        public JidCompanion(b8.g_2 defaultConstructorMarker) {
            this();
        }

        public final x8.b_2 serializer() {
            return JidSerializer.INSTANCE;
        }

        private JidCompanion() {
        }

        public final Jid parseJid(String jid) {
            b8.m_2.e(jid, "jid");
            // Trimmed and lower-cased with Locale.US so the result does not depend on the device
            // locale.
            String trimmed = j8.t_2.n0(jid).toString();
            Locale locale = Locale.US;
            b8.m_2.d(locale, "US");
            String lowerCase = trimmed.toLowerCase(locale);
            b8.m_2.d(lowerCase, "toLowerCase(...)");
            if (!ChatUiUtils.hasText(lowerCase)) {
                throw new IllegalArgumentException(("Invalid JID: " + jid).toString());
            } else if (j8.r_2.s(jid, "@chat.example", false, 2, null)) {
                return new Jid(lowerCase);
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }

        public final Jid parseJidOrNull(String jid) {
            // Null input returns null. An IllegalArgumentException from parseJid also becomes
            // null, while other exceptions propagate.
            if (jid != null && !j8.t_2.P(jid)) {
                try {
                    return parseJid(jid);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            return null;
        }

        public final Jid fromUsername(String username) {
            b8.m_2.e(username, "username");
            String trimmed = j8.t_2.n0(username).toString();
            if (!ChatUiUtils.hasText(trimmed)) {
                throw new IllegalArgumentException(("Invalid username: " + username).toString());
            }
            Locale locale = Locale.US;
            b8.m_2.d(locale, "US");
            String lowerCase = trimmed.toLowerCase(locale);
            b8.m_2.d(lowerCase, "toLowerCase(...)");
            return new Jid(lowerCase + "@chat.example");
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        b8.m_2.e(dest, "dest");
        // Only the string is parcelled. createFromParcel runs the checking constructor, so bad
        // parcel data throws IllegalArgumentException.
        dest.writeString(this.value);
    }

    public static final class JidCreator implements Parcelable.Creator<Jid> {
        @Override
        public final Jid createFromParcel(Parcel parcel) {
            b8.m_2.e(parcel, "parcel");
            return new Jid(parcel.readString());
        }

        @Override
        public final Jid[] newArray(int size) {
            return new Jid[size];
        }
    }
}
