/*
 * Lists the four environments that Config can select from.
 */
package com.velderen.afbouwkeur

enum class Env {
    Local,
    Beta,
    Development,
    Production
}
