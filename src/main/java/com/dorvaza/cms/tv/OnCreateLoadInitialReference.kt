/*
 * Wraps MainActivity.loadInitialContent, bound to one receiver, as a no-argument Function0
 * returning Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateLoadInitialReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "loadInitialContent",
    "loadInitialContent()V",
    0
),
    Function0<Unit> {
    /**
     * Casts the stored receiver back to MainActivity, then loads content.
     */
    override fun invoke() {
        (receiver as MainActivity).loadInitialContent()
    }
}
