package com.lorvalio.linphone.api

import com.lorvalio.core.http.bean.BaseBean
import com.lorvalio.linphone.bean.DeviceInfoBean
import com.lorvalio.scan.access.api.ApiClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Door stations on the backend: who is calling, their picture, and meeting QR codes.
 */
object DeviceApi : DeviceService by ApiClient.service(DeviceService::class.java) {

    /** The picture the calling station (caller) shows to callee. */
    suspend fun getAvatar(callee: String, caller: String?): Response<ResponseBody> = getCallerAvatar(caller, callee)
}

/**
 * Relative paths resolve against the base URL of ApiClient's Retrofit instance. DeviceApi
 * delegates every call here to that instance's implementation.
 */
interface DeviceService {

    /** The door station with that SIP user name. */
    @GET("api/devices/sip/{sip}")
    suspend fun getDeviceInfo(@Path("sip") sip: String?): BaseBean<DeviceInfoBean>

    /** DeviceApi.getAvatar's request: Retrofit rejects a @Path parameter after a @Query one. */
    @GET("api/devices/sip/{caller}/avatar")
    suspend fun getCallerAvatar(@Path("caller") caller: String?, @Query("callee") callee: String): Response<ResponseBody>

    /** The meeting's QR code as a PNG. */
    @GET("api/conferences/{id}/qrcode")
    suspend fun getConferenceQrCode(@Path("id") id: String): Response<ResponseBody>
}
