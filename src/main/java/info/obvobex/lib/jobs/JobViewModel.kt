package info.obvobex.lib.jobs

import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.apirepository.model.JobsPreferences

/**
 * 2^30 is the largest power of two an Int holds; at or above it the sized capacity would overflow,
 * so mapCapacity returns Int.MAX_VALUE instead.
 */
private const val INT_MAX_POWER_OF_TWO = 1 shl 30

/**
 * Convenience method to get the most important prefs
 */
fun JobsPreferences.toJobPrefs() = JobPrefs (
    poiIdRequired = poiId?.preferences?.isRequired?.value ?: false,
    itemsVisible = items?.preferences?.isEnabled?.value ?: true,
    itemVolumeVisible = items?.subfields?.volume?.preferences?.isEnabled?.value ?: true,
    itemUnitPriceVisible = items?.subfields?.unitPrice?.preferences?.isEnabled?.value ?: true,
    itemWeightVisible = items?.subfields?.weight?.preferences?.isEnabled?.value ?: true,
)

/**
 * Maps every property key of the schema to its value in [customFields],
 * converted to a String. Boolean fields become [yesString] or [noString]
 * (a missing value counts as no); other fields without a value are left out.
 */
fun JobCustomFieldSchema.generateCustomFieldsWithDefaults(
    customFields: Map<String, Any>,
    yesString: String,
    noString: String,
): Map<String, String> {
    // Keeps the schema's property order because the result is a LinkedHashMap; keys absent from
    // the schema are dropped.
    return this.properties.mapValuesNotNull { (key, property) ->
        val value = customFields[key]
        if (property.type == "boolean") {
            // Only the Boolean true maps to yes; strings like "true" or any other value map to no.
            if (value == true) yesString else noString
        } else {
            value?.toString()
        }
    }
}

inline fun <K, V : Any, R : Any, M : MutableMap<in K, in R>> Map<out K, V?>.mapValuesNotNullTo(
    destination: M,
    transform: (Map.Entry<K, V>) -> R?
): M {
    for (element in this) {
        // The cast is unchecked; entries whose transform returns null are skipped, not stored.
        transform(element as Map.Entry<K, V>)?.let { destination.put(element.key, it) }
    }
    return destination
}

inline fun <K, V : Any, R : Any> Map<out K, V>.mapValuesNotNull(
    transform: (Map.Entry<K, V>) -> R?
): Map<K, R> {
    return mapValuesNotNullTo(LinkedHashMap<K, R>(mapCapacity(size)), transform)
}

/**
 * Initial hash map capacity that holds [expectedSize] entries without resizing.
 */
fun mapCapacity(expectedSize: Int): Int = when {
    // A negative size is passed through unchanged, so the map constructor rejects it.
    expectedSize < 0 -> expectedSize
    expectedSize < 3 -> expectedSize + 1
    // Sizes the table so expectedSize stays under the 0.75 load factor, e.g. 12 entries give 12 /
    // 0.75 + 1 = 17.
    expectedSize < INT_MAX_POWER_OF_TWO -> ((expectedSize / 0.75F) + 1.0F).toInt()
    else -> Int.MAX_VALUE
}
