/*
 * Wraps one FCM token string in a data class with value equality.
 */
package com.elretor.admin

data class FCMTokenBody(
    val FCM: String
)
