/*
 * Turns HTML-like text into trimmed plain text, or null. plainText removes script and style blocks
 * along with their content. It turns br and closing block tags into newlines, drops the remaining
 * tags and decodes entities twice. It then collapses inline whitespace on each line and leaves at
 * most one empty line between paragraphs.
 */
package com.dorvaza.cms.tv

object TvTextSanitizer {
    /**
     * The backreference makes the closing tag match the opening name, and the lazy .*? stops at
     * the first such close.
     */
    private val hiddenBlocks = Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>")
    private val lineBreakTags = Regex("(?is)<\\s*(?:br\\s*/?|/p|/div|/li|/h[1-6])\\s*>")
    /**
     * Opening block tags are removed without a newline, so only br and the closers add one.
     */
    private val openingBlockTags = Regex("(?is)<\\s*(?:p|div|li|h[1-6])(?:\\s+[^>]*)?>")
    private val tags = Regex("(?is)<[^>]+>")
    private val numericEntities = Regex("&#(x[0-9a-fA-F]+|\\d+);")
    /**
     * This leaves out \n so line breaks survive the per-line collapse.
     */
    private val inlineWhitespace = Regex("[ \\t\\u000B\\f\\r]+")
    private val excessiveLineBreaks = Regex("\\n{3,}")

    fun plainText(value: String?): String? {
        if (value.isNullOrBlank()) return null

        // With two passes, a double-encoded &amp;lt; becomes &lt; and then <.
        val decoded = value
            .replace(hiddenBlocks, "")
            .replace(lineBreakTags, "\n")
            .replace(openingBlockTags, "")
            .replace(tags, "")
            .let(::decodeEntities)
            .let(::decodeEntities)
            .replace('\u00A0', ' ')
            .lines()
            .joinToString("\n") { line ->
                line.replace(inlineWhitespace, " ").trim()
            }
            .replace(excessiveLineBreaks, "\n\n")
            .trim()

        // Input that is only tags, such as "<br>", trims to empty and returns null.
        return decoded.ifBlank { null }
    }

    /**
     * Numeric entities go first and &amp; goes last, so one pass turns &amp;lt; into &lt;, not <.
     */
    private fun decodeEntities(input: String): String = input
        .replace(numericEntities) { match ->
            val raw = match.groupValues[1]
            val value = runCatching {
                if (raw.startsWith("x", ignoreCase = true)) {
                    // For example, x41 parses as 0x41 and yields "A".
                    raw.drop(1).toInt(16)
                } else {
                    raw.toInt()
                }
            }.getOrNull()
            // Numbers that overflow Int or are out of range, e.g. &#1114112;, are kept as written.
            if (value == null || !Character.isValidCodePoint(value)) {
                return@replace match.value
            }
            // Code points above 0xFFFF become a two-char surrogate pair.
            String(Character.toChars(value))
        }
        .replace("&nbsp;", " ", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&apos;", "'", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
}
