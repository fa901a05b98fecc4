/*
 * Holds one purchase record (owner, product id, optional product type, token) as an immutable
 * value with field-by-field equality, together with its kotlinx.serialization serializer. Encoding
 * runs serialize → encodeValue → writeSelf, which writes the four elements in descriptor index
 * order. Decoding reads the elements either sequentially or by index, records each one seen in a
 * bitmask, and passes that mask to the marker constructor, which rejects input missing any
 * required element. The product-type enum serializer is built lazily once and shared by writeSelf,
 * childSerializers and deserialize through the lazySerializers array.
 */
package app.billing2;

import kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls;

import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import app.db.Jid;

import app.billing.purchase.Product.ProductType;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.builtins.BuiltinSerializersKt;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.descriptors.SerialDescriptor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class Purchase2 {

	public static final PurchaseCompanion Companion = new PurchaseCompanion(null);

	/**
	 * Slots line up with element indices. Only index 2 (productType) holds a lazy value; the other
	 * elements use fixed singleton serializers, so their slots stay null. PUBLICATION mode lets
	 * concurrent first calls each run the initializer, but only one resulting serializer is kept.
	 */
	private static final Lazy[] lazySerializers = {null, null, LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> productTypeSerializer()), null};
	private final Jid owner;
	private final String productId;
	private final ProductType productType;
	private final String purchasedToken;

	public Purchase2(Jid owner, String productId, ProductType productType, String purchasedToken) {
		Intrinsics.checkNotNullParameter(owner, "owner");
		Intrinsics.checkNotNullParameter(productId, "productId");
		Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");

		this.owner = owner;
		this.productId = productId;
		// productType is the only field not null-checked, so it is the one optional value in the
		// record.
		this.productType = productType;
		this.purchasedToken = purchasedToken;
	}

	// Used by the serializer; each bit of seen marks a field that was present in the input.
	public Purchase2(int seen, Jid owner, String productId, ProductType productType, String purchasedToken, SerializationConstructorMarker marker) {
		// 11 is binary 1011, the bits for owner (1), productId (2) and purchasedToken (8);
		// productType (4) may be absent. For example, seen = 7 (token missing) gives 7 & 11 = 3,
		// which is not 11, so a missing-field exception is raised using the descriptor's element
		// names.
		if(11 != (seen & 0xb)) {
			PluginExceptionsKt.throwMissingFieldException(seen, 11, PurchaseSerializer.instance.getDescriptor());
		}
		this.owner = owner;
		this.productId = productId;
		// An absent productType falls back to null, the same default the public constructor
		// allows.
		if((seen & 4) == 0) {
			this.productType = null;
		} else {
			this.productType = productType;
		}
		this.purchasedToken = purchasedToken;
	}

	public final Jid getOwner() {
		return this.owner;
	}

	public final String getProductId() {
		return this.productId;
	}

	public final ProductType getProductType() {
		return this.productType;
	}

	public final String getPurchasedToken() {
		return this.purchasedToken;
	}

	@Override
	public String toString() {
		Jid owner = this.owner;
		String productId = this.productId;
		ProductType productType = this.productType;
		return "Purchase(owner=" + owner + ", productId=" + productId + ", productType=" + productType + ", purchasedToken=" + this.purchasedToken + ")";
	}


	/**
	 * Reached only through the lazy slot at index 2, so the enum serializer is created on first
	 * use rather than at class load.
	 */
	private static final KSerializer productTypeSerializer() {
		return EnumsKt.createSimpleEnumSerializer("models.billing.methods.product.play.client.purchase.Product.Type", ProductType.values());
	}

	public static final Lazy[] getLazySerializers() {
		return lazySerializers;
	}

	/**
	 * Element indices 0 to 3 must match the order added to the descriptor. productType is always
	 * written, including when it is null, because no shouldEncodeElementDefault check guards it.
	 */
	public static final void writeSelf(Purchase2 self, CompositeEncoder output, SerialDescriptor serialDesc) {
		Lazy[] serializers = lazySerializers;
		output.encodeSerializableElement(serialDesc, 0, Jid.JidSerializer.INSTANCE, self.owner);
		output.encodeStringElement(serialDesc, 1, self.productId);
		output.encodeNullableSerializableElement(serialDesc, 2, (SerializationStrategy)serializers[2].getValue(), self.productType);
		output.encodeStringElement(serialDesc, 3, self.purchasedToken);
	}


	@Override
	public int hashCode() {
		// Standard 31-multiplier combination over the fields in declaration order; a null
		// productType contributes 0.
		int result = (this.owner.hashCode() * 31 + this.productId.hashCode()) * 31;
		ProductType productType = this.productType;
		return (result + (productType == null ? 0 : productType.hashCode())) * 31 + this.purchasedToken.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		} else if(!(other instanceof Purchase2)) {
			return false;
		} else {
			Purchase2 that = (Purchase2)other;
			if(!Intrinsics.areEqual(this.owner, that.owner)) {
				return false;
			} else if(!Intrinsics.areEqual(this.productId, that.productId)) {
				return false;
			} else if(this.productType != that.productType) {
				return false;
			} else if(!Intrinsics.areEqual(this.purchasedToken, that.purchasedToken)) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static final class PurchaseCompanion {
		private PurchaseCompanion() {
		}

		/**
		 * Returns the shared serializer singleton that Purchases uses for its set elements.
		 */
		public final KSerializer serializer() {
			return Purchase2.PurchaseSerializer.instance;
		}

		public PurchaseCompanion(final DefaultConstructorMarker marker) {
			this();
		}
	}

	public static final class PurchaseSerializer implements GeneratedSerializer {
		public static final PurchaseSerializer instance;
		private static final SerialDescriptor descriptor;

		static {
			PurchaseSerializer serializer = new PurchaseSerializer();
			instance = serializer;
			// The four elements are added in the same index order that writeSelf and deserialize
			// use. Only productType is marked optional, matching the required-field mask 11 in the
			// marker constructor.
			PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("models.billing.methods.product.play.reporting.entitlement.Purchase", (GeneratedSerializer)serializer, 4);
			PluginGeneratedSerialDescriptor elements = serialDescriptor;
			elements.addElement("owner", false);
			elements.addElement("productId", false);
			elements.addElement("productType", true);
			elements.addElement("purchasedToken", false);
			descriptor = (SerialDescriptor)serialDescriptor;
		}

		private PurchaseSerializer() {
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
			// Wrapped as nullable because productType may be null in both encoded and decoded
			// form.
			KSerializer childSerializers = BuiltinSerializersKt.getNullable((KSerializer)getLazySerializers()[2].getValue());
			return new KSerializer[] {Jid.JidSerializer.INSTANCE, StringSerializer.INSTANCE, childSerializers, StringSerializer.INSTANCE};
		}
		@Override
		public void serialize(Encoder encoder, Object value) {
			encodeValue(encoder, (Purchase2)value);
		}
		@Override
		public final Purchase2 deserialize(Decoder decoder) {
			Intrinsics.checkNotNullParameter(decoder, "decoder");
			SerialDescriptor descriptor = getDescriptor();
			CompositeDecoder input = decoder.beginStructure(descriptor);
			Jid owner = null;
			String productId = null;
			Lazy[] serializers = Purchase2.getLazySerializers();
			int seen = 0;
			ProductType productType = null;
			String purchasedToken = null;
			// In sequential mode the format delivers every element in index order, so each element
			// is read once and seen is set to 15, meaning all four bits are set.
			if(input.decodeSequentially()) {
				owner = input.decodeSerializableElement(descriptor, 0, Jid.JidSerializer.INSTANCE, (Jid)null);
				productId = input.decodeStringElement(descriptor, 1);
				productType = input.decodeNullableSerializableElement(descriptor, 2, (DeserializationStrategy)serializers[2].getValue(), (ProductType)null);
				purchasedToken = input.decodeStringElement(descriptor, 3);
				seen = 15;
			} else {
				boolean reading = true;
				while(reading) {
					// -1 is the end-of-structure signal that stops the loop. The current owner and
					// productType are passed back as old values, so a repeated key is decoded over
					// the earlier result. Any index outside 0 to 3 throws UnknownFieldException.
					int index = input.decodeElementIndex(descriptor);
					switch(index) {
						case -1:
							reading = false;
							break;
						case 0:
							owner = input.decodeSerializableElement(descriptor, 0, Jid.JidSerializer.INSTANCE, owner);
							seen |= 1;
							break;
						case 1:
							productId = input.decodeStringElement(descriptor, 1);
							seen |= 2;
							break;
						case 2:
							productType = input.decodeNullableSerializableElement(descriptor, 2, (DeserializationStrategy)serializers[2].getValue(), productType);
							seen |= 4;
							break;
						case 3:
							purchasedToken = input.decodeStringElement(descriptor, 3);
							seen |= 8;
							break;
						default:
							throw new UnknownFieldException(index);
					}
				}
			}

			// The structure is closed before construction; the marker constructor then throws if a
			// required element never appeared.
			input.endStructure(descriptor);
			return new Purchase2(seen, owner, productId, productType, purchasedToken, (SerializationConstructorMarker)null);
		}

		/**
		 * Every encode goes through here. beginStructure and endStructure must bracket writeSelf
		 * so the format can open and close the object.
		 */
		public final void encodeValue(Encoder encoder, Purchase2 value) {
			Intrinsics.checkNotNullParameter(encoder, "encoder");
			Intrinsics.checkNotNullParameter(value, "value");
			SerialDescriptor desc = getDescriptor();
			CompositeEncoder output = encoder.beginStructure(desc);
			Purchase2.writeSelf(value, output, desc);
			output.endStructure(desc);
		}
	}
}
