/*
 * Adds Ktor's HttpRequestRetry plugin to a client, using its own status filter, exception filter
 * and delay schedule.
 */
package com.miteto.polylo.cli

import io.ktor.client.HttpClientConfig
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import java.net.ConnectException
import java.nio.channels.UnresolvedAddressException

private val RETRY_STATUSES = setOf(502, 503, 504)

/**
 * Resilience for Polylo file fetches: retry gateway 5xx responses (502/503/504)
 * and connection failures, up to [maxRetries] times. The delay starts at
 * [baseDelayMs] and doubles with each retry, capped at 16 times the base delay.
 */
fun HttpClientConfig<*>.installPolyloRetry(
    maxRetries: Int = 5,
    baseDelayMs: Long = 1_000L,
) {
    install(HttpRequestRetry) {
        // Only gateway statuses are retried; other 5xx and all 4xx responses are returned at once.
        retryIf(maxRetries) { _, response -> response.status.value in RETRY_STATUSES }
        retryOnExceptionIf(maxRetries) { _, cause ->
            cause is ConnectException ||
                cause is ConnectTimeoutException ||
                cause is UnresolvedAddressException
        }
        // With the default base, retries 1 to 5 wait 1000, 2000, 4000, 8000 and 16000 ms. The
        // exponent is clamped to 0..4, so later retries stay at 16000.
        delayMillis { retry ->
            baseDelayMs * (1L shl (retry - 1).coerceIn(0, 4))
        }
    }
}
