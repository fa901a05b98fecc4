/*
 * Holds one purchase that PurchaseReporter keeps in storage until reported: a nullable owner Jid,
 * a product id, a purchase token and an integer state. The nested serializer builds a four-element
 * descriptor once in its static block. Serializing goes from serialize through g into writeSelf,
 * which writes elements 0 to 3 in order. Deserializing reads them back either sequentially or by
 * index, records which ones arrived in a bit mask, and passes that mask to the marker-taking
 * constructor, which rejects input that lacks a required element. equals and hashCode cover all
 * four fields, so the same product and token with a different state count as a different record.
 */
package app.billing3;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import app.db.Jid;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.descriptors.SerialDescriptor;

final class PendingPurchase {
    /**
     * Callers get the KSerializer for this type through Companion.serializer(), which always
     * returns the single serializer.INSTANCE.
     */
    public static final PendingPurchaseCompanion Companion = new PendingPurchaseCompanion();
    /**
     * The only field that may be null: neither constructor checks it, and it is the only element
     * the descriptor marks optional.
     */
    private final Jid owner;
    private final String productId;
    private final String purchasedToken;
    /**
     * Stored as given with no range check, and passed unchanged into the report request and the
     * PurchaseResult.
     */
    private final int purchaseState;


    public final Jid getOwner() {
        return owner;
    }

    public final String getProductId() {
        return productId;
    }

    public final int getPurchaseState() {
        return purchaseState;
    }

    public final String getPurchasedToken() {
        return purchasedToken;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingPurchase)) {
            return false;
        }
        PendingPurchase pendingPurchase = (PendingPurchase) other;
        // owner can be null, so it is compared with Intrinsics.areEqual, which treats two nulls as
        // equal; the int state is compared with ==.
        return Intrinsics.areEqual(this.owner, pendingPurchase.owner) && Intrinsics.areEqual(this.productId, pendingPurchase.productId) && Intrinsics.areEqual(this.purchasedToken, pendingPurchase.purchasedToken) && this.purchaseState == pendingPurchase.purchaseState;
    }

    @Override
    public int hashCode() {
        Jid jid = this.owner;
        // Uses the usual 31-multiplier fold, consistent with equals. A null owner contributes 0,
        // so the hash is ((0*31 + productHash)*31 + tokenHash)*31 + state. productId and
        // purchasedToken are dereferenced directly and must not be null.
        return (((((jid == null ? 0 : jid.hashCode()) * 31) + this.productId.hashCode()) * 31) + this.purchasedToken.hashCode()) * 31 + this.purchaseState;
    }

    @Override
    public String toString() {
        Jid owner = this.owner;
        String productId = this.productId;
        String purchasedToken = this.purchasedToken;
        int purchaseState = this.purchaseState;
        return "Purchase(owner=" + owner + ", productId=" + productId + ", purchasedToken=" + purchasedToken + ", purchaseState=" + purchaseState + ")";
    }

    /**
     * Constructor for new records: a null productId or purchasedToken makes checkNotNullParameter
     * throw, while a null owner is accepted.
     */
    public PendingPurchase(Jid ownerToken, String productId, String purchasedToken, int purchaseState) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
        this.owner = ownerToken;
        this.productId = productId;
        this.purchasedToken = purchasedToken;
        this.purchaseState = purchaseState;
    }

    public static final class PendingPurchaseCompanion {
        private PendingPurchaseCompanion() {}

        public final kotlinx.serialization.KSerializer serializer() {
            return serializer.INSTANCE;
        }
    }

    /**
     * Stateless singleton shared through INSTANCE. Its descriptor is created together with
     * INSTANCE in the static block, so getDescriptor never returns null after class
     * initialisation.
     */
    public static final class serializer implements GeneratedSerializer {
        public static final serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        private serializer() {
        }

        @Override
        public kotlinx.serialization.KSerializer[] typeParametersSerializers() {
            return DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public final kotlinx.serialization.KSerializer[] childSerializers() {
            // Lists the element serializers in descriptor order: 0 is the nullable Jid, 1 and 2
            // are strings, 3 is an int. The order must match the addElement calls, writeSelf and
            // deserialize, or fields would be read with the wrong serializer.
            kotlinx.serialization.KSerializer ownerSerializer = kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(Jid.JidSerializer.INSTANCE);
            kotlinx.serialization.KSerializer[] serializers = new kotlinx.serialization.KSerializer[4];
            serializers[0] = ownerSerializer;
            // The chained assignment puts StringSerializer in both slot 2 and slot 1.
            serializers[2] = serializers[1] = StringSerializer.INSTANCE;
            serializers[3] = IntSerializer.INSTANCE;
            return serializers;
        }

        static {
            serializer purchaseSerializer = new serializer();
            INSTANCE = purchaseSerializer;
            // The count 4 must equal the number of addElement calls that follow.
            PluginGeneratedSerialDescriptor purchaseDescriptor = new PluginGeneratedSerialDescriptor("models.billing.methods.product.play.reporting.ownership.Purchase", purchaseSerializer, 4);
            // true marks owner optional, so input without it still decodes and the marker
            // constructor sets owner to null.
            purchaseDescriptor.addElement("owner", true);
            // false marks this element and the next two as required; any of them missing from the
            // input makes the marker constructor throw.
            purchaseDescriptor.addElement("productId", false);
            purchaseDescriptor.addElement("purchasedToken", false);
            purchaseDescriptor.addElement("purchaseState", false);
            descriptor = purchaseDescriptor;
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final PendingPurchase deserialize(kotlinx.serialization.encoding.Decoder decoder) {
            String productId;
            String token;
            int purchaseState;
            int i;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor desc = descriptor;
            // beginStructure must be paired with the endStructure call after the reads, whichever
            // branch runs.
            CompositeDecoder structure = decoder.beginStructure(desc);
            Jid owner = null;
            // In sequential mode the decoder supplies every element in index order, so each is
            // read directly and the mask is set without checking.
            if (structure.decodeSequentially()) {
                owner = (Jid) structure.decodeNullableSerializableElement(desc, 0, Jid.JidSerializer.INSTANCE, null);
                productId = structure.decodeStringElement(desc, 1);
                token = structure.decodeStringElement(desc, 2);
                purchaseState = structure.decodeIntElement(desc, 3);
                // 15 is binary 1111, meaning all four elements were present.
                i = 15;
            } else {
                // Otherwise elements may arrive in any order or be absent. Each index read sets
                // its own bit: owner 1, productId 2, token 4, state 8.
                boolean reading = true;
                productId = null;
                token = null;
                purchaseState = 0;
                int seen = 0;
                while (reading) {
                    // -1 is the decoder's end-of-structure signal and stops the loop.
                    int index = structure.decodeElementIndex(desc);
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        // The previous owner is passed as the old value, so a repeated owner
                        // element replaces the earlier one.
                        owner = structure.decodeNullableSerializableElement(desc, 0, Jid.JidSerializer.INSTANCE, owner);
                        seen |= 1;
                    } else if (index == 1) {
                        productId = structure.decodeStringElement(desc, 1);
                        seen |= 2;
                    } else if (index == 2) {
                        token = structure.decodeStringElement(desc, 2);
                        seen |= 4;
                    } else {
                        if (index != 3) {
                            // An index outside 0 to 3 does not belong to this descriptor and fails
                            // the decode with UnknownFieldException.
                            throw new kotlinx.serialization.UnknownFieldException(index);
                        }
                        purchaseState = structure.decodeIntElement(desc, 3);
                        seen |= 8;
                    }
                }
                i = seen;
            }
            structure.endStructure(desc);
            // The mask does the validation here. Example: input with only productId and token
            // gives seen 6; 6 & 14 is 6, not 14, so the constructor throws a missing-field
            // exception instead of building a record with a zero state.
            return new PendingPurchase(i, owner, productId, token, purchaseState, null);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // This untyped KSerializer entry point casts the value and delegates to g, so a value
            // of another type fails with ClassCastException.
            g(encoder, (PendingPurchase) value);
        }

        public final void g(Encoder encoder, PendingPurchase value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor desc = descriptor;
            kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(desc);
            PendingPurchase.writeSelf(value, output, desc);
            output.endStructure(desc);
        }
    }

    /**
     * Writes every element each time, including a null owner, using the same indices as the
     * descriptor and deserialize.
     */
    public static final void writeSelf(PendingPurchase self, kotlinx.serialization.encoding.CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeNullableSerializableElement(serialDesc, 0, Jid.JidSerializer.INSTANCE, self.owner);
        output.encodeStringElement(serialDesc, 1, self.productId);
        output.encodeStringElement(serialDesc, 2, self.purchasedToken);
        output.encodeIntElement(serialDesc, 3, self.purchaseState);
    }

    public PendingPurchase(int seen, Jid owner, String productId, String purchasedToken, int purchaseState, SerializationConstructorMarker serializationConstructorMarker) {
        // 14 is bits 1 to 3, so productId, token and state are required and only owner may be
        // missing. Example: seen 13 (1101) lacks bit 2, so PluginExceptionsKt.a is called.
        if (14 != (seen & 14)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 14, serializer.INSTANCE.getDescriptor());
        }
        // Bit 0 clear means owner never appeared in the input, so it becomes null regardless of
        // the owner argument.
        if ((seen & 1) == 0) {
            this.owner = null;
        } else {
            this.owner = owner;
        }
        // The mask check above ensures these three were decoded, so they are stored without
        // further null checks.
        this.productId = productId;
        this.purchasedToken = purchasedToken;
        this.purchaseState = purchaseState;
    }
}
