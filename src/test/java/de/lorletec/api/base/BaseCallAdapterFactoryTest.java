/*
 * Starts a fresh loopback HTTP server before each test and points a new RestClient at its port,
 * then checks what reaches the caller in three cases. A 200 answer gives the decoded body. An HTTP
 * error gives an ApiException with the server's own code and message, or with the status and
 * reason where the body lacks them. A failed lookup or a refused connection gives the client's own
 * codes. The helper fails turns "this call must throw ApiException" into a value the test can
 * inspect.
 */
package de.lorletec.api.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import de.belvirel.api.RestClient;
import de.belvirel.helper.Preferences;
import de.dravaro.api.RoomsApi;
import de.dravaro.model.Room;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The BaseCall adapter as RestClient installs it (its Retrofit, OkHttp client and Gson), called the
 * way RestClient.getRoomsForTv and the room jobs (Rooms: getRetrofit().create(RoomsApi.class)) call
 * it, against a loopback server that answers each room path with one kind of response.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseCallAdapterFactoryTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int status = 200;
            String body = null;
            // The list answers only when the query ends with the tv1 filter after some other
            // parameter (the leading &); anything else on this path falls through to 503.
            if (path.equals("/api/room") && ex.getRequestURI().getQuery().endsWith("&tv_devices=tv1")) {
                body = "[{\"id\":\"r1\",\"pusher_channels\":[\"private-room-1\"]}]";
            } else if (path.startsWith("/api/room/r1/start/")) {
                status = 404;
                body = "{\"code\":1404,\"message\":\"room not found\"}";
            } else if (path.startsWith("/api/room/r1/pause/")) {
                // A message but no code, so the code the caller sees must come from the status.
                status = 409;
                body = "{\"message\":\"already paused\"}";
            } else {
                status = 503;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // any length, so an empty answer has to use -1.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static RestClient client(String url) {
        // commit() writes synchronously, so the URL is stored before the RestClient below is
        // constructed.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).getSharedPreferences().edit()
                .putString("server_url", url).commit();
        return new RestClient();
    }

    private RestClient client() {
        return client("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Returns the ApiException the call throws; if the call returns normally, fail() throws
     * AssertionError, so the null after it is never returned; other exceptions pass through and
     * fail the test.
     */
    private static ApiException fails(Runnable call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e;
        }
        fail("no ApiException");
        return null;
    }

    @Test
    public void successGivesTheBody() {
        List<Room> rooms = client().getRoomsForTv("tv1");
        assertEquals(1, rooms.size());
        assertEquals("r1", rooms.get(0).id);
        assertEquals("private-room-1", rooms.get(0).pusher_channels.get(0));
    }

    @Test
    public void httpErrorsGiveTheServersErrorOrTheStatus() {
        RoomsApi api = client().getRetrofit().create(RoomsApi.class);

        // The start path answers 404 but its body carries 1404, and the body's code is the one
        // that wins.
        ApiException withBody = fails(() -> api.startPlaylist("r1", "p1"));
        assertEquals(1404, withBody.error.code);
        assertEquals("room not found", withBody.error.message);
        assertFalse(withBody.isNetworkNotAvailable());

        // an error body without its own code gets the HTTP status
        ApiException withoutCode = fails(() -> api.pausePlaylist("r1", "p1"));
        assertEquals(409, withoutCode.error.code);
        assertEquals("already paused", withoutCode.error.message);

        // Stop hits the 503 catch-all with an empty body, so code and message both come from the
        // status line.
        ApiException withoutBody = fails(() -> api.stopPlaylist("r1", "p1"));
        assertEquals(503, withoutBody.error.code);
        assertEquals("Service Unavailable", withoutBody.error.message);
        assertFalse(withoutBody.isNetworkNotAvailable());
    }

    @Test
    public void networkFailuresGiveTheClientsOwnCodes() {
        // The .invalid top-level domain is reserved and never resolves; the lookup failure
        // surfaces as code 1 and counts as no network.
        ApiException unknownHost = fails(() -> client("http://no-such-host.invalid/").getRoomsForTv("tv1"));
        assertEquals(1, unknownHost.error.code);
        assertTrue(unknownHost.isNetworkNotAvailable());

        RestClient refused = client();
        // With the server stopped the port is closed and the connection is refused: code 0, and
        // unlike a failed lookup not flagged as no network.
        server.stop(0);
        ApiException noServer = fails(() -> refused.getRoomsForTv("tv1"));
        assertEquals(0, noServer.error.code);
        assertFalse(noServer.isNetworkNotAvailable());
    }
}
