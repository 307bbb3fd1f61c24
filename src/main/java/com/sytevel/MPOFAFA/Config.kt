/*
 * Screens, Slack reports and tests all read keys from this one dotenv object.
 */
package com.sytevel.MPOFAFA

import io.github.cdimascio.dotenv.dotenv

/** The app's settings, read from assets/env (a class-path resource, as in the APK). */
object Config {
    val env = dotenv {
        directory = "/assets"
        filename = "env"
    }
}
