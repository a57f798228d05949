package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.Arrays;

/**
 * SdkOption is an immutable class that describes build option for the component
 * using it.
 */
public class SdkOption {
    private @NonNull String optionId;
    private @NonNull String name;
    private @NonNull String values[];
    private @NonNull String typeString;
    private @NonNull SdkOptionType type;
    private @NonNull String variants[];

    public enum SdkOptionType {
        BOOLEAN,
        STRING,
        ENUM,
        STRING_LIST,
        UNKNOWN
    };

    /**
     * Rules: values must be non-empty and contain no null. Only STRING_LIST and UNKNOWN may carry
     * more than one value. For example, type "boolean" with {"true"} is accepted, but {"true",
     * "false"} throws.
     */
    public SdkOption(@NonNull String optionId, @NonNull String name, @NonNull String[] values, @NonNull String type,
            @NonNull String[] variants) {

        if (values.length == 0) {
            throw new IllegalArgumentException("Length of the values must be non-zero");
        }
        for (String value : values) {
            if (value == null) {
                throw new IllegalArgumentException("values can not contain a null value");
            }
        }

        this.optionId = optionId;
        this.name = name;
        // The arrays are stored as passed. The getters hand out copies.
        this.values = values;
        typeString = type;
        this.variants = variants;
        // Only exact, case-sensitive type strings are recognised, so "Boolean" becomes UNKNOWN.
        // typeString always keeps the raw text.
        this.type = stringToEnum(type);

        if (this.type != SdkOptionType.UNKNOWN && this.type != SdkOptionType.STRING_LIST && values.length != 1) {
            throw new IllegalArgumentException("More values can be used only for STRING_LIST or UNKNOWN type.");
        }
    }

    @NonNull
    public String getId() {
        return optionId;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String[] getValuesArray() {
        // Returns a copy, so callers cannot alter the stored values.
        String[] copy = new String[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    /**
     * Returns a copy of the array of string values of the option. Never
     * returns null.
     * 
     * @throws IllegalStateException
     *             The return value is only applicable to STRING_LIST (and to
     *             UNKNOWN) type.
     */
    @NonNull
    public String[] getValues() {
        if (type != SdkOptionType.STRING_LIST && type != SdkOptionType.UNKNOWN) {
            throw new IllegalStateException(
                    "Method is applicable only for the STRING_LIST type (or UNKNOWN type). Current type is: "
                            + type.toString());
        }
        return getValuesArray();
    }

    /**
     * Returns internal representation of the current value the option type.
     * 
     * @throws IllegalStateException
     *             The return value is not applicable to STRING_LIST type or
     *             to options with more than one value.
     */
    @NonNull
    public String getValue() {
        // The constructor guarantees at least one value, so values[0] exists. UNKNOWN with more
        // than one value also throws here.
        if (type != SdkOptionType.STRING_LIST && values.length <= 1) {
            String result = values[0];
            assert result != null;
            return result;
        }

        throw new IllegalStateException("Method is not applicable for the STRING_LIST type. Current type is: "
                + type.toString());
    }

    /**
     * Returns boolean parsed from internal string representation of the
     * current value the option type.
     * 
     * @return Returns boolean value represented in java.lang.Boolean fashion.
     * 
     * @throws IllegalStateException
     *             Thrown if option type is not BOOLEAN.
     */
    public boolean getBooleanValue() {
        if (type != SdkOptionType.BOOLEAN) {
            throw new IllegalStateException("Method is applicable only for the BOOLEAN type. Current type is: "
                    + type.toString());
        }
        // parseBoolean gives true only for "true", ignoring case. Any other text, such as "yes" or
        // "1", gives false.
        return Boolean.parseBoolean(getValue());
    }

    /**
     * @return Returns non-null array of variants. Array is empty if no variants
     *         are specified on component for this option.
     * 
     */
    @NonNull
    public String[] getVariants() {
        String[] result = Arrays.copyOf(variants, variants.length);
        assert result != null;
        return result;
    }

    @NonNull
    public String getTypeAsString() {
        return typeString;
    }

    @NonNull
    public SdkOptionType getType() {
        return type;
    }

    /**
     * A null or unmatched string maps to UNKNOWN and is never rejected.
     */
    private static @NonNull SdkOptionType stringToEnum(@Nullable String enumString) {
        if ("string".equals(enumString))
            return SdkOptionType.STRING;
        if ("boolean".equals(enumString))
            return SdkOptionType.BOOLEAN;
        if ("enum".equals(enumString))
            return SdkOptionType.ENUM;
        if ("stringList".equals(enumString))
            return SdkOptionType.STRING_LIST;
        return SdkOptionType.UNKNOWN;
    }
}
