/*
 * Enumerates five possible outcome states of an outbreak response.
 */
package org.teldenex.e_prirocnik.fragments

enum class OutbreakResponse {
    CREATED, LOCATION_NOT_KNOWN, ALREADY_EXISTS, NO_MONITORING_ID, UNKNOWN_STATUS
}
