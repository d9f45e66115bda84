// Part of the com.androidnetworking stand-in (see AndroidNetworking.kt): a request runs on OkHttp's threads and its
// listener is called on the main thread. An HTTP error status, a failed connection or a body that is not the JSON
// asked for reaches onError.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ANRequest private constructor(private val request: Request) {

    fun getAsJSONArray(listener: JSONArrayRequestListener) =
        enqueue({ listener.onResponse(JSONArray(it)) }, listener::onError)

    fun getAsJSONObject(listener: JSONObjectRequestListener) =
        enqueue({ listener.onResponse(JSONObject(it)) }, listener::onError)

    private fun enqueue(onBody: (String) -> Unit, onError: (ANError) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onError(ANError(e.toString(), e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string().orEmpty() }
                main.post {
                    if (!response.isSuccessful) {
                        // The library sets errorCode to the status and errorBody to the body,
                        // while this stub only writes both into the message.
                        onError(ANError("HTTP ${response.code}: $body"))
                    } else {
                        try {
                            onBody(body)
                        } catch (e: org.json.JSONException) {
                            onError(ANError(e.toString(), e))
                        }
                    }
                }
            }
        })
    }

    abstract class Builder<B : Builder<B>>(private val url: String) {
        private val headers = Headers.Builder()

        @Suppress("UNCHECKED_CAST")
        fun addHeaders(key: String, value: String): B {
            headers.add(key, value)
            return this as B
        }

        protected abstract fun body(): RequestBody?

        fun build(): ANRequest {
            val body = body()
            return ANRequest(Request.Builder().url(url).headers(headers.build()).method(if (body == null) "GET" else "POST", body).build())
        }
    }

    class GetRequestBuilder(url: String) : Builder<GetRequestBuilder>(url) {
        override fun body(): RequestBody? = null
    }

    class PostRequestBuilder(url: String) : Builder<PostRequestBuilder>(url) {
        private var json = "{}"

        fun addApplicationJsonBody(json: String) = apply { this.json = json }

        override fun body() = json.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    class MultiPartBuilder(url: String) : Builder<MultiPartBuilder>(url) {
        private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

        /** Each field of the object, as Gson names it, becomes a text part; null fields are left out. */
        fun addMultipartParameter(fields: Any?) = apply {
            val tree = Gson().toJsonTree(fields)
            if (tree is JsonObject) {
                for ((key, value) in tree.entrySet()) {
                    parts.addFormDataPart(key, value.asString)
                }
            }
        }

        fun addMultipartFile(key: String, file: File) = apply {
            parts.addFormDataPart(key, file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        }

        fun setPriority(@Suppress("UNUSED_PARAMETER") priority: Priority) = this

        override fun body() = parts.build()
    }

    private companion object {
        val client = OkHttpClient()
    }
}
