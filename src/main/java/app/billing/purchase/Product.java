/*
 * Pairs a product kind with a product ID and lets the pair travel two ways: through Android
 * parcels and through kotlinx.serialization. The parcel form writes the kind's enum name, then the
 * ID, and ProductCreator reads them back in that order. The serial form is a two-element
 * structure, kind then ID, with both elements required. ProductSerializer writes it via write$Self
 * and reads it into the constructor that checks the seen-field bits. ProductType maps each kind to
 * its store string, "inapp" or "subs", and fromValue does the reverse lookup.
 */
package app.billing.purchase;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.ViewUtils;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.descriptors.SerialDescriptor;

public final class Product implements Parcelable {
    public static final Companion Companion = new Companion(null);
    /**
     * Per-element serializers, built lazily. Index 0 is the enum serializer; index 1 is null
     * because the ID uses StringSerializer directly.
     */
    private static final Lazy[] childSerializers;
    public static final Parcelable.Creator<Product> CREATOR = new ProductCreator();
    private final ProductType type;
    private final String productId;

    public static final class ProductSerializer implements GeneratedSerializer {
        public static final ProductSerializer INSTANCE = new ProductSerializer();
        private static final SerialDescriptor descriptor;

        private ProductSerializer() {
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The element order here, kind then ID, must match the indices used by deserialize and
            // write$Self.
            return new KSerializer[]{(KSerializer) Product.getChildSerializers()[0].getValue(), StringSerializer.INSTANCE};
        }

        @Override
        public final Product deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeDecoder reader = decoder.beginStructure(descriptor2);
            Lazy[] serializers = Product.getChildSerializers();
            ProductType type = null;
            String productId = null;
            int seen1 = 0;
            // Fast path for a format that delivers elements in declaration order: both are read by
            // index and marked seen at once, since 3 sets both bits.
            if (reader.decodeSequentially()) {
                type = (ProductType) reader.decodeSerializableElement(descriptor2, 0, (DeserializationStrategy) serializers[0].getValue(), null);
                productId = reader.decodeStringElement(descriptor2, 1);
                seen1 = 3;
            } else {
                // Fields may arrive in any order; seen1 records which ones were read.
                boolean decoding = true;
                while (decoding) {
                    // -1 is the decoder's end-of-structure signal. 0 and 1 are the element indices
                    // declared in the descriptor.
                    int idx = reader.decodeElementIndex(descriptor2);
                    if (idx == -1) {
                        decoding = false;
                    } else if (idx == 0) {
                        // The value read so far is passed to the decoder as the previous value of
                        // this element.
                        type = reader.decodeSerializableElement(descriptor2, 0, (DeserializationStrategy) serializers[0].getValue(), type);
                        seen1 |= 1;
                    } else if (idx == 1) {
                        productId = reader.decodeStringElement(descriptor2, 1);
                        seen1 |= 2;
                    } else {
                        // Any index beyond the two declared elements is rejected.
                        throw new UnknownFieldException(idx);
                    }
                }
            }
            reader.endStructure(descriptor2);
            // Passing seen1 lets the constructor reject input that lacked a field.
            return new Product(seen1, type, productId, null);
        }

        public final void write(Encoder encoder, Product value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeEncoder writer = encoder.beginStructure(descriptor2);
            Product.write$Self(value, writer, descriptor2);
            writer.endStructure(descriptor2);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            write(encoder, (Product) value);
        }

        static {
            // Declares exactly two elements, both non-optional, in the order type then productId.
            PluginGeneratedSerialDescriptor serialClassDesc = new PluginGeneratedSerialDescriptor("models.billing.methods.product.play.client.purchase.Product", INSTANCE, 2);
            serialClassDesc.addElement("type", false);
            serialClassDesc.addElement("productId", false);
            descriptor = serialClassDesc;
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }
    }

    @Override
    public final int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    static {
        // PUBLICATION lets several threads run the initializer at once but publishes only the
        // first result.
        childSerializers = new Lazy[]{LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
            return typeSerializer();
        }), null};
    }

    public static final Lazy[] getChildSerializers() {
        return childSerializers;
    }

    public Product(ProductType type, String productId) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(productId, "productId");
        this.type = type;
        this.productId = productId;
    }

    public final ProductType getType() {
        return this.type;
    }

    public final String getProductId() {
        return this.productId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Product)) {
            return false;
        }
        Product product = (Product) obj;
        return this.type == product.type && Intrinsics.areEqual(this.productId, product.productId);
    }

    public int hashCode() {
        return (this.type.hashCode() * 31) + this.productId.hashCode();
    }

    public String toString() {
        // Uses the enum name, not the store string. Example: SUBSCRIPTION with ID "gold" prints
        // "SUBSCRIPTION : gold".
        return this.type.name() + " : " + this.productId;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The enum name is written here, not getValue(), which is why createFromParcel decodes
        // with valueOf.
        dest.writeString(this.type.name());
        dest.writeString(this.productId);
    }

    /**
     * Each value is the store's product-type string. toString returns it, so concatenating a
     * ProductType yields "inapp" rather than "IN_APP".
     */
    public enum ProductType {
        IN_APP("inapp"),
        SUBSCRIPTION("subs");

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        public static final Companion Companion = new Companion(null);
        private final String value;

        public static EnumEntries getEntries() {
            return entries;
        }

        ProductType(String str) {
            this.value = str;
        }

        public final String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Reverses getValue by a linear search over the entries. Text that ViewUtils.hasText
             * rejects fails first with "Empty String!". Any other text with no match fails with
             * "No value found for: " plus the text; this includes an enum name such as "IN_APP".
             * Example: "subs" returns SUBSCRIPTION.
             */
            public final ProductType fromValue(String value) {
                Intrinsics.checkNotNullParameter(value, "value");
                if (!ViewUtils.hasText(value)) {
                    throw new IllegalArgumentException("Empty String!");
                }
                for (ProductType productType : (Iterable<ProductType>) ProductType.getEntries()) {
                    if (Intrinsics.areEqual(value, productType.getValue())) {
                        return productType;
                    }
                }
                throw new IllegalArgumentException("No value found for: " + value);
            }
        }
    }

    private static final KSerializer typeSerializer() {
        // Enum serializer over all ProductType constants, registered under the given serial name.
        return EnumsKt.createSimpleEnumSerializer("models.billing.methods.product.play.client.purchase.Product.Type", ProductType.values());
    }

    public static final class ProductCreator implements Parcelable.Creator<Product> {
        @Override
        public final Product createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads in the same order writeToParcel wrote. valueOf needs the exact constant name,
            // so a store string such as "inapp" would throw.
            Product.ProductType type = Product.ProductType.valueOf(parcel.readString());
            String productId = parcel.readString();
            return new Product(type, productId);
        }

        @Override
        public final Product[] newArray(int size) {
            return new Product[size];
        }
    }

    public Product(int seen1, ProductType type, String productId, SerializationConstructorMarker serializationConstructorMarker) {
        // Both bits must be set. A seen1 of 1 means only type arrived, and the exception then
        // reports the missing field using the descriptor.
        if (3 != (seen1 & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen1, 3, ProductSerializer.INSTANCE.getDescriptor());
        }
        this.type = type;
        this.productId = productId;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the single ProductSerializer instance, which kotlinx.serialization uses for this
         * class.
         */
        public final KSerializer serializer() {
            return ProductSerializer.INSTANCE;
        }
    }

    /**
     * Writes elements by descriptor index: the kind through the lazy enum serializer, then the ID
     * as a plain string.
     */
    public static final void write$Self(Product self, CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeSerializableElement(serialDesc, 0, (SerializationStrategy) childSerializers[0].getValue(), self.type);
        output.encodeStringElement(serialDesc, 1, self.productId);
    }
}
