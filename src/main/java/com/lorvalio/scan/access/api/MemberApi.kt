/*
 * Declares the residential backend's endpoints as a Retrofit interface and exposes them as
 * MemberApi, which delegates every call to the proxy from ApiClient.service. That proxy makes each
 * call use the baseUrl current at call time and carry the token header. Methods returning BaseBean
 * are parsed from JSON by the kotlinx serialization converter, which skips unknown keys. Methods
 * returning Response<ResponseBody> hand back the raw status and body for the caller to read. Paths
 * carry no leading slash, so they resolve under baseUrl.
 */
package com.lorvalio.scan.access.api

import com.lorvalio.core.http.bean.BaseBean
import com.lorvalio.core.http.bean.PageBean
import com.lorvalio.scan.access.bean.v3.ConferenceBean
import com.lorvalio.scan.access.bean.v3.ConferenceRecord
import com.lorvalio.scan.access.bean.v3.DeviceInfoBean
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.bean.v3.InviteBean
import com.lorvalio.scan.access.bean.v3.NoticeBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.UserCar
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import com.lorvalio.scan.access.bean.v3.VisitorBean
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The residential backend: sign-in, the user, scenes with their houses, members, visitors,
 * meetings, notices, devices and cars.
 */
object MemberApi : MemberService by ApiClient.service(MemberService::class.java)

/**
 * Each method is a suspend function with Retrofit annotations, because the proxy forwards calls by
 * reflection to a service created from this interface.
 */
interface MemberService {

    /**
     * A POST with no body: the phone goes as a query parameter, and the caller judges success from
     * the raw Response.
     */
    @POST("api/auth/sms")
    suspend fun sendCode(@Query("phone") phone: String): Response<ResponseBody>

    /**
     * The caller builds the request body; the signed-in user comes back inside BaseBean.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: RequestBody): BaseBean<UsrUserBean>

    /**
     * Both account and deviceId are required query parameters and are sent as given.
     */
    @GET("api/user/info")
    suspend fun getUserInfo(@Query("account") account: String, @Query("deviceId") deviceId: String): BaseBean<UsrUserBean>

    @POST("api/user/info")
    suspend fun saveUserInfo(@Body body: RequestBody): Response<ResponseBody>

    /**
     * The reply is returned unparsed, so the caller reads and decodes the body itself.
     */
    @GET("api/user/avatar")
    suspend fun getAvatar(): Response<ResponseBody>

    @POST("api/user/avatar")
    suspend fun uploadAvatar(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Like getAvatar, the reply body is left unparsed for the caller.
     */
    @GET("api/user/face")
    suspend fun getFaceImage(): Response<ResponseBody>

    @POST("api/user/face")
    suspend fun uploadFace(@Body body: RequestBody): Response<ResponseBody>

    @GET("api/scences")
    suspend fun getScenceList(): BaseBean<List<ScenceDetail>>

    /**
     * The type arrives as a string in BaseBean's data; MemberItem treats scenes of type "4" as
     * managed by their director only.
     */
    @GET("api/scences/{scenceId}/type")
    suspend fun fetchScenceType(@Path("scenceId") scenceId: String): BaseBean<String>

    @GET("api/scences/{scenceId}/invite")
    suspend fun fetchInviteInfo(@Path("scenceId") scenceId: String, @Query("phone") phone: String): BaseBean<InviteBean>

    /** Signs in the web page that showed qrCode, on the user's word. */
    @POST("api/scences/{scenceId}/login-confirm")
    suspend fun confirmLogin(@Path("scenceId") scenceId: String, @Query("qrCode") qrCode: String?): BaseBean<String>

    /** The user's links to houses of the scene, of the given link types (owner "1", tenant "2", ...). */
    @GET("api/scences/{scenceId}/houses")
    suspend fun getHouseLinks(
        @Path("scenceId") scenceId: String,
        @Query("types") types: List<String> = listOf("1", "2", "3", "4")
    ): BaseBean<List<HouseLinkInfo>>

    /**
     * Both the scene and the house are path segments, so each needs a non-empty id to form a valid
     * URL.
     */
    @GET("api/scences/{scenceId}/houses/{houseId}/members")
    suspend fun getHouseMembers(@Path("scenceId") scenceId: String, @Path("houseId") houseId: String): BaseBean<List<HouseMemberBean>>

    /**
     * Members are added, changed and removed on the same scene path: POST to bind, PUT to modify,
     * and DELETE with the member id appended.
     */
    @POST("api/scences/{scenceId}/members")
    suspend fun bindMember(@Path("scenceId") scenceId: String, @Body body: RequestBody): Response<ResponseBody>

    @PUT("api/scences/{scenceId}/members")
    suspend fun modifyMember(@Path("scenceId") scenceId: String, @Body body: RequestBody): Response<ResponseBody>

    @DELETE("api/scences/{scenceId}/members/{memberId}")
    suspend fun deleteMember(@Path("scenceId") scenceId: String, @Path("memberId") memberId: String): Response<ResponseBody>

    /**
     * Paging: page is a Long and size an Int, and the entries come wrapped in a PageBean.
     */
    @GET("api/scences/{scenceId}/notices")
    suspend fun getNoticePage(@Path("scenceId") scenceId: String, @Query("page") page: Long, @Query("size") size: Int): BaseBean<PageBean<NoticeBean>>

    @GET("api/scences/{scenceId}/visitors")
    suspend fun getVisitors(@Path("scenceId") scenceId: String, @Query("page") page: Long, @Query("size") size: Int): BaseBean<PageBean<VisitorBean>>

    /** A visitor pass; the scene is named in the path and again as the visitor's scene. */
    @POST("api/scences/{scenceId}/visitors")
    suspend fun createVisitor(
        @Path("scenceId") scenceId: String,
        @Query("visitScenceId") visitScenceId: String,
        @Body body: RequestBody
    ): BaseBean<VisitorBean>

    /**
     * Paged the same way as notices and visitors, by page and size.
     */
    @GET("api/scences/{scenceId}/conferences")
    suspend fun getConferenceRecords(@Path("scenceId") scenceId: String, @Query("page") page: Long, @Query("size") size: Int): BaseBean<PageBean<ConferenceRecord>>

    /**
     * The created meeting comes back as a ConferenceBean, not as a ConferenceRecord like the list
     * entries.
     */
    @POST("api/scences/{scenceId}/conferences")
    suspend fun createConference(@Path("scenceId") scenceId: String, @Body body: RequestBody): BaseBean<ConferenceBean>

    /**
     * The scene's door devices; DeviceItem shows each one by devName and address.
     */
    @GET("api/scences/{scenceId}/devices")
    suspend fun getDevices(@Path("scenceId") scenceId: String): BaseBean<List<DeviceInfoBean>>

    @GET("api/scences/{scenceId}/cars")
    suspend fun getCars(@Path("scenceId") scenceId: String): BaseBean<List<UserCar>>

    /** Adds a car (an AddCarPostBean) to the scene. */
    @POST("api/scences/{scenceId}/cars")
    suspend fun addCar(@Path("scenceId") scenceId: String, @Body body: RequestBody): Response<ResponseBody>

    /**
     * The car is removed by its id under the scene; the raw reply says whether it worked.
     */
    @DELETE("api/scences/{scenceId}/cars/{carId}")
    suspend fun deleteCar(@Path("scenceId") scenceId: String, @Path("carId") carId: String): Response<ResponseBody>

    /**
     * A POST with no body and no scene: only the device id in the path picks the door.
     */
    @POST("api/devices/{devId}/open")
    suspend fun openDoor(@Path("devId") devId: String): Response<ResponseBody>

    /** {"data": url} of the camera stream of a device. */
    @GET("api/devices/{devId}/play-url")
    suspend fun getPlayUrl(@Path("devId") devId: String, @Query("scenceId") scenceId: String): Response<ResponseBody>
}
