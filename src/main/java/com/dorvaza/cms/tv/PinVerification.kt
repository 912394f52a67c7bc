/*
 * Outcomes of a PIN check. Blocked carries the remaining lockout time in milliseconds.
 */
package com.dorvaza.cms.tv

internal sealed interface PinVerification {
    data object Success : PinVerification
    data object Invalid : PinVerification
    data class Blocked(val remainingMs: Long) : PinVerification
    data object SecurityError : PinVerification
}
