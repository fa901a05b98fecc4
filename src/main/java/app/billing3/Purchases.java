/*
 * Immutable set of pending purchases with JSON conversion through kotlinx.serialization.
 * withPurchase and withoutPurchase copy the set, change the copy and return a new Purchases,
 * leaving the receiver untouched. toJson and PurchasesParser.fromJson both go through the single
 * PurchasesSerializer reached from Companion, which writes and reads one optional "purchases"
 * element whose set serializer is built lazily and shared through childSerializers. An empty set
 * is the default on both sides: it is left out when writing with default settings and restored
 * when the key is missing on reading.
 */
package app.billing3;

import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LinkedHashSetSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.json.Json;

final class Purchases {
    private final Set<PendingPurchase> purchases;
    public static final Companion Companion = new Companion(null);
    /**
     * PUBLICATION mode lets racing threads each build the serializer but keeps only one published
     * value; it is a LinkedHashSetSerializer, so decoded sets keep the JSON order.
     */
    private static final Lazy[] childSerializers = {LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> purchasesSetSerializer())};

    public static final class PurchasesParser {
        public static final PurchasesParser instance = new PurchasesParser();

        private PurchasesParser() {
        }

        public final Purchases fromJson(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            Json format = Json.Default;
            format.getSerializersModule();
            // Throws a serialization exception on malformed JSON or an unexpected key; an input of
            // "{}" yields an empty set.
            return (Purchases) format.decodeFromString(Purchases.Companion.serializer(), json);
        }
    }

    private static final KSerializer purchasesSetSerializer() {
        return new LinkedHashSetSerializer(PendingPurchase.serializer.INSTANCE);
    }

    public static final Lazy[] getChildSerializers() {
        return childSerializers;
    }

    public Purchases(Set<PendingPurchase> purchases) {
        Intrinsics.checkNotNullParameter(purchases, "purchases");
        // The given set is stored as is; no copy is made here.
        this.purchases = purchases;
    }

    // Falls back to an empty set when bit 0 of the mask marks the argument as omitted.
    public Purchases(Set set, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? SetsKt.emptySet() : set);
    }

    public final Set<PendingPurchase> getPurchases() {
        return this.purchases;
    }

    public final boolean contains(PendingPurchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        return this.purchases.contains(purchase);
    }

    public final Purchases withPurchase(PendingPurchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        // Works on a copy: adding a purchase that is already present yields an equal Purchases,
        // and the original set is never modified.
        Set set = CollectionsKt.toMutableSet(this.purchases);
        set.add(purchase);
        return new Purchases(CollectionsKt.toSet(set));
    }

    public final Purchases withoutPurchase(PendingPurchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        Set set = CollectionsKt.toMutableSet(this.purchases);
        // Removing an absent purchase changes nothing in the copy and returns an equal instance.
        set.remove(purchase);
        return new Purchases(CollectionsKt.toSet(set));
    }

    public final String toJson() {
        Json json = Json.Default;
        json.getSerializersModule();
        // With Json.Default, default values are not encoded, so an empty set serializes as "{}".
        return json.encodeToString(Companion.serializer(), this);
    }

    @Override
    public int hashCode() {
        return this.purchases.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Purchases)) {
            return false;
        }
        Purchases purchases = (Purchases) other;
        // Equality and hashing rest only on the set contents, so element order does not matter.
        if (Intrinsics.areEqual(this.purchases, purchases.purchases)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Purchases(purchases=" + this.purchases + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer serializer() {
            return PurchasesSerializer.instance;
        }
    }

    public static final class PurchasesSerializer implements GeneratedSerializer {
        public static final PurchasesSerializer instance;
        private static final SerialDescriptor descriptor;

        private PurchasesSerializer() {
        }

        static {
            PurchasesSerializer purchasesSerializer = new PurchasesSerializer();
            instance = purchasesSerializer;
            // Descriptor with one element; the true flag marks "purchases" as optional, which lets
            // deserialize accept input without it.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("models.billing.methods.product.play.reporting.ownership.Purchases", purchasesSerializer, 1);
            pluginGeneratedSerialDescriptor.addElement("purchases", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Returns a new array on each call around the shared lazy set serializer.
            return new KSerializer[]{(KSerializer) Purchases.getChildSerializers()[0].getValue()};
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (Purchases) value);
        }

        @Override
        public final Purchases deserialize(Decoder decoder) {
            int seenMask;
            Set set;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor2 = descriptor;
            CompositeDecoder input = decoder.beginStructure(descriptor2);
            Lazy[] serializers = Purchases.getChildSerializers();
            // Sequential decoding reads element 0 directly and treats it as present; otherwise the
            // decoder reports element indices one by one.
            if (input.decodeSequentially()) {
                set = (Set) input.decodeSerializableElement(descriptor2, 0, (DeserializationStrategy) serializers[0].getValue(), null);
                seenMask = 1;
            } else {
                boolean reading = true;
                seenMask = 0;
                set = null;
                while (reading) {
                    int decodeElementIndex = input.decodeElementIndex(descriptor2);
                    // -1 signals the end of the structure; only index 0 exists, so any other index
                    // is rejected.
                    if (decodeElementIndex == -1) {
                        reading = false;
                    } else if (decodeElementIndex != 0) {
                        throw new UnknownFieldException(decodeElementIndex);
                    } else {
                        set = input.decodeSerializableElement(descriptor2, 0, (DeserializationStrategy) serializers[0].getValue(), set);
                        // Bit 0 records that the key appeared, even if it appears more than once.
                        seenMask |= 1;
                    }
                }
            }
            input.endStructure(descriptor2);
            // Example: for "{}" seenMask stays 0 and the constructor substitutes an empty set; for
            // {"purchases":[]} the decoded empty set is kept.
            return new Purchases(seenMask, set, null);
        }

        public final void serialize(Encoder encoder, Purchases purchases) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(purchases, "value");
            SerialDescriptor descriptor2 = descriptor;
            CompositeEncoder output = encoder.beginStructure(descriptor2);
            // Element writing is delegated to write, which must run between beginStructure and
            // endStructure.
            Purchases.write(purchases, output, descriptor2);
            output.endStructure(descriptor2);
        }
    }

    // Writes the purchases only when they differ from the empty default or defaults are encoded.
    public static final void write(Purchases self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Lazy[] serializers = childSerializers;
        // Example: an empty set with default Json settings is skipped, giving "{}"; a non-empty
        // set, or an encoder that asks for defaults, writes the element.
        if (output.shouldEncodeElementDefault(serialDesc, 0) || !Intrinsics.areEqual(self.purchases, SetsKt.emptySet())) {
            output.encodeSerializableElement(serialDesc, 0, (SerializationStrategy) serializers[0].getValue(), self.purchases);
        }
    }

    // Used by the serializer; bit 0 of seenMask tells whether the purchases element was present.
    public Purchases(int seenMask, Set set, SerializationConstructorMarker serializationConstructorMarker) {
        if ((seenMask & 1) == 0) {
            // A missing element falls back to the same empty default that write leaves out, so an
            // empty set survives a round trip.
            this.purchases = SetsKt.emptySet();
        } else {
            this.purchases = set;
        }
    }
}
