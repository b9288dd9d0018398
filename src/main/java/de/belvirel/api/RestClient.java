/*
 * Wraps a Retrofit ApiService in blocking methods that fetch and update devices, playlists, media,
 * news, POIs, projects and check-ins. Every request except getRoomsForTv goes through execute,
 * which runs the call on the calling thread and turns network errors, HTTP error codes and
 * unparsable error bodies into an ApiException. Project, profile and POI ids and the auth token
 * are read from the Preferences singleton at call time. Several results are written back to
 * Preferences as a cache, or handed to PlaylistManager, the RFID manager or the EventBus. One
 * shared instance is normally reached through getInstance, and setToken changes the token on the
 * interceptor that the client built in the constructor keeps using.
 */
package de.belvirel.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.FlavorManager;
import de.belvirel.events.DeviceSearchResultEvent;
import de.belvirel.events.PoiSearchResultEvent;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.RestInterface;
import de.belvirel.model.Device;
import de.belvirel.model.Media;
import de.belvirel.model.MediaType;
import de.belvirel.model.News;
import de.belvirel.model.PatchModel;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.OkHttp;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.base.BaseApiResponse;
import de.lorletec.api.base.BaseCallAdapterFactory;
import de.lorletec.api.interceptors.AuthInterceptor;
import de.lorletec.api.interceptors.HttpLoggingInterceptor;
import de.lorletec.api.interceptors.TimeoutInterceptor;
import de.lorletec.api.model.Course;
import de.lorletec.api.model.FacilityCheckinBody;
import de.lorletec.api.model.Login;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.Project;
import de.lorletec.api.model.RfidBody;
import de.lorletec.api.model.RfidResponse;
import de.lorletec.api.model.auth.LoginFromClubIdRequest;
import de.lorletec.api.model.auth.LoginRequest;
import de.lorletec.api.model.common.ApiError;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.poi.Poi;
import de.lorletec.api.model.qlc.QlcButtonChange;
import de.lorletec.api.modelR8.AppVersionResponse;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.api.modelR8.lucy.model.CheckAccessBody;
import de.lorletec.api.modelR8.lucy.model.CheckAccessResponse;
import de.lorletec.api.modelR8.lucy.model.ImportByRfidBody;
import de.lorletec.api.modelR8.news.Category;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.Strings;
import de.lorletec.common.utils.SystemUtils;
import de.dravaro.model.Room;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Methods fall into two groups: those that catch ApiException and return null, logging unless the
 * code is an expected one such as NOT_FOUND, and those that let it reach the caller. Some methods
 * propagate it without declaring it, so ApiException must be unchecked.
 */
public class RestClient implements RestInterface {

    private final static String TAG = "DBG.RestClient";
    private static final boolean DEBUG = true;

    /**
     * Shared Gson from Preferences, used by the Retrofit converter and call adapter and by execute
     * to parse error bodies; execute reloads it if it is null.
     */
    private Gson gson;
    /**
     * Seeded with the stored token in the constructor; setToken updates this same object, which
     * stays installed in the client, so Retrofit is not rebuilt.
     */
    private AuthInterceptor authInterceptor;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * client to other threads.
     */
    private static volatile RestClient instance = null;
    private ApiService service;

    private Retrofit restAdapter;

    /**
     * The server URL and token are read once here, so this instance keeps the base URL it was
     * built with.
     */
    public RestClient() {
        super();

        gson = Preferences.getInstance().gson;
        authInterceptor = new AuthInterceptor(getToken(), "");

        // Starts from the shared OkHttp client's builder, so its existing settings carry over,
        // then adds the auth, timeout and logging interceptors in that order.
        OkHttpClient.Builder httpClient = OkHttp.getInstance().newBuilder()
                .addInterceptor(authInterceptor)
                .addInterceptor(new TimeoutInterceptor());
        httpClient.addInterceptor(new HttpLoggingInterceptor());
        restAdapter = new Retrofit.Builder()
                .baseUrl(Preferences.getInstance().getServerUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(BaseCallAdapterFactory.create(gson))
                .client(httpClient.build())
                .build();
        service = restAdapter.create(ApiService.class);
    }

    /**
     * Exchanges a club id for a login; any ApiException reaches the caller.
     */
    public LoginFromClubId loginFromClubId(String clubId) {
        return execute(service.loginFromClubId(new LoginFromClubIdRequest(clubId)));
    }

    public Login login(String email, String password) {
        // execute wraps every failure. Network (codes 0 and 1) and HTTP 5xx failures are passed
        // on to the caller; other ApiExceptions yield null.
        try {
                return execute(service.login(
                        new LoginRequest(email, password, "tnt::TENANT_ID_PLACEHOLDER")));
            } catch (ApiException e) {
                // Example: a 401 for a bad password falls through and returns null, while a 503 or
                // an offline device rethrows, so callers can tell rejected credentials from an
                // unreachable server.
                if (e.error == null || e.error.code == 0 || e.error.code == ApiError.UNKNOWN_HOST
                        || (e.error.code >= 500 && e.error.code < 600)) {
                    throw e;
                }
                // ignore when wrong user or password
            }
        return null;
    }

    /**
     * Check if device exist on BE -> if not create it
     *
     * @param uuid
     * @return Device object if exists or was created, otherwise null
     */
    @Override
    public Device getCreateUpdateDevicesQuery(UUID uuid) {
        // If the lookup throws, the exception leaves this method before the interval flag is set
        // and before the event is posted.
        Device device = getDevicesQuery(uuid.toString());
        if (device != null) {
            // Only when addInstalledApp returns true is the device sent back through updateDevice,
            // and the server's copy then replaces the local object.
            if (device.addInstalledApp()) {
                device = updateDevice(device);
            }
        } else {

            // A device is only created if it was never loaded before, so that a failed
            // lookup does not lead to a duplicate device
            boolean deviceLoaded = Preferences.getInstance().isDeviceLoaded();

            if (!deviceLoaded) {
                L.d(TAG, "device NOT found in the DB: " + uuid.toString());
                Device obj = Device.createDeviceObjectToInsert(uuid);
                device = createDevice(obj);
            }
        }

        // Reached whether or not a device was found or created, so DeviceSearchResultEvent
        // subscribers may receive null.
        Preferences.getInstance().setGetDeviceIntervalPassed();
        EventBus.getDefault().post(new DeviceSearchResultEvent(device));

        return device;
    }

    /**
     * Get an existing device in the DB.
     *
     * @param deviceUuid
     * @return Device
     * @throws ApiException
     */
    public Device getDevicesQuery(String deviceUuid) throws ApiException {
        // The query is scoped by the project and profile ids from Preferences; either is null if
        // the Preferences singleton is unavailable.
        String project = getProjectId();
        String profile = getProfileId();

        Device[] devices = execute(service.getDevicesQuery(project, profile, deviceUuid));
        // Only the first match is used when the server returns several.
        Device device = Empty.is(devices) ? null : devices[0];
        // The cache is written even when nothing matched, in which case it receives null.
        Preferences.getInstance().setCachedDevice(device);
        // When an RFID manager exists, it gets this device's id only if eSolution check-in is
        // enabled on the device, and null otherwise.
        if (DigitalSignageApp.rfidManager != null) {
            if (device != null && device.esolutionCheckinEnabled()) {
                DigitalSignageApp.rfidManager.setEsolutionCheckinDevice(device._id);
            } else {
                DigitalSignageApp.rfidManager.setEsolutionCheckinDevice(null);
            }
        }
        return device;
    }

    /**
     * Create a new device on the DB
     *
     * @param device
     * @return Device
     * @throws ApiException
     */
    public Device createDevice(Device device) throws ApiException {
        String project = getProjectId();

        // The server's newly created copy, not the argument, is cached and returned.
        Device createdDevice = execute(service.createDevice(project, device));
        Preferences.getInstance().setCachedDevice(createdDevice);
        return createdDevice;
    }

    /**
     * Update the device on the DB
     *
     * @param device
     * @return Device
     * @throws ApiException
     */
    public Device updateDevice(Device device) throws ApiException {
        // The target id is taken from the device object itself.
        Device updateDevice = execute(service.updateDevice(device.getId(), device));
        Preferences.getInstance().setCachedDevice(updateDevice);
        return updateDevice;
    }

    /**
     * Update the device on the DB via service
     *
     * @param ID
     * @param body
     * @throws ApiException
     */
    public void updateDevice(String ID, RequestBody body) throws ApiException {
        // Partial update with a raw request body; the returned device is cached but not handed to
        // the caller.
        Device updateDevice = execute(service.updateDevice(ID, body));
        Preferences.getInstance().setCachedDevice(updateDevice);
    }

    /**
     * Get the playlist containing all informations to display it
     * on the screen.
     *
     * @param ID    of the playlist
     * @param query string filter
     * @return Playlist Object
     * @throws ApiException
     */
    public Playlist getPlaylistById(String ID, String query) throws ApiException {
        return execute(service.getPlaylistById(ID, query));
    }

    public Livestream getLivestreamById(String ID, String query) throws ApiException {
        return execute(service.getLivestreamById(ID, query));
    }

    @Override
    public Playlist getPlaylistForDevice(String id) throws ApiException {
        Playlist pl;

        List<Playlist> query = execute(service.getPlaylistForDevice(id));

        // Only the first playlist is used; an empty result clears the default playlist in
        // PlaylistManager.
        if (!Empty.is(query)) {
            pl = query.get(0);

            // The default is stored before the alternative is fetched, so it stays set even if
            // that fetch throws.
            PlaylistManager.getInstance().setDefaultPlaylist(pl);

            // Assign and load a second playlist if available
            if (pl != null && !Empty.is(pl.alternative_playlist)) {
                // The alternative is loaded with this fixed field list rather than a
                // caller-supplied query.
                Playlist altPlaylist = getPlaylistById(pl.alternative_playlist,
                        "items,display_widget_logo_media_addon,display_widget_logo_media,playlist_type,updated,name");
                if (altPlaylist != null) {
                    // Called before altPlaylist goes to PlaylistManager; its return value is
                    // discarded.
                    altPlaylist.getMd5HashSimple();
                }
                // Reached even when altPlaylist is null, and always paired with the default
                // playlist it came from.
                PlaylistManager.getInstance().setAltPlaylist(pl, altPlaylist);
            }
        } else {
            pl = null;
            PlaylistManager.getInstance().setDefaultPlaylist(null);
        }

        return pl;
    }


    /**
     * Turns livestreams into Media entries keyed by each livestream's _id, returning null for no
     * ids, an empty result or any API error.
     */
    private HashMap<String, Media> loadLivestreamsAsMedia(HashSet<String> ids) {
        if (Empty.is(ids)) {
            return null;
        }

        try {
            // All ids go in one request as a comma-separated list, in HashSet iteration order,
            // which is unspecified.
            String livestreamIdsString = Strings.toString(ids, ',');
            List<Livestream> livestreams = execute(service.getLivestreamsList(livestreamIdsString));

            if (!Empty.is(livestreams)) {
                HashMap<String, Media> livestreamMedias = new HashMap<>(livestreams.size());
                for (Livestream ls : livestreams) {
                    MediaSimple onDemandVideo = ls.getOnDemandVideo();
                    // Livestreams without an on-demand video are left out, so a requested id can
                    // be missing from the returned map.
                    if (onDemandVideo != null) {
                        Media m = new Media(ls, onDemandVideo, MediaType.LIVESTREAM);
                        livestreamMedias.put(ls._id, m);
                    }
                }
                return livestreamMedias;
            }
        } catch (ApiException e) {
            // NOT_FOUND is swallowed silently; other codes are logged.
            if (e.error.code != ApiError.NOT_FOUND) {
                L.e(TAG, e, "loadLivestreamsAsMedia");
            }
        }

        return null;
    }

    /**
     * Errors are never thrown to the caller; QLC_ERROR responses are dropped without logging, and
     * any other failure is logged.
     */
    public void qlcButtonChange(String playlistId, String deviceId, QlcButtonChange change) {
        try {
            execute(service.qlcButtonChange(playlistId, deviceId, change));
        } catch (ApiException e) {
            if (e.error.code != ApiError.QLC_ERROR) {
                L.e(TAG, e, "qlcButtonChange");
            }
        }
    }

    /**
     * Same error handling as qlcButtonChange.
     */
    public void qlcButtonOffAll(String playlistId, String deviceId) {
        try {
            execute(service.qlcButtonOffAll(playlistId, deviceId));
        } catch (ApiException e) {
            if (e.error.code != ApiError.QLC_ERROR) {
                L.e(TAG, e, "qlcButtonOffAll");
            }
        }
    }

    /**
     * Goes through getMediaSingle, so ids with the "lst:" prefix resolve to livestream media;
     * NOT_FOUND and other errors both yield null, and only the latter are logged.
     */
    public Media getMedia(String id) {
        try {
            Media m = getMediaSingle(id);
            return m;
        } catch (ApiException e) {
            if (e.error.code == ApiError.NOT_FOUND) {
                return null;
            }
            L.e(TAG, e, "getMediaSilent:" + id);
        }
        return null;
    }

    /**
     * Null means not found or failed; a successful call can still return an empty list.
     */
    public List<Course> getCoursesForPoi(String id) {
        try {
            List<Course> courses = execute(service.getCoursesForPoi(id));
            return courses;
        } catch (ApiException e) {
            if (e.error.code == ApiError.NOT_FOUND) {
                return null;
            }
            L.e(TAG, e, "getCoursesForPoi");
        }
        return null;
    }

    /**
     * Used by resolveVideoWithMessages; follows the same null-on-error pattern as getMedia.
     */
    public News getNewsSilent(String id) {
        try {
            News news = execute(service.getNews(id));
            return news;
        } catch (ApiException e) {
            if (e.error.code == ApiError.NOT_FOUND) {
                return null;
            }
            L.e(TAG, e, "getNewsSilent");
        }
        return null;
    }

    /**
     * A null or empty id returns null without a request; otherwise this is getMediaList with a
     * one-element set.
     */
    public Media getMediaSingle(String id) {
        if (Empty.is(id)) return null;

        HashSet<String> vals = new HashSet<>(1);
        vals.add(id);
        HashMap<String, Media> list = getMediaList(vals);

        if (Empty.is(list)) return null;

        return list.get(id);
    }

    /**
     * Splits ids by the "lst:" prefix. Livestreams go to loadLivestreamsAsMedia and the rest to
     * one media query, and both results are merged into one map keyed by id.
     */
    public HashMap<String, Media> getMediaList(Set<String> ids) {
        if (Empty.is(ids)) return null;

        HashSet<String> livestreamIds = new HashSet<>();
        HashSet<String> mediaIds = new HashSet<>();

        for (String id : ids) {
            // Example: {"lst:7", "m1", "m2"} gives livestreamIds {"lst:7"} and mediaIds {"m1",
            // "m2"}.
            if (id.startsWith("lst:")) {
                livestreamIds.add(id);
            } else {
                mediaIds.add(id);
            }
        }

        HashMap<String, Media> medias = null;
        if (!Empty.is(livestreamIds)) {
            medias = loadLivestreamsAsMedia(livestreamIds);
        }

        try {
            // media ids are passed in the query body instead of a query parameter
            final String QUERY_PART = "{\"q\":[{\"populate\": {\"path\": \"activity_id\",\"populate\": {\"path\": \"owner\" }},\"where\": [\"_id\",{\"$in\": [\"media-ids\"]}]},{\"limit\": 0}]}";
            // The JSON asks the server to populate activity_id and its owner and to filter _id
            // with $in. The placeholder is replaced together with its quotes, so the $in array is
            // filled entirely by idsString. The query is sent even when mediaIds is empty.
            String idsString = Strings.toString(mediaIds, ',', '"', '"');

            String query = QUERY_PART.replace("\"media-ids\"", idsString);

            // The query travels as a request body built by PatchModel, not as a URL parameter.
            ArrayList<Media> list = execute(service.getMediaList(PatchModel.getRequestBody(query)));
            if (!Empty.is(list)) {
                // medias is still null here when no livestreams were requested or none came back.
                if (medias == null) {
                    medias = new HashMap<>(list.size());
                }
                // A media sharing an _id with a livestream entry would overwrite that entry.
                for (Media m : list) {
                    medias.put(m._id, m);
                }
            }
        } catch (ApiException e) {
            if (e.error.code != ApiError.NOT_FOUND) {
                L.e(TAG, e, "getMediaList");
            }
        }

        // Null when neither the livestream part nor the media part produced anything.
        return medias;
    }

    /**
     * With a non-empty preloaded map, an id absent from it returns null without a request; only a
     * null or empty map falls back to loading that single media.
     */
    public Media getCorrectMedia(String mediaId, HashMap<String, Media> api) {


        if (Empty.is(api)) {
            // no preloaded medias, load this one from the API
            return getCorrectMedia(mediaId);
        }

        Media mediaFromApi = api.get(mediaId);
        if (mediaFromApi == null) {
            return null;
        }

        return resolveVideoWithMessages(mediaFromApi);
    }

    public Media getCorrectMedia(String mediaId) {

        Media mediaFromApi = getMedia(mediaId);
        if (mediaFromApi == null) {
            return null;
        }
        return resolveVideoWithMessages(mediaFromApi);
    }

    /**
     * Returns null for deleted media. For video-with-messages media linked to a news item, it
     * copies the news item's title color, font size, messages and first video's cloudinary id and
     * name onto the same media object.
     */
    private Media resolveVideoWithMessages(Media mediaFromApi) {
        MediaType mediaType = mediaFromApi.getRealMediaType();
        if (mediaType == MediaType.DELETED) {
            return null;
        }

        // complete media
        if (mediaType == MediaType.VIDEO_WITH_MESSAGES && !Empty.is(mediaFromApi.news_id)) {
            News nref = getNewsSilent(mediaFromApi.news_id);
            // A news item that cannot be loaded leaves the media unchanged rather than dropping
            // it.
            if (nref == null) {
                return mediaFromApi;
            }

            if (nref.digital_signage != null) {
                // The color string from the news item is converted to a color value by
                // SystemUtils.parseColor.
                mediaFromApi.title_color = SystemUtils.parseColor(nref.digital_signage.title_color);
                mediaFromApi.title_font_size = nref.digital_signage.title_font_size;

                mediaFromApi.setMessages(nref.digital_signage.messages);
            }

            if (nref.media != null && !Empty.is(nref.media.videos)) {
                // Only the first video of the news item is used, and it replaces the media's own
                // cloudinary id and name.
                MediaSimple ms = nref.media.videos.get(0);

                mediaFromApi.setCloudinary_id(ms.cloudinary_id);
                mediaFromApi.setCloudinary_name(ms.cloudinary_name);
            }
        }

        return mediaFromApi;
    }


    /**
     * Scoped by the stored project id plus the given tenant id; errors reach the caller.
     */
    public ArrayList<Project> getAllowedProjects(String tenantId) throws ApiException {
        String projectId = getProjectId();

        ArrayList<Project> projects = execute(service.getProjects(projectId,tenantId));
        return projects;
    }


    /**
     * ApiException reaches the caller here without being declared, as in getPostsList.
     */
    @Override
    public ArrayList<Category> getPostsCategories(String filter) {
        String projectId =  getProjectId();
        ArrayList<Category> categories = execute(service.getCategories(filter, projectId));
        return categories;
    }

    @Override
    public Object getPostsList(String type, String categoryId) {
        String projectId =  getProjectId();
        // The response is returned untyped as Object, so callers must know its shape.
        Object list = execute(service.getNewsList(categoryId, type, projectId));
        return list;
    }


    /**
     * Returns the news model from the de.lorletec.api package, not the de.belvirel model used by
     * getNewsSilent.
     */
    public de.lorletec.api.modelR8.news.News getNewsItem(String id) {
        try {
            de.lorletec.api.modelR8.news.News news = execute(service.getNewsItem(id));
            return news;
        } catch (ApiException e) {
            if (e.error.code == ApiError.NOT_FOUND) {
                return null;
            }
            L.e(TAG, e, "getNewsItem");
        }

        return null;
    }

    @Override
    public Category getCategory(String id) {
        Category category;
        try {
            category = execute(service.getCategory(id));

            // A hidden category is reported as absent, the same as NOT_FOUND.
            return category.hide?null:category;

        } catch (ApiException e) {
            if (e.error.code == ApiError.NOT_FOUND) {
                return null;
            }
            L.e(TAG, e, "getCategory");
        }

        return null;
    }

    /**
     * The requested fields depend on the build flavor. Hotel builds ask only for id, title and
     * media image fields, without includes. Other builds ask for eSolution settings across the
     * project, sub-project and sub-sub-project, and include those levels.
     */
    public ArrayList<Poi> getPoisForProject() throws ApiException {
        String projectId = getProjectId();

        String query;
        Boolean with_project;
        String include;

        if (BuildConfig.IS_HOTEL_APP) {
            query = "id,title,media.thumb.cloudinary_id,media.thumb.cloudinary_name,media.headers.cloudinary_id,media.headers.cloudinary_name";
            with_project = null;
            include = null;
        } else {
            query = "title,id,device.touch_app_settings.template,project.settings.enableEsolution,project.settings.enableEsolutionCheckin,sub_project.settings.enableEsolution,sub_project.settings.enableEsolutionCheckin,sub_sub_project.settings.enableEsolution,sub_sub_project.settings.enableEsolutionCheckin";
            // Solarium takes precedence: with both flags set, only imageThumb is added and the
            // queue fields are not.
            if (BuildConfig.IS_SOLARIUM_APP) {
                query += ",device.touch_app_settings.imageThumb";
            } else if (BuildConfig.QUEUE_ENABLED) {
                query += ",device.touch_app_settings.imageThumb,device.touch_app_settings.color,project.settings.enableQueueFeature,sub_project.settings.enableQueueFeature,sub_sub_project.settings.enableQueueFeature";
            }
            with_project = true;
            include = "project,sub_project,sub_sub_project";
        }

        ArrayList<Poi> listPois = execute(service.getPoisForProject(include, with_project, projectId, query));

        return listPois;
    }


    @Override
    public Poi getPoi(String id, String include, String query, boolean postResult) throws ApiException {

        // with_project is true only for a non-empty include; otherwise it is null.
        Boolean with_project = include == null || Empty.is(include) ? null : true;
        Poi poi = execute(service.getPoi(id, include, with_project, query));
        Preferences pref = Preferences.getInstance();
        // The POI is stored in Preferences whether or not postResult is set.
        pref.setPoi(poi);

        // postResult lets callers refresh the stored POI without marking the interval or notifying
        // PoiSearchResultEvent subscribers.
        if (postResult) {
            pref.setGetPoiIntervalPassed();
            EventBus.getDefault().post(new PoiSearchResultEvent(poi.getId()));
        }

        return poi;
    }

    /**
     * These id and token getters return null when the Preferences singleton is unavailable, rather
     * than throwing.
     */
    public String getProfileId() {
        return Preferences.getInstance() == null ? null : Preferences.getInstance().getProfileId();
    }

    public String getPoiId() {
        return Preferences.getInstance() == null ? null : Preferences.getInstance().getPoiId();
    }

    public String getProjectId() {
        return Preferences.getInstance() == null ? null : Preferences.getInstance().getProjectId();
    }

    /**
     * Read by the constructor to seed authInterceptor.
     */
    public String getToken() {
        return Preferences.getInstance() == null ? null : Preferences.getInstance().getToken();

    }

    /**
     * Has no effect until the constructor has set both fields.
     */
    public synchronized void setToken(String token) {
        if (restAdapter == null || authInterceptor == null) {
            return;
        }
        authInterceptor.setToken(token);
    }

    /**
     * Runs the call synchronously and returns the body of any successful response, which may be
     * null; every failure becomes an ApiException carrying a BaseApiResponse.
     */
    private <T> T execute(Call<T> call) throws ApiException {
        Response<T> response = null;

        try {
            response = call.execute();

            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (Throwable t) {
            // Reached only when call.execute or the response check throws. The code becomes the
            // HTTP status if a response exists, UNKNOWN_HOST for DNS failures, and 0 otherwise.
            Log.d(TAG, "execute: " + call.request().method() + " " + call.request().url());
            Log.d(TAG, "execute: " + t);
            // response is non-null only when the failure happened after call.execute returned.
            if (response != null) {
                throw new ApiException(new BaseApiResponse(response.code(), t.getMessage()), t);
            }
            if ((t instanceof UnknownHostException)) {
                throw new ApiException(new BaseApiResponse(ApiError.UNKNOWN_HOST, t.getMessage()), t);
            }
            throw new ApiException(new BaseApiResponse(0, t.getMessage()), t);
        }

        try {
            // Non-success path: a parsable JSON error body becomes the exception's model;
            // otherwise the HTTP status code and message are used.
            if (response.errorBody() != null) {
                if (this.gson == null) {
                    this.gson = Preferences.getInstance().gson;
                }
                // Gson yields null for an empty body, which falls through to the status-based
                // exception below.
                BaseApiResponse model = gson.fromJson(response.errorBody().charStream(), BaseApiResponse.class);
                if (model != null) {
                    if (model.code == 0) {
                        // correct issue when body is present but somehow without code
                        model.code = response.code();
                    }
                    throw new ApiException(model, null);
                }
                throw new ApiException(new BaseApiResponse(response.code(), response.message()), null);
            }
            throw new ApiException(new BaseApiResponse(response.code(), response.message()), null);
        } catch (JsonParseException e) {
            e.printStackTrace();
            // A malformed error body is reported with the HTTP status and the parser's message.
            throw new ApiException(new BaseApiResponse(response.code(), e.getMessage()), e);
        }
    }


    /**
     * Sends the PIN with the stored POI id and returns the server's is_out flag; errors reach the
     * caller.
     */
    public boolean checkinFn(String pin) throws ApiException {
        String body = getPoiId();

        return execute(service.checkinFn(pin, body)).is_out;
    }

    /**
     * Endpoint and auth header value come from the caller rather than from the stored token.
     */
    public CheckAccessResponse checkinLucy(String endpoint, String authHeaderValue, CheckAccessBody params) throws ApiException {
        return execute(service.checkRfidLucy(endpoint, authHeaderValue, params));
    }

    public void importLucyData(String poiId, String project, ImportByRfidBody params) throws ApiException {
        execute(service.importLucyData(poiId, project, params));
    }

    /**
     * Uses the facility check-in call with the type "solarium" and the stored POI id, and returns
     * its success flag.
     */
    public boolean checkinSolarium(String pin) throws ApiException {
        String body = getPoiId();

        return execute(service.checkinFacility(pin, new FacilityCheckinBody(body, "solarium"))).success;
    }

    public RfidResponse checkinEsolution(String device_id, String rfid) throws ApiException {
        RfidResponse result = execute(service.checkinEsolution(device_id, new RfidBody(rfid)));

        return result;
    }

    /**
     * Errors reach the caller; on success the returned list is handed to the solarium app's
     * saveRfids.
     */
    public void getRfids(String poi_id) {
        List result = execute(service.getRfids(poi_id, new FacilityCheckinBody("solarium")));

        FlavorManager.getSolariumApp().saveRfids(result);
    }

    /**
     * Every ApiException is logged and turned into null.
     */
    public AppVersionResponse getAppVersion(String appId) throws ApiException {
        try {
            AppVersionResponse result = execute(service.getAppVersion(appId));
            return result;
        } catch (ApiException e) {
            L.e(TAG, e, "getAppVersion");
        }
        return null;
    }

    /**
     * Same log-and-return-null handling as getAppVersion.
     */
    public ResponseBody downloadRawFile(String url) throws ApiException {
        try {
            return execute(service.downloadRawFile(url));
        } catch (ApiException e) {
            L.e(TAG, e, "downloadRawFile");
        }
        return null;
    }


    /**
     * Failures are logged under the label "getProject" and return null.
     */
    public Project loadProjectSettings(String projectid, String query) {
        try {
            return execute(service.getProject(projectid, query));
        } catch (ApiException e) {
            L.e(TAG, e, "getProject");
        }
        return null;
    }

    /**
     * Exposes the configured Retrofit so other code can create services that share this client,
     * its interceptors and its base URL.
     */
    public Retrofit getRetrofit() {
        return restAdapter;
    }

    public List<Room> getRoomsForTv(String tvId) {
        // Bypasses execute, so no ApiException mapping applies, and data is read directly from
        // what the service method returns.
        List<Room> result = service.getRoomsForTv(tvId).data;

        return result;
    }

    /**
     * Creates the shared instance lazily with double-checked locking. The constructor reads
     * Preferences, so that singleton must be ready before the first call.
     */
    public static RestClient getInstance() {
        if (instance == null) {
            synchronized (RestClient.class) {
                if (instance == null) {
                    instance = new RestClient();
                }
            }
        }
        return instance;
    }
}
