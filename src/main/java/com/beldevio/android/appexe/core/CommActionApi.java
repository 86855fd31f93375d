/*
 * Declares Retrofit service methods that send multipart POST requests for media upload and lookup,
 * video upload and deletion, access-key updates and importing a file into a remote database.
 * Retrofit builds the implementation from these annotations. Each method returns a Call that does
 * nothing until the caller executes or enqueues it, and the response comes back as a raw
 * ResponseBody. Metadata is sent either as HTTP headers (plain Strings) or as multipart form parts
 * (RequestBody), and every method also sends the jwt-token header. Four methods post to the same
 * llcommmedia path and differ only in the headers and parts they include.
 */
package com.beldevio.android.appexe.core;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * CommActionApi defines Retrofit API endpoints for various file uploads and media actions.
 * Each method maps to a specific API call, using Retrofit annotations for request configuration.
 */
public interface CommActionApi {
    /**
     * The file is the only multipart part here; ak, version and os go as headers, so the body
     * carries no form fields besides the file.
     */
    @POST("commaction/llcommmedia")
    @Multipart
    Call<ResponseBody> postMediaFile(
        @Header("ak") String ak,
        @Header("version") String version,
        @Header("os") String os,
        @Part MultipartBody.Part file,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Posts to the same path and file part as postMediaFile, with added flag and project and user
     * id headers. The flags are Strings, so the caller chooses their textual form.
     */
    @POST("commaction/llcommmedia")
    @Multipart
    Call<ResponseBody> postMediaWithFlags(
        @Header("ak") String ak,
        @Header("version") String version,
        @Header("os") String os,
        @Header("isthumbnail") String isThumbnail,
        @Header("isimage") String isImage,
        @Header("istargetmongo") String isTargetMongo,
        @Header("projectid") String projectId,
        @Header("userid") String userId,
        @Part MultipartBody.Part file,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Unlike the other llcommmedia calls, this sends ak, os, mediatype and mongoid as form parts
     * rather than headers, and it sends no file part.
     */
    @POST("commaction/llcommmedia")
    @Multipart
    Call<ResponseBody> findMediaByType(
        @Part("ak") RequestBody ak,
        @Part("os") RequestBody os,
        @Part("mediatype") RequestBody mediaType,
        @Part("mongoid") RequestBody mongoId,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Carries the isthumbnail and isimage headers of postMediaWithFlags but leaves out
     * istargetmongo, projectid and userid.
     */
    @POST("commaction/llcommmedia")
    @Multipart
    Call<ResponseBody> postMediaThumbnail(
        @Header("ak") String ak,
        @Header("version") String version,
        @Header("os") String os,
        @Header("isthumbnail") String isThumbnail,
        @Header("isimage") String isImage,
        @Part MultipartBody.Part file,
        @Header("jwt-token") String jwtToken
    );
    /**
     * Every field except the token goes in the multipart body; the file name travels as its own
     * part next to the file part.
     */
    @POST("comaction/uploadVideoToAzure")
    @Multipart
    Call<ResponseBody> uploadVideoToAzure(
        @Part("ak") RequestBody ak,
        @Part("filename") RequestBody fileName,
        @Part("projectid") RequestBody projectId,
        @Part("userid") RequestBody userId,
        @Part("isvideo") RequestBody isVideo,
        @Part MultipartBody.Part file,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Sends the same identifying parts as uploadVideoToAzure, without isvideo and without a file.
     */
    @POST("comaction/deleteVideoFromAzure")
    @Multipart
    Call<ResponseBody> deleteVideoFromAzure(
        @Part("ak") RequestBody ak,
        @Part("filename") RequestBody fileName,
        @Part("projectid") RequestBody projectId,
        @Part("userid") RequestBody userId,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Part names here use underscores (project_id, user_id), where the media and video calls use
     * projectid and userid; each must match the name the server reads.
     */
    @POST("comaction/updateAK")
    @Multipart
    Call<ResponseBody> updateAk(
        @Part("ak") RequestBody ak,
        @Part("os") RequestBody os,
        @Part("project_id") RequestBody projectId,
        @Part("user_id") RequestBody userId,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Sends the same four parts as updateAk, but to a different path.
     */
    @POST("comaction/clearAK")
    @Multipart
    Call<ResponseBody> clearAK(
        @Part("ak") RequestBody ak,
        @Part("os") RequestBody os,
        @Part("project_id") RequestBody projectId,
        @Part("user_id") RequestBody userId,
        @Header("jwt-token") String jwtToken
    );

    /**
     * Sends the table, project and app metadata as parts alongside the file; fixed_xlsx_values is
     * forwarded exactly as the caller builds it.
     */
    @POST("comaction/uploadFileToRemoteDB")
    @Multipart
    Call<ResponseBody> uploadFileToRemoteDB(
        @Part("database") RequestBody database,
        @Part("tablename") RequestBody tableName,
        @Part("projectid") RequestBody projectId,
        @Part("userid") RequestBody userId,
        @Part("fixed_xlsx_values") RequestBody fixedXlsxValues,
        @Part("appname") RequestBody appName,
        @Part("appuserid") RequestBody appUserId,
        @Part MultipartBody.Part file,
        @Header("jwt-token") String jwtToken
    );

}
