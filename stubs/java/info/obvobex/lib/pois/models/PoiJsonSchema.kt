// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: the JSON schema
// of the places' custom fields, as the server gives it (GET /api/poi/custom-fields-schema).
package info.obvobex.lib.pois.models

/** E.g. `{"properties": {"docks": {"type": "integer"}, "ramp": {"type": "boolean"}}}`. */
data class PoiJsonSchema(val properties: Map<String, Property> = emptyMap()) {
    /** "boolean", "integer", "number", or anything else for text. */
    data class Property(val type: String?)
}
