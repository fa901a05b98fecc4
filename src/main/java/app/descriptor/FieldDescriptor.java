/*
 * Describes a named field together with the annotations attached to it, keyed by annotation type.
 * A Builder collects annotations one at a time and build freezes them into an unmodifiable copy,
 * while of makes a descriptor with no annotations. Equality and hashing cover both the name and
 * the annotation map.
 */
package app.descriptor;

import java.util.Collections;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public static final class Builder {
        /**
         * Stays null until the first addAnnotation call, so build can hand out the shared empty
         * map when none were added.
         */
        public Map annotations = null;
        public final String name;

        public Builder(String str) {
            this.name = str;
        }

        public Builder addAnnotation(Annotation annotation) {
            if (this.annotations == null) {
                this.annotations = new HashMap();
            }
            // Keyed by annotationType, so a second annotation of the same type replaces the first.
            this.annotations.put(annotation.annotationType(), annotation);
            return this;
        }

        public FieldDescriptor build() {
            // Copying before wrapping means later addAnnotation calls on this builder do not
            // change descriptors already built.
            return new FieldDescriptor(this.name, this.annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(this.annotations)));
        }
    }

    public static Builder builder(String str) {
        return new Builder(str);
    }

    public static FieldDescriptor of(String str) {
        return new FieldDescriptor(str, Collections.emptyMap());
    }

    public String getName() {
        return this.name;
    }

    public Annotation getAnnotation(Class cls) {
        // Returns null when no annotation of that type was added.
        return (Annotation) this.properties.get(cls);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        return this.name.equals(((FieldDescriptor) obj).name) && this.properties.equals(((FieldDescriptor) obj).properties);
    }

    @Override
    public int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }

    public FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }
}
