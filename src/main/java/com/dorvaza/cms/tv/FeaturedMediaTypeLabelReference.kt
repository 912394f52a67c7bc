/*
 * Wraps MainActivity.mediaTypeLabel, bound to one receiver, as a Function1 from String to String.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class FeaturedMediaTypeLabelReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "mediaTypeLabel",
    "mediaTypeLabel(Ljava/lang/String;)Ljava/lang/String;",
    0
),
    Function1<String, String> {
    /**
     * Returns whatever label mediaTypeLabel produces for the given string.
     */
    override fun invoke(p1: String) = (receiver as MainActivity).mediaTypeLabel(p1)
}
