// Stand-in for Fast Android Networking's error (com.androidnetworking.error): says what failed.
package com.androidnetworking.error

/**
 * Carries only a message, whereas the library's ANError also has an error code, body and detail.
 */
class ANError(message: String) : Exception(message)
