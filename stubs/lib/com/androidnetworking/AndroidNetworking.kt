// Stand-in for the Fast Android Networking library (com.androidnetworking), which no registry here serves. It holds
// only what the app calls, written from those calls; the HTTP itself is handed on to OkHttp.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {
    fun get(url: String) = ANRequest.GetRequestBuilder(url)

    fun post(url: String) = ANRequest.PostRequestBuilder(url)
}
