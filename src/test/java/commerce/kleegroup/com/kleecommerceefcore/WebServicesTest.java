/*
 * Exercises the app's local web services in two ways. AppHost.serve sends intercepted HTTP
 * requests with header maps. JSON messages go over the page's message port, where "function" picks
 * the operation and "uid" comes back in every answer. Both ways reach the same library state, so a
 * login made through one is seen by the other. The cloud test adds a local HTTP server and points
 * the library at it, which makes calls be forwarded instead of handled locally.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import static commerce.kleegroup.com.AppHost.awaitMessage;
import static commerce.kleegroup.com.AppHost.body;
import static commerce.kleegroup.com.AppHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import commerce.kleegroup.com.AppHost;
import commerce.kleegroup.com.iklib.jniInterface;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/**
 * Web services, local or forwarded, and the message channel. The native library keeps its state for the
 * life of the JVM, so these run in name order: activation before the install that the Install message
 * makes, then the calls that need that user.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServicesTest {
    /**
     * answers counts the answers received on the current port. It is reset in startTheApp because
     * each test opens a new channel.
     */
    private WebView view;
    private RoboWebMessagePort page;
    private int answers;

    @Before
    public void startTheApp() {
        view = AppHost.webView(AppHost.start());
        page = AppHost.openChannel(view);
        answers = 0;
    }

    /** Posts a message from the page and returns the next answer on its port. */
    private String send(String message) throws InterruptedException {
        page.postMessage(new WebMessage(message));
        // The pre-increment makes the first awaited answer number 1. Install and Synchronise send
        // a second answer later, which the tests collect with another ++answers.
        return awaitMessage(page, ++answers);
    }

    private JSONObject call(String function, String url, String headers, String body) throws Exception {
        // The uid comes from the running count, so successive calls differ. headers travels as a
        // JSON string, not as a nested object.
        JSONObject message = new JSONObject().put("uid", "w" + answers).put("function", function)
                .put("url", url).put("headers", headers).put("body", body);
        return new JSONObject(send(message.toString()));
    }

    @Test
    public void a1_activationIsAskedBeforeAnyInstall() throws Exception {
        // Before any install, auth answers 412 in Activation mode. The answer is JSON when Accept
        // asks for JSON and plain text otherwise.
        WebResourceResponse json = serve(view, "GET", "http://127.0.0.2/v1/auth",
                Map.of("password", "secret", "Accept", "application/json"));
        assertEquals(412, json.getStatusCode());
        assertEquals("{\"mode\":\"Activation\"}", body(json));
        WebResourceResponse text = serve(view, "GET", "http://127.0.0.2/v1/auth",
                Map.of("password", "secret", "Accept", "text/html"));
        assertEquals("Activation", body(text));
    }

    @Test
    public void a2_installAnswersAtOnceThenPassesTheResult() throws Exception {
        // Install answers twice: at once with data true, then, under the same uid, with status "0"
        // and the installed user.
        JSONObject now = new JSONObject(send("{\"uid\":\"i1\",\"function\":\"Install\",\"user\":\"anna\",\"password\":\"secret\"}"));
        assertEquals("i1", now.getString("uid"));
        assertTrue(now.getBoolean("data"));

        JSONObject later = new JSONObject(awaitMessage(page, ++answers));
        assertEquals("i1", later.getString("uid"));
        assertEquals("0", later.getString("status"));
        assertEquals("anna", later.getString("user"));
    }

    @Test
    public void b_loginTakesThePasswordFromTheFormBodyOrTheHeaders() throws Exception {
        // token reads the password from a header: a wrong one gives 401 and the installed one
        // gives 200.
        assertEquals(401, serve(view, "GET", "http://127.0.0.2/v1/token", Map.of("password", "wrong")).getStatusCode());
        assertEquals(200, serve(view, "GET", "http://127.0.0.2/v1/token", Map.of("password", "secret")).getStatusCode());

        // Through a message the password can come form-encoded in the body. s%65cret passes only
        // if the body is URL-decoded. data is itself a JSON string holding token_type.
        JSONObject token = call("PostData", "http://127.0.0.2/v1/auth", "{}", "user=anna&password=s%65cret");
        assertEquals("bearer", new JSONObject(token.getString("data")).getString("token_type"));
    }

    @Test
    public void c_servicesRunThroughTheLibrary() throws Exception {
        // Logs in first, since the customer services refuse calls without a token, as the last
        // step shows.
        serve(view, "GET", "http://127.0.0.2/v1/token", Map.of("password", "secret"));
        assertEquals("{\"name\":\"Ada\"}", call("PostData", "http://127.0.0.2/v1/customer/42", "{}", "{\"name\":\"Ada\"}").getString("data"));

        // The query string does not affect the lookup. The JSON type appears both as the MIME type
        // and as a Content-Type header.
        WebResourceResponse record = serve(view, "GET", "http://127.0.0.2/v1/customer/42?fields=all", Map.of());
        assertEquals(200, record.getStatusCode());
        assertEquals("application/json", record.getMimeType());
        assertEquals("application/json", record.getResponseHeaders().get("Content-Type"));
        assertEquals("{\"name\":\"Ada\"}", body(record));
        // GetData on the collection returns an array of every record, here the single one stored.
        assertEquals("[{\"name\":\"Ada\"}]", call("GetData", "http://127.0.0.2/v1/customer", "{}", "").getString("data"));
        assertEquals(404, serve(view, "GET", "http://127.0.0.2/v1/customer/43", Map.of()).getStatusCode());

        // A record posted under /v1.1/customer/9 is read back at /v1/customer2/9.
        call("PostData", "http://127.0.0.2/v1.1/customer/9", "{}", "{\"name\":\"Bob\"}");
        assertEquals("{\"name\":\"Bob\"}", body(serve(view, "GET", "http://127.0.0.2/v1/customer2/9", Map.of())));
        // login reports the user set by the Install message.
        assertEquals("anna", new JSONObject(body(serve(view, "POST", "http://127.0.0.2/v1/login", Map.of()))).getString("login"));

        // After logout, the record read above gives 401 again.
        assertEquals(200, serve(view, "GET", "http://127.0.0.2/v1/logout", Map.of()).getStatusCode());
        assertEquals(401, serve(view, "GET", "http://127.0.0.2/v1/customer/42", Map.of()).getStatusCode());
    }

    @Test
    public void d_synchroniseAnswersAtOnceThenPassesTheResult() throws Exception {
        // Same two-step pattern as Install: data true at once, then status "0" and a records
        // field.
        JSONObject now = new JSONObject(send("{\"uid\":\"s1\",\"function\":\"Synchronise\"}"));
        assertTrue(now.getBoolean("data"));

        JSONObject later = new JSONObject(awaitMessage(page, ++answers));
        assertEquals("s1", later.getString("uid"));
        assertEquals("0", later.getString("status"));
        assertTrue(later.has("records"));
    }

    @Test
    public void e_messagesSetAndGetVariablesAndRejectOthers() throws Exception {
        // A numeric uid comes back as a number, as getInt shows. GetVersion matches a direct
        // library call. An unknown function gets the plain text "rejected" instead of JSON.
        assertTrue(new JSONObject(send("{\"uid\":1,\"function\":\"SetVariable\",\"varName\":\"shop\",\"varValue\":\"Lyon\"}")).getBoolean("data"));
        JSONObject variable = new JSONObject(send("{\"uid\":2,\"function\":\"GetVariable\",\"varName\":\"shop\"}"));
        assertEquals(2, variable.getInt("uid"));
        assertEquals("Lyon", variable.getString("data"));
        assertEquals(jniInterface.K_GetVersion(), new JSONObject(send("{\"uid\":3,\"function\":\"GetVersion\"}")).getString("data"));
        assertEquals("rejected", send("{\"uid\":4,\"function\":\"Print\"}"));
    }

    @Test
    public void f_callsGoToTheCloudAddressWhenItIsSet() throws Exception {
        // Port 0 lets the system pick a free port. The server echoes method, URI, Shop header and
        // body, answers 404 for paths ending in /missing and 201 otherwise, and adds a Cloud
        // header.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Shop") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Cloud", "yes");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        cloud.start();
        try {
            // Setting cloud-address to host:port sends later calls to that server.
            send("{\"uid\":1,\"function\":\"SetVariable\",\"varName\":\"cloud-address\",\"varValue\":\"127.0.0.1:" + cloud.getAddress().getPort() + "\"}");

            // A message call forwards its method, path, headers from the headers JSON and its
            // body. Here that gives "POST /v1/order/5 Lyon qty=2".
            assertEquals("POST /v1/order/5 Lyon qty=2", call("PostData", "http://127.0.0.2/v1/order/5", "{\"Shop\":\"Lyon\"}", "qty=2").getString("data"));
            // An intercepted PUT keeps its query string, and the cloud's status and headers come
            // back. With no body the echo ends in a space.
            WebResourceResponse put = serve(view, "PUT", "http://127.0.0.2/v1/order/5?at=now", Map.of("Shop", "Nice"));
            assertEquals(201, put.getStatusCode());
            assertEquals("yes", put.getResponseHeaders().get("Cloud"));
            assertEquals("PUT /v1/order/5?at=now Nice ", body(put));
            // A cloud 404 is passed through along with its body.
            WebResourceResponse missing = serve(view, "GET", "http://127.0.0.2/v1/order/missing", Map.of());
            assertEquals(404, missing.getStatusCode());
            assertFalse(body(missing).isEmpty());
        } finally {
            // The library state outlives this test, so the address is cleared in finally. This
            // happens even on failure, and later tests then run locally.
            jniInterface.K_SetConfigVariable("cloud-address", "");
            cloud.stop(0);
        }
    }
}
