/*
 * Runs a BaseImpl subclass against an in-process BackendServer whose /echo route answers with a
 * BaseResponse message of "token:word", built from the query of each request it gets. The test
 * checks three things: a token saved with saveToken goes out as the "token" query parameter,
 * setUseToken(false) drops that parameter, and building another BaseImpl turns token use back on
 * for calls made through the first instance. Robolectric supplies the application Context that
 * BaseImpl needs.
 */
package velvirio.sc_network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import velvirio.sc_network.basebean.BaseResponse;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseImplTest {

    interface EchoApi {
        @GET("echo")
        Call<BaseResponse> echo(@Query("word") String word);
    }

    static class EchoImpl extends BaseImpl<EchoApi> {
        EchoImpl(Context context, String baseUrl) {
            super(context, baseUrl);
        }
    }

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The test never fixes an address and reads it back from baseUrl() when building EchoImpl.
        server = new BackendServer(0).start();
        // echoes the token it was given back as the message
        server.route("GET", "/echo", request -> {
            Map<String, Object> body = new HashMap<>();
            body.put("code", 0);
            // A request without a token has no "token" key, so get gives null and the
            // concatenation yields "null:hi", which is what the assertion after setUseToken(false)
            // expects.
            body.put("message", request.query.get("token") + ":" + request.query.get("word"));
            return BackendServer.Response.json(body);
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedTokenGoesOutAsQueryParameterUntilTurnedOff() throws Exception {
        EchoImpl impl = new EchoImpl(RuntimeEnvironment.getApplication(), server.baseUrl());
        impl.saveToken("tk-1");

        // mService is the Retrofit proxy for EchoApi that BaseImpl builds, and execute() runs the
        // call synchronously on the test thread.
        BaseResponse response = impl.mService.echo("hi").execute().body();
        assertEquals("tk-1:hi", response.getMessage());

        impl.setUseToken(false);
        assertEquals("null:hi", impl.mService.echo("hi").execute().body().getMessage());
        List<BackendServer.Request> received = server.received();
        assertFalse(received.get(received.size() - 1).query.containsKey("token"));

        // a new instance turns token use back on for the shared client
        new EchoImpl(RuntimeEnvironment.getApplication(), server.baseUrl());
        // impl itself was never told to use the token again, so the token coming back shows that
        // the flag is not kept per instance.
        assertEquals("tk-1:hi", impl.mService.echo("hi").execute().body().getMessage());
    }
}
