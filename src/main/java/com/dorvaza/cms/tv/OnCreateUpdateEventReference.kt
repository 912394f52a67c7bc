/*
 * Wraps MainActivity.handleUpdateEvent, bound to one receiver, as a Function1 that takes an
 * AppUpdateCoordinator.Event.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorvaza.cms.tv

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateUpdateEventReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "handleUpdateEvent",
    "handleUpdateEvent(Lcom/dorvaza/cms/tv/AppUpdateCoordinator\$Event;)V",
    0
),
    Function1<AppUpdateCoordinator.Event, Unit> {
    /**
     * The cast throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke(p1: AppUpdateCoordinator.Event) {
        (receiver as MainActivity).handleUpdateEvent(p1)
    }
}
