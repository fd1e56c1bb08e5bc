/*
 * Holds one response schema, which toString labels LlmResponseSchema, as an immutable value that
 * keeps thirteen of the twenty schema attributes. The constructor receives all twenty plus a byte
 * array but stores only type, format, description, nullable, enumValues, items, maxItems,
 * minItems, required, properties, minimum, maximum and pattern. The getters zzk, zzl, zzo, zzp,
 * zzr, zzs and zzt always return null. equals, hashCode and toString all walk the attributes in
 * the same fixed constructor order.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

final class zzih extends zziz {
    /**
     * Each field is assigned once in the constructor and never null-checked, so any of them may be
     * null, meaning the attribute is absent.
     */
    private final zziy type;
    private final String format;
    private final String description;
    private final Boolean nullable;
    private final zzop enumValues;
    private final zziz items;
    private final Long maxItems;
    private final Long minItems;
    private final zzop required;
    private final zzos properties;
    private final Double minimum;
    private final Double maximum;
    private final String pattern;

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof zziz) {
            zziz that = (zziz) other;
            if ((type == null ? that.zza() == null : type.equals(that.zza()))) {
                if ((format == null ? that.zzb() == null : format.equals(that.zzb()))) {
                    if ((description == null ? that.zzc() == null : description.equals(that.zzc()))) {
                        if ((nullable == null ? that.zzd() == null : nullable.equals(that.zzd()))) {
                            if ((enumValues == null ? that.zze() == null : enumValues.equals(that.zze()))) {
                                if ((items == null ? that.zzf() == null : items.equals(that.zzf()))) {
                                    if ((maxItems == null ? that.zzg() == null : maxItems.equals(that.zzg()))) {
                                        if ((minItems == null ? that.zzh() == null : minItems.equals(that.zzh()))) {
                                            if ((required == null ? that.zzi() == null : required.equals(that.zzi()))) {
                                                if ((properties == null ? that.zzj() == null : properties.equals(that.zzj()))) {
                                                    // The results of these calls are not compared. On
                                                    // this side the matching getters always return null.
                                                    that.zzk();
                                                    that.zzl();
                                                    if ((minimum == null ? that.zzm() == null : minimum.equals(that.zzm()))) {
                                                        if ((maximum == null ? that.zzn() == null : maximum.equals(that.zzn()))) {
                                                            that.zzo();
                                                            that.zzp();
                                                            if ((pattern == null ? that.zzq() == null : pattern.equals(that.zzq()))) {
                                                                that.zzr();
                                                                that.zzs();
                                                                that.zzt();
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Seeds with the type hash XOR 1000003. Then, for each stored attribute in equals order,
        // it multiplies by a constant and XORs in that attribute's hash, using 0 for null. For
        // example, with type and format both null the value is 1000003 after this line and 1000003
        // * 1000003 after the next. That product wraps in int arithmetic to -721379959. Reordering
        // these lines changes every hash.
        int hash = (type == null ? 0 : type.hashCode()) ^ 1000003;
        hash = (hash * 1000003) ^ (format == null ? 0 : format.hashCode());
        hash = (hash * 1000003) ^ (description == null ? 0 : description.hashCode());
        hash = (hash * 1000003) ^ (nullable == null ? 0 : nullable.hashCode());
        hash = (hash * 1000003) ^ (enumValues == null ? 0 : enumValues.hashCode());
        hash = (hash * 1000003) ^ (items == null ? 0 : items.hashCode());
        hash = (hash * 1000003) ^ (maxItems == null ? 0 : maxItems.hashCode());
        hash = (hash * 1000003) ^ (minItems == null ? 0 : minItems.hashCode());
        hash = (hash * 1000003) ^ (required == null ? 0 : required.hashCode());
        hash = (hash * 1000003) ^ (properties == null ? 0 : properties.hashCode());
        // minProperties and maxProperties are always null here; 583896283 is 1000003 cubed
        hash = (hash * 583896283) ^ (minimum == null ? 0 : minimum.hashCode());
        hash = (hash * 1000003) ^ (maximum == null ? 0 : maximum.hashCode());
        // minLength and maxLength are always null here
        hash = (hash * 583896283) ^ (pattern == null ? 0 : pattern.hashCode());
        // anyOf, propertyOrdering and title are always null here
        return hash * 583896283;
    }

    @Override
    public final String toString() {
        // Joins the text by plain concatenation, where a null attribute prints as "null". The
        // seven unstored attributes are written as literal null, so the output always names all
        // twenty attributes in constructor order.
        zzos propertiesValue = this.properties;
        zzop requiredValue = this.required;
        zziz itemsValue = this.items;
        zzop enumValuesValue = this.enumValues;
        String typeText = String.valueOf(this.type);
        String enumValuesText = String.valueOf(enumValuesValue);
        String itemsText = String.valueOf(itemsValue);
        String requiredText = String.valueOf(requiredValue);
        String propertiesText = String.valueOf(propertiesValue);
        String formatValue = this.format;
        String descriptionValue = this.description;
        Boolean nullableValue = this.nullable;
        Long maxItemsValue = this.maxItems;
        Long minItemsValue = this.minItems;
        Double minimumValue = this.minimum;
        Double maximumValue = this.maximum;
        String patternValue = this.pattern;
        return "LlmResponseSchema{type=" + typeText + ", format=" + formatValue + ", description=" + descriptionValue + ", nullable=" + nullableValue + ", enumValues=" + enumValuesText + ", items=" + itemsText + ", maxItems=" + maxItemsValue + ", minItems=" + minItemsValue + ", required=" + requiredText + ", properties=" + propertiesText + ", minProperties=" + null + ", maxProperties=" + null + ", minimum=" + minimumValue + ", maximum=" + maximumValue + ", minLength=" + null + ", maxLength=" + null + ", pattern=" + patternValue + ", anyOf=" + null + ", propertyOrdering=" + null + ", title=" + null + "}";
    }

    /**
     * Keeps only the thirteen stored arguments. minProperties, maxProperties, minLength,
     * maxLength, anyOf, propertyOrdering, title and the byte array are accepted but dropped, so
     * their getters cannot return what was passed here.
     */
    zzih(zziy type, String format, String description, Boolean nullable, zzop enumValues, zziz items, Long maxItems, Long minItems, zzop required, zzos properties, Long minProperties, Long maxProperties, Double minimum, Double maximum, Long minLength, Long maxLength, String pattern, zzop anyOf, zzop propertyOrdering, String title, byte[] bytes) {
        this.type = type;
        this.format = format;
        this.description = description;
        this.nullable = nullable;
        this.enumValues = enumValues;
        this.items = items;
        this.maxItems = maxItems;
        this.minItems = minItems;
        this.required = required;
        this.properties = properties;
        this.minimum = minimum;
        this.maximum = maximum;
        this.pattern = pattern;
    }

    @Override
    public final zziy zza() {
        return this.type;
    }

    @Override
    public final String zzb() {
        return this.format;
    }

    @Override
    public final String zzc() {
        return this.description;
    }

    @Override
    public final Boolean zzd() {
        return this.nullable;
    }

    /**
     * Package-private, unlike the other getters, so only code in this package can read enumValues
     * through it.
     */
    @Override
    final zzop zze() {
        return this.enumValues;
    }

    @Override
    public final zziz zzf() {
        return this.items;
    }

    @Override
    public final Long zzg() {
        return this.maxItems;
    }

    @Override
    public final Long zzh() {
        return this.minItems;
    }

    @Override
    public final zzop zzi() {
        return this.required;
    }

    @Override
    public final zzos zzj() {
        return this.properties;
    }

    /**
     * Returns null no matter what the constructor received. The same holds for zzl, zzo, zzp, zzr,
     * zzs and zzt, and hashCode and toString rely on these being null.
     */
    @Override
    public final Long zzk() {
        return null;
    }

    @Override
    public final Long zzl() {
        return null;
    }

    @Override
    public final Double zzm() {
        return this.minimum;
    }

    @Override
    public final Double zzn() {
        return this.maximum;
    }

    @Override
    public final Long zzo() {
        return null;
    }

    @Override
    public final Long zzp() {
        return null;
    }

    @Override
    public final String zzq() {
        return this.pattern;
    }

    @Override
    public final zzop zzr() {
        return null;
    }

    @Override
    public final zzop zzs() {
        return null;
    }

    @Override
    public final String zzt() {
        return null;
    }
}
