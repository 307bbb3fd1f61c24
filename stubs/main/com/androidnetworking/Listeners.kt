// Stand-in for Fast Android Networking's listeners (com.androidnetworking.interfaces).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject)
    fun onError(anError: ANError)
}

interface StringRequestListener {
    fun onResponse(response: String)
    fun onError(anError: ANError)
}
