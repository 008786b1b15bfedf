/*
 * Gives SDK data classes a reflective Parcelable implementation. writeToParcel records the
 * concrete class name, then each public, non-static, non-final field of a supported type, sorted
 * by field name. CREATOR reads the name back, builds an instance through its no-argument
 * constructor and lets hydrate read the fields in the same sorted order. The parcel carries bare
 * values with no field tags, so writer and reader must walk identical field lists with identical
 * type tests, or every later read shifts.
 */
package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base class for all parcelables provided by the SDK.
 *
 * Public, non-static and non-final fields are written to and read
 * from the parcel by reflection, in the order of their names.
 *
 */
public abstract class GallevoParcelable implements Parcelable {

    public static final String LOG_TAG = "GallevoParcelable";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Class<?> objectClass = this.getClass();
        // The class name must come first because createFromParcel reads it before any field to
        // choose the class to build.
        out.writeString(objectClass.getName());

        Field[] fields = getClass().getFields();
        // getFields returns fields in no guaranteed order, so sorting by name gives writer and
        // reader one shared order.
        Arrays.sort(fields, compareMemberByName);
        try {
            for (Field f : fields) {
                int modifiers = f.getModifiers();
                // use only non-final and non-static members
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }

                final Class<String> stringType = String.class;
                final Class<?> fieldType = f.getType();
                String toWrite = null;
                // String fields are written as strings and may be null; object types other than
                // String and enums are skipped on both sides, so after hydrate they keep the
                // values set by the constructor.
                if (stringType.isAssignableFrom(fieldType)) {
                    toWrite = (String)f.get(this);
                } else if (fieldType == int.class) {
                    out.writeInt(f.getInt(this));
                    continue;
                } else if (fieldType == long.class) {
                    out.writeLong(f.getLong(this));
                    continue;
                } else if (fieldType == boolean.class) {
                    // Booleans are written as a single byte, 1 or 0, and hydrate treats only 1 as
                    // true.
                    out.writeByte((byte)(f.getBoolean(this) ? 1 : 0));
                    continue;
                } else if (fieldType == double.class) {
                    out.writeDouble(f.getDouble(this));
                    continue;
                } else if (fieldType == float.class) {
                    out.writeFloat(f.getFloat(this));
                    continue;
                } else if (fieldType.isEnum()) {
                    Enum e = (Enum)f.get(this);
                    // Enums travel by constant name, with null kept as null, so reordering
                    // constants leaves the parcel unchanged, but renaming one makes valueOf in
                    // hydrate throw IllegalArgumentException.
                    toWrite = e == null ? null: e.name();
                } else {
                    continue;
                }
                out.writeString(toWrite);
            }
        } catch (IllegalAccessException exception) {
            // An access failure ends the loop at that field, so the fields after it are not
            // written.
            SdkLogger.debug(LOG_TAG, "writeToParcel", exception.toString());
        }
    }

    public static final Parcelable.Creator<GallevoParcelable> CREATOR =
            new Parcelable.Creator<GallevoParcelable>() {

        @Override
        public GallevoParcelable createFromParcel(Parcel in) {
            try {
                String className = in.readString();
                Class<?> cls = Class.forName(className);
                // newInstance needs an accessible no-argument constructor; a missing class, a
                // failed construction or denied access is logged and yields null instead of an
                // exception.
                GallevoParcelable obj = (GallevoParcelable)cls.newInstance();
                hydrate(obj, in);
                return obj;
            } catch (ClassNotFoundException exception) {
                SdkLogger.debug(LOG_TAG, "createFromParcel", exception.toString());
            } catch (InstantiationException exception) {
                SdkLogger.debug(LOG_TAG, "createFromParcel", exception.toString());
            } catch (IllegalAccessException exception) {
                SdkLogger.debug(LOG_TAG, "createFromParcel", exception.toString());
            }
            return null;
        }

        @Override
        public GallevoParcelable[] newArray(int size) {
            return new GallevoParcelable[size];
        }
    };

    /**
     * Fills an existing object using the same filter, sort order and type tests as writeToParcel,
     * and expects the class name to have been read from the parcel already.
     */
    public static void hydrate(GallevoParcelable object, Parcel in) {
        try {
            Field[] fields = object.getClass().getFields();
            Arrays.sort(fields, compareMemberByName);
            for (Field f : fields) {
                int modifier = f.getModifiers();
                // use only modifiable fields
                if (Modifier.isStatic(modifier) || Modifier.isFinal(modifier)) {
                    continue;
                }

                final Class<String> stringType = String.class;
                final Class<?> fieldType = f.getType();
                Object value = null;
                if (stringType.isAssignableFrom(fieldType)) {
                    value = in.readString();
                } else if (fieldType == int.class) {
                    value = in.readInt();
                } else if (fieldType == long.class) {
                    value = in.readLong();
                } else if (fieldType == boolean.class) {
                    value = in.readByte() == 1;
                } else if (fieldType == double.class) {
                    value = in.readDouble();
                } else if (fieldType == float.class) {
                    value = in.readFloat();
                } else if (fieldType.isEnum()) {
                    String name = in.readString();
                    // The raw cast lets Enum.valueOf look the name up in the field's own enum
                    // type.
                    value = name == null ? null : Enum.valueOf((Class<Enum>)f.getType(), name);
                } else {
                    continue;
                }

                // For primitive fields, Field.set unboxes the boxed value read above.
                f.set(object, value);
            }
        } catch (IllegalAccessException exception) {
            SdkLogger.debug(LOG_TAG, "hydrate", exception.toString());
        }
    }

    private static class FieldNameComparator implements Comparator {

        @Override
        public int compare(Object firstField, Object secondField) {
            return ((Field)firstField).getName().compareTo(((Field)secondField).getName());
        }
    }

    /**
     * Both writer and reader sort with this comparator, which orders names by String.compareTo, so
     * the order is case-sensitive and uppercase letters sort before lowercase.
     */
    public static Comparator<Field> compareMemberByName = new FieldNameComparator();
}
