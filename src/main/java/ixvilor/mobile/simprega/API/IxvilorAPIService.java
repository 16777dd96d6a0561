/*
 * Declares the server endpoints as Retrofit calls relative to the base URL set in API: four
 * form-encoded POSTs and one multipart POST, each parsed by Gson into a Response. The Field names
 * are the keys sent on the wire and differ in case between endpoints, such as APP and STARTED for
 * guarda but app and started elsewhere, so each one must match what the server reads.
 */
package ixvilor.mobile.simprega.API;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IxvilorAPIService {

    @FormUrlEncoded
    @POST("guarda")
    Call<Response> guarda(
             @Field("APP") String _APP
            ,@Field("version_num") int _version_num
            ,@Field("version") String _version
            ,@Field("user_id") int _user_id
            ,@Field("STARTED") String _STARTED
            ,@Field("JSON") String _JSON);

    /**
     * The only endpoint here that sends an imei field, and its user_id is a String where the
     * others take an int.
     */
    @FormUrlEncoded
    @POST("guarda_detalle")
    Call<Response> guarda_detalle(
             @Field("app") String _app
            ,@Field("version_num") int _version_num
            ,@Field("version") String _version
            ,@Field("imei") String _imei
            ,@Field("user_id") String _user_id
            ,@Field("started") String _started
            ,@Field("JSON") String _JSON);

    @FormUrlEncoded
    @POST("update_table")
    Call<Response> update_table(
            @Field("app") String _APP
            ,@Field("version_num") long _version_num
            ,@Field("version") String _version
            ,@Field("user_id") int _user_id
            ,@Field("started") String _STARTED
            ,@Field("tabla") String _TABLA
            ,@Field("columns") String _COLUMNS);

    @FormUrlEncoded
    @POST("login")
    Call<Response> login(
            @Field("app") String _APP
            ,@Field("version_num") long _version_num
            ,@Field("version") String _version
            ,@Field("started") String _STARTED
            ,@Field("username") String _username
            ,@Field("password") String _password
    );

    /**
     * The file part has no name in the annotation because the MultipartBody.Part built by the
     * caller carries its own form name and filename.
     */
    @Multipart
    @POST("upload_file")
    Call<Response> upload_file(
             @Part("description") RequestBody description
            ,@Part MultipartBody.Part file);

}
