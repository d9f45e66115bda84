// Part of the com.androidnetworking stand-in (see AndroidNetworking.kt): called on the main thread.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import org.json.JSONArray
import org.json.JSONObject

interface JSONArrayRequestListener {
    fun onResponse(response: JSONArray?)
    fun onError(anError: ANError?)
}

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject?)
    fun onError(anError: ANError?)
}
