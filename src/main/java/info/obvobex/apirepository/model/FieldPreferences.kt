/*
 * Holds two Gson-mapped flags, read from the JSON keys is_enabled and is_required, each wrapped in
 * PreferenceValue.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class FieldPreferences(
    @SerializedName("is_enabled") val isEnabled: PreferenceValue?,
    @SerializedName("is_required") val isRequired: PreferenceValue?
)
