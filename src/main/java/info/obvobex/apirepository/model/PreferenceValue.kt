/*
 * Wraps one nullable Boolean read from a JSON object's value key; Gson leaves it null when that
 * key is absent.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class PreferenceValue(
    @SerializedName("value") val value: Boolean?
)
