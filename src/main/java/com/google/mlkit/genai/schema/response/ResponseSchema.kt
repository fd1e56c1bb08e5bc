package com.google.mlkit.genai.schema.response

import java.util.Objects
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.math.abs

/**
 * A representation of a data type (modeled on OpenAPI but not complete/supported) for structured
 * API output.
 *
 * @property type Data type.
 * @property format The format of the data. This is only used for primitive datatypes and supported
 *   format is not a comprehensive list.
 * @property description A brief description of the parameter. This could contain examples of use.
 *   Parameter description may be formatted as Markdown.
 * @property nullable Indicates if the value may be null.
 * @property enumValues Possible values of the element of type STRING, NUMBER or INTEGER. For
 *   example we can define an Enum Direction as : {type:STRING, format:enum, enumValues:["EAST",
 *   "NORTH", "SOUTH", "WEST"]}
 * @property items Schema of the elements of type ARRAY.
 * @property minItems Minimum number of the elements for the type ARRAY.
 * @property maxItems Maximum number of the elements for the type ARRAY.
 * @property required Properties required for the type OBJECT.
 * @property properties Properties for the type OBJECT - a mapping of property names to their
 *   schema. For example: `"myProperty": ResponseSchema.builder().setType(SchemaType.STRING).build()`.
 * @property minimum Lower bound for a NUMBER or INTEGER value.
 * @property maximum Upper bound for a NUMBER or INTEGER value.
 */
class ResponseSchema
/**
 * The constructor is private, so every instance comes from Builder.build, and the init block
 * rejects any invalid combination before the object can be used. Nested schemas passed in as items
 * or properties values are themselves built instances, so each subtree has already passed
 * validation.
 */
private constructor(
  val type: @SchemaType Int,
  val format: String?,
  val description: String?,
  val nullable: Boolean?,
  val enumValues: List<String>,
  val items: ResponseSchema?,
  val maxItems: Long?,
  val minItems: Long?,
  val required: List<String>,
  val properties: Map<String, ResponseSchema>,
  val minimum: Double?,
  val maximum: Double?,
) {

  /** ResponseSchema data type. */
  @Retention(AnnotationRetention.SOURCE)
  annotation class SchemaType {
    /**
     * The valid type codes are the integers 1 through 7. Any other Int passed to setType fails the
     * check in validate, because schemaTypeNameOrNull returns null for it.
     */
    companion object {
      /** String type. */
      const val STRING: Int = 1

      /** Number type. */
      const val NUMBER: Int = 2

      /** Integer type. */
      const val INTEGER: Int = 3

      /** Boolean type. */
      const val BOOLEAN: Int = 4

      /** Array type. */
      const val ARRAY: Int = 5

      /** Object type. */
      const val OBJECT: Int = 6

      /** Null type. */
      const val NULL: Int = 7
    }
  }

  /** Nesting depth: the longest chain of nested schemas, including this one. */
  private val nestingDepth: Int = (nestedSchemas().maxOfOrNull { it.nestingDepth } ?: 0) + 1

  /** Total count of schema nodes, including this one and each nested schema. */
  private val nodeCount: Long = nestedSchemas().sumOf { it.nodeCount } + 1L

  // Property initializers run in declaration order before this block, so nestingDepth and
  // nodeCount are already set when validate reads them. Children cache their own values, so each
  // node sums only its direct children. For example, an ARRAY whose items is an OBJECT with two
  // STRING properties has depth 3 and 4 nodes.
  init {
    // validate throws IllegalArgumentException on the first rule that fails, so construction
    // aborts and no instance is returned.
    validate()
  }

  /** Direct sub-schemas of this node. */
  private fun nestedSchemas(): List<ResponseSchema> = listOfNotNull(items) + properties.values

  /**
   * Validates the schema against some of the ResponseSchema limitations.
   *
   * @throws IllegalArgumentException if the schema is invalid.
   */
  private fun validate() {
    // Each child has already passed this check, so its depth is at most 32. A parent can therefore
    // reach at most 33 here, and this check rejects it.
    require(nestingDepth <= MAX_NESTING_DEPTH) {
      "ResponseSchema nesting depth $nestingDepth exceeds the maximum of $MAX_NESTING_DEPTH"
    }
    // The count is a Long summed over subtrees. A node can fail even if every child is under the
    // limit. For example, an OBJECT with three properties of 400 nodes each totals 1201.
    require(nodeCount <= MAX_NODE_COUNT) {
      "ResponseSchema has $nodeCount schema nodes, which exceeds the maximum of $MAX_NODE_COUNT"
    }

    // The type check runs before the per-type field checks, so those checks only ever see one of
    // the seven known codes.
    require(schemaTypeNameOrNull(type) != null) {
      "type $type is not one of the ResponseSchema.SchemaType constants"
    }
    // Fields that only apply to some of the ResponseSchema.SchemaType types are not supported for
    // the other types.
    requireOnlyForTypes("format", format != null, STRING_AND_NUMERIC_TYPES)
    // An empty enumValues list counts as unset, so the default empty list passes for any type.
    requireOnlyForTypes("enumValues", enumValues.isNotEmpty(), STRING_AND_NUMERIC_TYPES)
    // Together with the ARRAY rule below, items is both mandatory for ARRAY and forbidden for
    // every other type.
    requireOnlyForTypes("items", items != null, setOf(SchemaType.ARRAY))
    requireOnlyForTypes("minItems", minItems != null, setOf(SchemaType.ARRAY))
    requireOnlyForTypes("maxItems", maxItems != null, setOf(SchemaType.ARRAY))
    // An empty properties map or required list counts as unset, so an empty OBJECT with neither is
    // accepted.
    requireOnlyForTypes("properties", properties.isNotEmpty(), setOf(SchemaType.OBJECT))
    requireOnlyForTypes("required", required.isNotEmpty(), setOf(SchemaType.OBJECT))
    // minimum and maximum are accepted only for INTEGER and NUMBER. Unlike format and enumValues,
    // they are not allowed for STRING.
    requireOnlyForTypes("minimum", minimum != null, NUMERIC_TYPES)
    requireOnlyForTypes("maximum", maximum != null, NUMERIC_TYPES)

    // Type-specific requirements
    require(type != SchemaType.ARRAY || items != null) { "items must be set for type ARRAY" }

    // Numeric bounds must be finite values.
    minimum?.let { require(abs(it) <= Double.MAX_VALUE) { "minimum must be finite, but was $it" } }
    // abs of NaN compared with MAX_VALUE is false, so NaN is rejected along with both infinities.
    maximum?.let { require(abs(it) <= Double.MAX_VALUE) { "maximum must be finite, but was $it" } }
    // minimum <= maximum
    if (minimum != null && maximum != null) {
      // Equal bounds pass, so minimum 5.0 with maximum 5.0 is accepted.
      require(minimum <= maximum) { "minimum ($minimum) must not exceed maximum ($maximum)" }
    }
    // minItems/maxItems should be a (non-negative) instance count
    minItems?.let { requireItemCount("minItems", it) }
    // Each count is range-checked on its own first, so a negative value reports its range error
    // rather than an ordering error.
    maxItems?.let { requireItemCount("maxItems", it) }
    // minItems <= maxItems
    if (minItems != null && maxItems != null) {
      // The two counts may be equal, which pins the array to an exact length.
      require(minItems <= maxItems) { "minItems ($minItems) must not exceed maxItems ($maxItems)" }
    }
    // required may only name properties defined in the properties map
    required.forEach { key ->
      require(properties.containsKey(key)) {
        "required contains \"$key\", which is not a key of properties ${properties.keys}"
      }
    }
    // Enums must be valid instances of the enum's type
    if (type == SchemaType.INTEGER) {
      // toLongOrNull accepts only whole numbers that fit in a Long. "3" passes, while "3.0" or
      // "abc" fails.
      enumValues.forEach { entry ->
        require(entry.toLongOrNull() != null) {
          "enumValues of an INTEGER schema must be integers, but contains \"$entry\""
        }
      }
    }
    // NUMBER enums are parsed as Double, so both "2" and "2.5" pass.
    if (type == SchemaType.NUMBER) {
      enumValues.forEach { entry ->
        val entryValue = entry.toDoubleOrNull()
        require(entryValue != null && abs(entryValue) <= Double.MAX_VALUE) {
          "enumValues of a NUMBER schema must be finite numbers, but contains \"$entry\""
        }
      }
    }
  }

  // These sets and limits are shared by every instance's validate and requireOnlyForTypes calls.
  companion object {
    // These fields are only supported for the specified types.
    private val STRING_AND_NUMERIC_TYPES =
      setOf(SchemaType.STRING, SchemaType.INTEGER, SchemaType.NUMBER)
    /**
     * setOf keeps insertion order, so error messages list INTEGER before NUMBER.
     */
    private val NUMERIC_TYPES = setOf(SchemaType.INTEGER, SchemaType.NUMBER)

    // Validation limits for user-created ResponseSchemas.
    private const val MAX_NESTING_DEPTH = 32
    /**
     * The node limit is a Long to match nodeCount, which sums subtree counts.
     */
    private const val MAX_NODE_COUNT = 1000L

    // Largest value that fits into a 32-bit signed int.
    private const val MAX_COUNT: Long = Int.MAX_VALUE.toLong()

    /**
     * A null result marks the code as unknown, which validate uses to reject the type.
     */
    private fun schemaTypeNameOrNull(type: @SchemaType Int): String? =
      when (type) {
        SchemaType.STRING -> "STRING"
        SchemaType.NUMBER -> "NUMBER"
        SchemaType.INTEGER -> "INTEGER"
        SchemaType.BOOLEAN -> "BOOLEAN"
        SchemaType.ARRAY -> "ARRAY"
        SchemaType.OBJECT -> "OBJECT"
        SchemaType.NULL -> "NULL"
        else -> null
      }

    /**
     * Falls back to the raw number as text, so message and string building always produce a value
     * even for an unrecognized code.
     */
    private fun schemaTypeName(type: @SchemaType Int): String = schemaTypeNameOrNull(type) ?: type.toString()

    /**
     * Returns a new [Builder] for [ResponseSchema].
     *
     * @return A new [Builder].
     */
    @JvmStatic fun builder(): Builder = Builder()
  }

  /** [ResponseSchema] builder. */
  class Builder {
    /**
     * type is the only field that has no default. build fails while it is still null.
     */
    private var type: @SchemaType Int? = null
    private var description: String? = null
    /**
     * The empty defaults are treated as unset by validation, so untouched collection fields never
     * violate a type rule.
     */
    private var enumValues: List<String> = listOf()
    private var format: String? = null
    /**
     * items takes a finished ResponseSchema, so a tree is built bottom-up and each child is
     * validated before its parent.
     */
    private var items: ResponseSchema? = null
    private var maxItems: Long? = null
    private var minItems: Long? = null
    /**
     * nullable is stored as given and is not checked against any type.
     */
    private var nullable: Boolean? = null
    private var required: List<String> = listOf()
    private var properties: Map<String, ResponseSchema> = mapOf()
    private var minimum: Double? = null
    private var maximum: Double? = null

    /**
     * Builds and validates the [ResponseSchema].
     *
     * @return A new [ResponseSchema] instance.
     * @throws IllegalArgumentException if the schemas format is invalid.
     */
    fun build(): ResponseSchema {
      // requireNotNull throws IllegalArgumentException, the same kind that validate throws.
      val type = requireNotNull(type) { "type must be set on a ResponseSchema" }
      // toList and toMap hand the schema its own collections, so changing a list or map after
      // passing it to a setter does not alter an already-built schema. The builder can also be
      // reused for further builds.
      return ResponseSchema(
        type,
        format,
        description,
        nullable,
        enumValues.toList(),
        items,
        maxItems,
        minItems,
        required.toList(),
        properties.toMap(),
        minimum,
        maximum,
      )
    }

    /**
     * Sets the data [type].
     *
     * @param type The data type.
     * @see SchemaType
     */
    fun setType(type: @SchemaType Int) = apply { this.type = type }

    /** Sets the parameter [description]. */
    fun setDescription(description: String?) = apply { this.description = description }

    /**
     * Sets the possible [enumValues] for a type STRING, NUMBER or INTEGER.
     *
     * See [enumValues] for further detail.
     */
    fun setEnumValues(enumValues: List<String>) = apply { this.enumValues = enumValues }

    /** Sets the data [format]. */
    fun setFormat(format: String?) = apply { this.format = format }

    /**
     * Sets the schema of the [items] for the type ARRAY.
     *
     * See [items] for further detail.
     */
    fun setItems(items: ResponseSchema?) = apply { this.items = items }

    /**
     * Sets the maximum number of the elements [maxItems] for the type ARRAY.
     *
     * See [maxItems] for further detail.
     */
    fun setMaxItems(maxItems: Long?) = apply { this.maxItems = maxItems }

    /**
     * Sets the upper bound [maximum] for a NUMBER or INTEGER value.
     *
     * See [maximum] for more details.
     */
    fun setMaximum(maximum: Double?) = apply { this.maximum = maximum }

    /**
     * Sets the minimum number of the elements [minItems] for the type ARRAY.
     *
     * See [minItems] for further detail.
     */
    fun setMinItems(minItems: Long?) = apply { this.minItems = minItems }

    /**
     * Sets the lower bound [minimum] for a NUMBER or INTEGER value.
     *
     * See [minimum] for more details.
     */
    fun setMinimum(minimum: Double?) = apply { this.minimum = minimum }

    /** Sets if the value may be [nullable]. */
    fun setNullable(nullable: Boolean?) = apply { this.nullable = nullable }

    /**
     * Sets the schema (or subschema) [properties] for the type OBJECT.
     *
     * See [properties] for further detail.
     */
    fun setProperties(properties: Map<String, ResponseSchema>) = apply {
      // The map reference is kept as given here. The copy is made only in build.
      this.properties = properties
    }

    /** Sets the [required] properties for the type OBJECT. */
    fun setRequired(required: List<String>) = apply { this.required = required }
  }

  /** Validates that a count is a non-negative value that fits into a 32bit positive int. */
  private fun requireItemCount(name: String, value: Long) {
    // The allowed range is 0 to 2147483647 inclusive, so -1 and 2147483648 both fail.
    require(value in 0L..MAX_COUNT) { "$name must be between 0 and $MAX_COUNT, but was $value" }
  }

  /**
   * Validates a field allowed for only [allowedTypes] if it is [isSet]. For example, the minimum
   * field is only allowed for the NUMBER and INTEGER types. If the field is set for a different
   * type, an exception is thrown.
   */
  private fun requireOnlyForTypes(name: String, isSet: Boolean, allowedTypes: Set<@SchemaType Int>) {
    // The message block runs only on failure. An unset field passes for every type. For example,
    // setting minimum on a STRING schema yields "minimum is not supported for type STRING; it only
    // applies to INTEGER, NUMBER".
    require(!isSet || type in allowedTypes) {
      val typeName = schemaTypeName(type)
      val allowedTypeNames = allowedTypes.joinToString(", ") { schemaTypeName(it) }
      "$name is not supported for type $typeName; it only applies to $allowedTypeNames"
    }
  }

  // Comparison recurses through items and properties. List fields compare in order, so the same
  // enumValues in a different order are unequal, while properties compare as a map regardless of
  // key order.
  override fun equals(other: Any?): Boolean =
    other is ResponseSchema &&
      type == other.type &&
      format == other.format &&
      description == other.description &&
      nullable == other.nullable &&
      enumValues == other.enumValues &&
      items == other.items &&
      maxItems == other.maxItems &&
      minItems == other.minItems &&
      required == other.required &&
      properties == other.properties &&
      minimum == other.minimum &&
      maximum == other.maximum

  // Hashes the same fields that equals compares, recursing into nested schemas, so equal schemas
  // always get equal hashes.
  override fun hashCode(): Int =
    Objects.hash(
      type,
      format,
      description,
      nullable,
      enumValues,
      items,
      maxItems,
      minItems,
      required,
      properties,
      minimum,
      maximum,
    )

  // The type is shown by name, and nested schemas appear through their own toString, so the whole
  // tree is printed inline.
  override fun toString(): String =
    "ResponseSchema(type=${schemaTypeName(type)}, format=$format, description=$description, " +
      "nullable=$nullable, enumValues=$enumValues, items=$items, maxItems=$maxItems, " +
      "minItems=$minItems, required=$required, properties=$properties, minimum=$minimum, " +
      "maximum=$maximum)"
}
