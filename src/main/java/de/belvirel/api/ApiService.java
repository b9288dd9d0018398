package de.belvirel.api;

import de.belvirel.model.Device;
import de.belvirel.model.Media;
import de.belvirel.model.News;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.base.BaseCall;
import de.lorletec.api.model.Course;
import de.lorletec.api.model.FacilityCheckinBody;
import de.lorletec.api.model.Login;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.Project;
import de.lorletec.api.model.RfidBody;
import de.lorletec.api.model.RfidResponse;
import de.lorletec.api.model.auth.LoginFromClubIdRequest;
import de.lorletec.api.model.auth.LoginRequest;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.poi.Poi;
import de.lorletec.api.model.qlc.QlcButtonChange;
import de.lorletec.api.modelR8.AppVersionResponse;
import de.lorletec.api.modelR8.CheckinResult;
import de.lorletec.api.modelR8.FacilityCheckinResult;
import de.lorletec.api.modelR8.lucy.model.CheckAccessBody;
import de.lorletec.api.modelR8.lucy.model.CheckAccessResponse;
import de.lorletec.api.modelR8.lucy.model.ImportByRfidBody;
import de.lorletec.api.modelR8.news.Category;
import de.dravaro.api.RoomsApi;
import de.dravaro.model.Room;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Main REST API, relative to the base url of RestClient. Every method returns a Call that
 * RestClient.execute runs; only getRoomsForTv returns a BaseCall, which runs at once.
 * Query parameters that are null are left out of the request by Retrofit.
 */
public interface ApiService {

    /*** auth ***/

    /**
     * Login with the setup id ("club id") of a POI; the answer carries the token and the POI.
     */
    @POST("api/auth/setup-id")
    Call<LoginFromClubId> loginFromClubId(@Body LoginFromClubIdRequest body);

    @POST("api/auth/login")
    Call<Login> login(@Body LoginRequest body);

    /*** device ***/

    /**
     * Devices of the project/profile with this installation's uuid (device_id).
     */
    @GET("api/device")
    Call<Device[]> getDevicesQuery(@Query("project") String project, @Query("profile") String profile, @Query("device_id") String uuid);

    @POST("api/device")
    Call<Device> createDevice(@Query("project") String project, @Body Device device);

    @PUT("api/device/{id}")
    Call<Device> updateDevice(@Path("id") String id, @Body Device device);

    /**
     * @param body JSON-Patch array, see PatchModel
     */
    @PATCH("api/device/{id}")
    Call<Device> updateDevice(@Path("id") String id, @Body RequestBody body);

    /*** playlist / media ***/

    @GET("api/playlist/{id}")
    Call<Playlist> getPlaylistById(@Path("id") String id, @Query("select") String select);

    /**
     * Playlists published for the device, the default one first.
     */
    @GET("api/playlist")
    Call<List<Playlist>> getPlaylistForDevice(@Query("device") String deviceId);

    @GET("api/livestream/{id}")
    Call<Livestream> getLivestreamById(@Path("id") String id, @Query("select") String select);

    /**
     * @param ids comma separated livestream ids
     */
    @GET("api/livestream")
    Call<List<Livestream>> getLivestreamsList(@Query("ids") String ids);

    /**
     * @param query JSON query {"q":[{"populate":..,"where":["_id",{"$in":[ids]}]},{"limit":0}]}
     */
    @POST("api/media/query")
    Call<ArrayList<Media>> getMediaList(@Body RequestBody query);

    @GET("api/news/{id}")
    Call<News> getNews(@Path("id") String id);

    /*** qlc lights ***/

    @POST("api/qlc/{playlistId}/{deviceId}")
    Call<Void> qlcButtonChange(@Path("playlistId") String playlistId, @Path("deviceId") String deviceId, @Body QlcButtonChange change);

    @POST("api/qlc/{playlistId}/{deviceId}/off-all")
    Call<Void> qlcButtonOffAll(@Path("playlistId") String playlistId, @Path("deviceId") String deviceId);

    /*** courses ***/

    @GET("api/course")
    Call<List<Course>> getCoursesForPoi(@Query("poi") String poiId);

    /*** project / poi ***/

    /**
     * Projects of the tenant the user may use.
     */
    @GET("api/project")
    Call<ArrayList<Project>> getProjects(@Query("project") String projectId, @Query("tenant") String tenantId);

    @GET("api/project/{id}")
    Call<Project> getProject(@Path("id") String projectId, @Query("select") String select);

    @GET("api/poi")
    Call<ArrayList<Poi>> getPoisForProject(@Query("include") String include, @Query("with_project") Boolean withProject,
                                           @Query("project") String projectId, @Query("select") String select);

    @GET("api/poi/{id}")
    Call<Poi> getPoi(@Path("id") String id, @Query("include") String include, @Query("with_project") Boolean withProject,
                     @Query("select") String select);

    /*** posts (hotel) ***/

    @GET("api/category")
    Call<ArrayList<Category>> getCategories(@Query("filter") String filter, @Query("project") String projectId);

    @GET("api/category/{id}")
    Call<Category> getCategory(@Path("id") String id);

    @GET("api/news")
    Call<Object> getNewsList(@Query("category") String categoryId, @Query("type") String type, @Query("project") String projectId);

    @GET("api/news/{id}")
    Call<de.lorletec.api.modelR8.news.News> getNewsItem(@Path("id") String id);

    /*** rfid check-in ***/

    /**
     * @param poiId sent as the body (a JSON string)
     */
    @POST("api/checkin/{pin}")
    Call<CheckinResult> checkinFn(@Path("pin") String pin, @Body String poiId);

    @POST("api/checkin/{pin}/facility")
    Call<FacilityCheckinResult> checkinFacility(@Path("pin") String pin, @Body FacilityCheckinBody body);

    @POST("api/esolution/{deviceId}/checkin")
    Call<RfidResponse> checkinEsolution(@Path("deviceId") String esolutionDeviceId, @Body RfidBody body);

    @POST("api/poi/{poiId}/rfids")
    Call<List<String>> getRfids(@Path("poiId") String poiId, @Body FacilityCheckinBody body);

    /**
     * Lucy access server: an absolute url (lucy_server + "CheckAccess") with basic auth.
     */
    @POST
    Call<CheckAccessResponse> checkRfidLucy(@Url String url, @Header("Authorization") String authorization, @Body CheckAccessBody body);

    @POST("api/lucy/import")
    Call<Void> importLucyData(@Query("poi") String poiId, @Query("project") String project, @Body ImportByRfidBody body);

    /*** app update ***/

    @GET("api/app-version/{package}")
    Call<AppVersionResponse> getAppVersion(@Path("package") String packageName);

    @Streaming
    @GET
    Call<ResponseBody> downloadRawFile(@Url String url);

    /*** rooms ***/

    @GET("api/room?include=category&select=" + RoomsApi.COLUMNS_ROOM)
    BaseCall<List<Room>> getRoomsForTv(@Query("tv_devices") String tvId);
}
