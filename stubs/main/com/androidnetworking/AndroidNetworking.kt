// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
// only the members this app calls. Requests really go out, see ANRequest.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

/**
 * get and post return the request itself, whereas the library returns a builder whose build()
 * makes the request.
 */
object AndroidNetworking {
    @JvmStatic
    fun get(url: String) = ANRequest("GET", url)

    @JvmStatic
    fun post(url: String) = ANRequest("POST", url)
}
