/*
 * Retrofit endpoint that POSTs an FCMTokenBody to clearFCM for the given empid and expects no
 * response body.
 */
package com.elretor.admin

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface clearFCMTokenService {
    @POST("api/employee/clearFCM/{empid}")
    fun clearFcmToken(@Path("empid") empid: String, @Body fcmTokenBody: FCMTokenBody): Call<Void>
}
