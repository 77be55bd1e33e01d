/*
 * Top-level Gson model for job preferences, pairing the poi_id field with the items object.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class JobsPreferences(
    @SerializedName("poi_id") val poiId: FieldDetails?,
    @SerializedName("items") val items: ObjectDetails?
)
