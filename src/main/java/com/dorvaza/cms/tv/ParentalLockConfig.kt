/*
 * Lock mode plus a restricted window in minutes after midnight, defaulting to 20:00–07:00.
 */
package com.dorvaza.cms.tv

data class ParentalLockConfig(
    val mode: ParentalLockMode = ParentalLockMode.OFF,
    val startMinute: Int = 20 * 60,
    val endMinute: Int = 7 * 60
)
