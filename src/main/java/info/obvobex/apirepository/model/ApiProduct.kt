package info.obvobex.apirepository.model

/** A product of the client's catalogue, as GET /internal/api/product-v1 lists it (the Product table's columns). */
data class ApiProduct(val id: Long, val name: String?, val description: String?, val price: String?)
