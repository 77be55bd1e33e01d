package info.obvobex.lib.jobs

/**
 * All relevant preferences of the job endpoint
 */
data class JobPrefs(
    val poiIdRequired: Boolean = false,
    val itemsVisible: Boolean = true,
    val itemWeightVisible: Boolean = true,
    val itemUnitPriceVisible: Boolean = true,
    val itemVolumeVisible: Boolean = true,
)
