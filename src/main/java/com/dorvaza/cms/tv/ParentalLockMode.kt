/*
 * Lock modes; fromStored maps null or unknown stored names to OFF.
 */
package com.dorvaza.cms.tv

enum class ParentalLockMode {
    OFF,
    ALWAYS,
    SCHEDULED;

    companion object {
        fun fromStored(value: String?): ParentalLockMode {
            return entries.firstOrNull { it.name == value } ?: OFF
        }
    }
}
