/*
 * Posts a message as the text field of a JSON body to the webhook URL from the settings. The
 * request runs in the background, and the caller never learns whether it succeeded.
 */
package com.sytevel.MPOFAFA

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener

import org.json.JSONObject

/** Error reports, posted to the Slack incoming webhook in the settings. */
object Slack {
    fun log(message: String) {
        AndroidNetworking.post(Config.env.get("SLACK_WEBHOOK"))
            .addJSONObjectBody(JSONObject().put("text", message))
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {}

                // Nowhere else to report to.
                override fun onError(anError: ANError) {}
            })
    }
}
