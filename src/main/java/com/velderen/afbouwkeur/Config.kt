/*
 * Fixes the app's environment to the Beta value of Env.
 */
package com.velderen.afbouwkeur

object Config {
    val environment = Env.Beta
}
