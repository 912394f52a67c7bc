/*
 * Wraps MainActivity.openDetail, bound to one receiver, as a Function1 that takes a String and
 * returns Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class FeaturedOpenDetailReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "openDetail",
    "openDetail(Ljava/lang/String;)V",
    0
),
    Function1<String, Unit> {
    /**
     * Passes the string through to openDetail unchanged.
     */
    override fun invoke(p1: String) {
        (receiver as MainActivity).openDetail(p1)
    }
}
