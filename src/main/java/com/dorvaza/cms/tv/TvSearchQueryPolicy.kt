package com.dorvaza.cms.tv

object TvSearchQueryPolicy {
    fun isReady(value: String): Boolean {
        val query = value.trim()
        if (query.isEmpty()) return false

        // A single CJK ideograph is already a meaningful query.
        if (query.any { it.code in 0x3400..0x9FFF }) {
            return true
        }

        // Punctuation does not count, so "a" and "--" fail and "a1" passes.
        val visibleCharacterCount = query.count(Char::isLetterOrDigit)
        return visibleCharacterCount >= 2
    }
}
