/*
 * Network outcome: Ok holds response text, Fail an error message.
 */
package com.dalrarel.todomanager.data

interface NetResult {
    data class Ok(val text: String) : NetResult
    data class Fail(val message: String) : NetResult
}
