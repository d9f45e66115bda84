// Part of the com.androidnetworking stand-in (see AndroidNetworking.kt): the failure handed to a listener's onError.
package com.androidnetworking.error

/**
 * The library's ANError also carries errorCode, errorBody and errorDetail.
 */
class ANError(message: String, cause: Throwable? = null) : Exception(message, cause)
