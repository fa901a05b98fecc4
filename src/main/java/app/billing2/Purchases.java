/*
 * Immutable set of Purchase2 records that converts to and from JSON using Json.Default.
 * withPurchase and withoutPurchase copy the current set, change the copy and return a new
 * Purchases, leaving the receiver unchanged. Serialization uses a lazily created LinkedHashSet
 * serializer for the Purchase2 elements. The single "purchases" element is optional: missing input
 * yields an empty set, and an empty set is left out of the output unless the format asks for
 * defaults to be encoded.
 */
package app.billing2;

import kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls;

import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LinkedHashSetSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlinx.serialization.json.Json;

import java.util.Set;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.descriptors.SerialDescriptor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class Purchases {

	public static final PurchasesCompanion Companion = new PurchasesCompanion(null);

	/**
	 * One lazy slot holding the set serializer, shared by childSerializers, deserialize and
	 * writeSelf.
	 */
	private static final Lazy[] lazySerializers = {LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> purchasesSerializer())};
	private final Set<Purchase2> purchases;

	// Used by the serializer; bit 0 of seen tells whether purchases was present in the input.
	public Purchases(int seen, Set purchases, SerializationConstructorMarker marker) {
		// Bit 0 clear means the key was absent from the input, so the empty-set default is used
		// instead of the null local.
		if((seen & 1) == 0) {
			this.purchases = SetsKt.emptySet();
			return;
		}
		this.purchases = purchases;
	}

	public Purchases(Set<Purchase2> purchases) {
		super();
		Intrinsics.checkNotNullParameter(purchases, "purchases");
		this.purchases = purchases;
	}

	public Purchases(Set purchases, int mask, DefaultConstructorMarker marker) {
		// Bit 1 of mask marks purchases as defaulted, which substitutes an empty set for the
		// argument.
		this((mask & 1) != 0 ? SetsKt.<Purchase2>emptySet() : purchases);
	}

	public final Set<Purchase2> getPurchases() {
		return this.purchases;
	}

	public final boolean contains(Purchase2 purchase) {
		Intrinsics.checkNotNullParameter(purchase, "purchase");
		// Membership relies on Purchase2.equals, so owner, productId, productType and token must
		// all match.
		return this.purchases.contains(purchase);
	}

	public final String toJson() {
		Json json = Json.Default;
		json.getSerializersModule();
		// Output is shaped by writeSelf; with Json.Default an empty set encodes as {} because
		// defaults are not encoded.
		return json.encodeToString((SerializationStrategy)Companion.serializer(), this);
	}

	public final Purchases withPurchase(Purchase2 purchase) {
		Intrinsics.checkNotNullParameter(purchase, "purchase");
		// The copy keeps the receiver's set untouched. Adding a purchase equal to one already
		// present leaves the contents unchanged.
		Set<Purchase2> updated = CollectionsKt.toMutableSet(this.getPurchases());
		updated.add(purchase);
		return new Purchases(CollectionsKt.toSet(updated));
	}

	public final Purchases withoutPurchase(Purchase2 purchase) {
		Intrinsics.checkNotNullParameter(purchase, "purchase");
		Set<Purchase2> updated = CollectionsKt.toMutableSet(this.getPurchases());
		// Removing a purchase that is not present returns a new instance with equal contents.
		updated.remove(purchase);
		return new Purchases(CollectionsKt.toSet(updated));
	}

	public static final class PurchasesJsonParser {
		public static final PurchasesJsonParser instance;

		private PurchasesJsonParser() {
		}

		public final Purchases fromJson(String json) {
			Intrinsics.checkNotNullParameter(json, "json");
			Json format = Json.Default;
			format.getSerializersModule();
			// Malformed JSON makes decodeFromString throw; a JSON object without a purchases key
			// decodes to an empty set via the marker constructor.
			return (Purchases)format.decodeFromString(Purchases.Companion.serializer(), json);
		}

		static {
			PurchasesJsonParser parser = new PurchasesJsonParser();
			instance = parser;
		}
	}

	public static final class PurchasesCompanion {
		private PurchasesCompanion() {
		}

		public final KSerializer serializer() {
			return Purchases.PurchasesSerializer.instance;
		}

		public PurchasesCompanion(final DefaultConstructorMarker marker) {
			this();
		}
	}

	public static final class PurchasesSerializer implements GeneratedSerializer {
		public static final PurchasesSerializer instance;
		private static final SerialDescriptor descriptor;

		static {
			PurchasesSerializer serializer = new PurchasesSerializer();
			instance = serializer;
			PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("models.billing.methods.product.play.reporting.entitlement.Purchases", (GeneratedSerializer)serializer, 1);
			PluginGeneratedSerialDescriptor elements = serialDescriptor;
			// The element is marked optional, which matches the bit-0 default handling in the
			// marker constructor and the skip in writeSelf.
			elements.addElement("purchases", true);
			descriptor = (SerialDescriptor)serialDescriptor;
		}

		private PurchasesSerializer() {
		}
		@Override
		public final SerialDescriptor getDescriptor() {
			return descriptor;
		}
		@Override
		public KSerializer[] typeParametersSerializers() {
			return DefaultImpls.typeParametersSerializers((GeneratedSerializer)this);
		}
		@Override
		public final KSerializer[] childSerializers() {
			return new KSerializer[] {(KSerializer)getLazySerializers()[0].getValue()};
		}
		@Override
		public void serialize(Encoder encoder, Object value) {
			encodeValue(encoder, (Purchases)value);
		}
		@Override
		public final Purchases deserialize(Decoder decoder) {
			Intrinsics.checkNotNullParameter(decoder, "decoder");
			SerialDescriptor descriptor = getDescriptor();
			CompositeDecoder input = decoder.beginStructure(descriptor);
			Set purchases = null;
			Lazy[] serializers = Purchases.getLazySerializers();
			int seen = 0;
			// Sequential mode supplies the single element directly, so seen is set to 1.
			if(input.decodeSequentially()) {
				purchases = input.decodeSerializableElement(descriptor, 0, (DeserializationStrategy)serializers[0].getValue(), (Set)null);
				seen = 1;
			} else {
				boolean reading = true;
				while(reading) {
					int index = input.decodeElementIndex(descriptor);
					switch(index) {
						case -1:
							reading = false;
							break;
						case 0:
							// The previous set is passed as the old value, so a repeated key is
							// decoded over the earlier result.
							purchases = input.decodeSerializableElement(descriptor, 0, (DeserializationStrategy)serializers[0].getValue(), purchases);
							seen |= 1;
							break;
						default:
							throw new UnknownFieldException(index);
					}
				}
			}

			input.endStructure(descriptor);
			return new Purchases(seen, purchases, (SerializationConstructorMarker)null);
		}

		public final void encodeValue(Encoder encoder, Purchases value) {
			Intrinsics.checkNotNullParameter(encoder, "encoder");
			Intrinsics.checkNotNullParameter(value, "value");
			SerialDescriptor desc = getDescriptor();
			CompositeEncoder output = encoder.beginStructure(desc);
			Purchases.writeSelf(value, output, desc);
			output.endStructure(desc);
		}
	}

	private static final KSerializer purchasesSerializer() {
		// Decodes into a LinkedHashSet, which keeps input order; entries equal under
		// Purchase2.equals collapse into one.
		return (KSerializer)(new LinkedHashSetSerializer((KSerializer)Purchase2.PurchaseSerializer.instance));
	}

	public static final Lazy[] getLazySerializers() {
		return lazySerializers;
	}

	public static final void writeSelf(Purchases self, CompositeEncoder output, SerialDescriptor serialDesc) {
		Lazy[] serializers = lazySerializers;
		// The element is written only when the format requests defaults or the set differs from
		// empty. For example, Purchases(emptySet) under Json.Default writes no purchases key at
		// all.
		if(output.shouldEncodeElementDefault(serialDesc, 0) || !Intrinsics.areEqual((Object)self.purchases, SetsKt.emptySet())) {
			output.encodeSerializableElement(serialDesc, 0, (SerializationStrategy)serializers[0].getValue(), self.purchases);
		}

	}

	@Override
	public String toString() {
		return "Purchases(purchases=" + this.purchases + ")";
	}

	@Override
	public int hashCode() {
		// Delegates to the set's hash, which does not depend on iteration order, so equal sets
		// hash alike.
		return this.purchases.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		} else if(!(other instanceof Purchases)) {
			return false;
		} else {
			Purchases that = (Purchases)other;
			if(!Intrinsics.areEqual((Object)this.purchases, (Object)that.purchases)) {
				return false;
			} else {
				return true;
			}
		}
	}
}
