/*
 * Collects per-class encoders for JSON output and builds serializers from them. Object encoders
 * and basic value encoders live in two maps. Registering a class in either map removes it from the
 * other, so a class sits in at most one of them and the latest registration wins. The constructor
 * preloads value encoders for String, Boolean and Date, and the default encoder starts as one that
 * throws. createSerializer passes the maps, the default encoder and the explicit-types flag to a
 * new encoder on each write call.
 */
package app.encoding;

import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.util.TimeZone;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class JsonEncoder implements EncoderConfig {
    public static final DataEncoder unsupportedEncoder;
    public static final ValueEncoder stringEncoder;
    public static final ValueEncoder booleanEncoder;
    public static final DateEncoder dateEncoder;
    public final Map encoders;
    public final Map basicEncoders;
    /**
     * Fallback encoder handed to every serializer; it starts as unsupportedEncoder, which rejects
     * any value with an EncodingException naming the value's class.
     */
    public DataEncoder defaultEncoder;
    public boolean explicitTypes;

    public JsonEncoder() {
        this.encoders = new HashMap();
        this.basicEncoders = new HashMap();
        this.defaultEncoder = unsupportedEncoder;
        this.explicitTypes = false;
        this.registerBasicEncoder(String.class, stringEncoder);
        this.registerBasicEncoder(Boolean.class, booleanEncoder);
        this.registerBasicEncoder(Date.class, dateEncoder);
    }

    public ObjectEncoder createSerializer() {
        return new ObjectEncoder() {
            @Override
            public void write(Object value, Writer writer) throws IOException {
                // A new encoder is built on each call from the fields as they are at that moment,
                // and finish runs only after the single top-level value has been written.
                ObjectEncoder encoder = new ObjectEncoder(writer, encoders, basicEncoders, defaultEncoder, explicitTypes);
                encoder.writeObject(value, false);
                encoder.finish();
            }

            @Override
            public String serialize(Object value) {
                // Writes into memory so the whole output can be returned as one string.
                StringWriter writer = new StringWriter();

                try {
                    this.write(value, (Writer)writer);
                } catch (IOException ignored) {
                    // a StringWriter does not fail
                }

                return writer.toString();
            }
        };
    }

    public JsonEncoder configure(Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    public JsonEncoder setExplicitTypes(boolean explicitTypes) {
        this.explicitTypes = explicitTypes;
        return this;
    }

    @Override
    public JsonEncoder register(Class cls, DataEncoder encoder) {
        // Removing the class from basicEncoders keeps each class in one map only; registering
        // String here, for example, displaces the preloaded string value encoder.
        this.encoders.put(cls, encoder);
        this.basicEncoders.remove(cls);
        return this;
    }

    public JsonEncoder registerBasicEncoder(Class cls, ValueEncoder encoder) {
        this.basicEncoders.put(cls, encoder);
        // Same rule in the other direction, so a basic encoder overrides an earlier object encoder
        // for that class.
        this.encoders.remove(cls);
        return this;
    }

    static {
        unsupportedEncoder = (value, context) -> {
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        };
        stringEncoder = (value, writer) -> ((ValueEncoderContext)writer).writeString((String)value);
        booleanEncoder = (value, writer) -> ((ValueEncoderContext)writer).writeBoolean((Boolean)value);
        dateEncoder = new DateEncoder();
    }

    public static final class DateEncoder implements ValueEncoder {
        /**
         * The pattern gives date and time with milliseconds and a literal Z; Locale.US keeps
         * digits and separators independent of the device locale.
         */
        public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // Needed because the Z in the pattern is literal text: without UTC, local time would
            // be printed and still be labelled as UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public DateEncoder() {
        }

        @Override
        public void encode(Object value, Object writer) throws IOException {
            this.writeDate((Date)value, (ValueEncoderContext)writer);
        }

        public void writeDate(Date value, ValueEncoderContext writer) throws IOException {
            writer.writeString(dateFormat.format(value));
        }
    }
}
