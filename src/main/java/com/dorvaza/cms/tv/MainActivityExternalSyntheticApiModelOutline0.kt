/*
 * Declares an empty internal class in this package.
 */
package com.dorvaza.cms.tv

internal class MainActivityExternalSyntheticApiModelOutline0
