/*
 * Wraps MainActivity.checkForUpdates, bound to one receiver, as a no-argument Function0 returning
 * Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class HandleUpdateCheckReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "checkForUpdates",
    "checkForUpdates()V",
    0
),
    Function0<Unit> {
    /**
     * Casts the stored receiver back to MainActivity, then starts the check.
     */
    override fun invoke() {
        (receiver as MainActivity).checkForUpdates()
    }
}
