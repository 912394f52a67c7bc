/*
 * Turns a comma-separated setting into at most three validated endpoint URLs. When the setting is
 * blank, it falls back to apiBaseUrl plus /tv/app-version. Callers can append the running version
 * code with withCurrentVersion and pass the list to firstSuccessful, which returns the first
 * request result that does not throw.
 */
package com.dorvaza.cms.tv

import java.net.URI

internal object UpdateEndpointPolicy {

    fun endpoints(
        configured: String,
        apiBaseUrl: String,
        allowDebugCleartext: Boolean = false,
    ): List<String> {
        // Example: " a, ,b,a " becomes [a, b]. Because distinct runs after the fallback,
        // duplicates never count toward the limit of three.
        val values = configured.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf(apiBaseUrl.trimEnd('/') + "/tv/app-version") }
            .distinct()
        require(values.size <= 3) { "更新清单地址最多允许 3 个" }

        for (value in values) {
            requireSafeUrl(value, allowDebugCleartext)
        }
        return values
    }

    fun withCurrentVersion(endpoint: String, currentVersionCode: Long): String {
        require(currentVersionCode > 0L) { "当前版本号无效" }
        // URI throws on malformed input. A URL that already has a query, such as ...?ch=tv, gets
        // &currentVersionCode=7; a URL without one gets ?.
        val separator = if (URI(endpoint).rawQuery.isNullOrEmpty()) "?" else "&"
        return endpoint + separator + "currentVersionCode=$currentVersionCode"
    }

    // Tries each endpoint in order and rethrows the last failure if none succeeds.
    fun <T> firstSuccessful(endpoints: List<String>, request: (String) -> T): T {
        require(endpoints.isNotEmpty()) { "没有可用的更新清单地址" }
        var lastError: Exception? = null
        for (endpoint in endpoints) {
            try {
                return request(endpoint)
            } catch (error: Exception) {
                lastError = error
            }
        }
        // lastError cannot be null here, because the list is non-empty and every attempt threw.
        // Only Exception is caught, so an Error escapes on the first endpoint.
        throw requireNotNull(lastError)
    }

    private fun requireSafeUrl(value: String, allowDebugCleartext: Boolean) {
        val uri = URI(value)
        // Plain http passes only when allowDebugCleartext is true. A URL with user info or no host
        // is rejected either way.
        val https = uri.scheme.equals("https", ignoreCase = true) ||
            (allowDebugCleartext && uri.scheme.equals("http", ignoreCase = true))
        require(https && !uri.host.isNullOrBlank() && uri.userInfo == null) {
            "更新清单地址必须使用无凭据的 HTTPS"
        }
    }
}
