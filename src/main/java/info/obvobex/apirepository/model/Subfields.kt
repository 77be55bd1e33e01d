/*
 * Gson model of the nested fields under items: volume, weight and unit_price, each described by
 * FieldDetails.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class Subfields(
    @SerializedName("volume") val volume: FieldDetails?,
    @SerializedName("weight") val weight: FieldDetails?,
    @SerializedName("unit_price") val unitPrice: FieldDetails?
)
