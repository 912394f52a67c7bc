/*
 * Wraps MainActivity.loadHome, bound to one receiver, as a no-argument Function0 returning Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class NavigationHomeReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "loadHome",
    "loadHome()V",
    0
),
    Function0<Unit> {
    /**
     * Casts the receiver back to MainActivity before calling it.
     */
    override fun invoke() {
        (receiver as MainActivity).loadHome()
    }
}
