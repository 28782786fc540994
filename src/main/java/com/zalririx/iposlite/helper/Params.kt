/*
 * Shared, mutable Volley request settings: the retry count and the timeout in milliseconds.
 */
package com.zalririx.iposlite.helper

object Params {
    var VOLLEY_MAX_RETRIES = 0
    var VOLLEY_TIMEOUT_MS = 90000000
}
