/*
 * Answers WebView resource requests in two ways. LocalFileCall serves page files, either from the
 * app assets or from a directory named by webPath. DispatchWSCall routes versioned web-service
 * paths either to a configured remote host or to the native library through jniInterface. Each
 * method builds a WebResourceResponse: LocalFileCall turns any failure into a 404, while the
 * dispatch methods return null when something throws. Two pieces of static state are shared by all
 * callers: webPath, which selects the file source, and a flag that makes the bundled
 * KCInterface.js be prepended only to the first JavaScript file served.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import commerce.kleegroup.com.iklib.jniInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KleeDisconnected {
    /**
     * When null, files come from the APK assets; otherwise this is the root directory, and
     * LocalFileCall refuses any file that resolves outside it.
     */
    public static String webPath = null;
    /**
     * Only ever set to true, so once a JS file has received the interface script, no later JS file
     * gets it while the class stays loaded.
     */
    private static boolean hasInjectedKCInterface=false;

    /**
     * Maps the request URL path to a file, reads it whole into memory, and picks the MIME type
     * from its extension. For example, "/js/app.js" becomes "js/app.js", and an empty path serves
     * MainActivity.entryPointFilename.
     */
    public static WebResourceResponse LocalFileCall(WebResourceRequest request, Context appContext) {
        WebResourceResponse result = null;
        try {
            String path = request.getUrl().getPath();
            // Drops the leading slash so the path is relative to the assets root or to webPath.
            path = path.substring(1);
            if (path.isEmpty())
                path = MainActivity.entryPointFilename;
            byte[] data;
            String MIMEType = "text/html";
            Map<String, String> responseHeaders = new HashMap<>();
            InputStream stream;
            if (path.startsWith("."))
                path = path.substring(1);
            if (webPath == null) {
                stream = appContext.getAssets().open(path);
            } else {
                // The base is made canonical and given a trailing separator so that the prefix
                // test below also rejects sibling folders. For example, base "/data/web/" does not
                // prefix "/data/web2/x", and any ".." that climbs out of the base fails too.
                String basePath = new File(webPath + "/").getCanonicalPath();
                if (!basePath.endsWith(File.separator))
                    basePath += File.separator;
                File file = new File(webPath +"/"+ path).getCanonicalFile();
                // Throwing here goes to the catch below, so an escaping path gets the same 404 as
                // a missing file.
                if (!file.getPath().startsWith(basePath))
                    throw new FileNotFoundException(path);
                stream = new FileInputStream(file);
            }
            // The buffer and Content-Length are sized from available(). The loop keeps reading
            // into the unfilled tail until the buffer is full or a read returns no bytes.
            int streamSize = stream.available();
            data = new byte[streamSize];
            responseHeaders.put("Content-Length", Integer.toString(streamSize));
            int remainingToRead = streamSize;
            int read;
            do {
                read = stream.read(data, streamSize - remainingToRead, remainingToRead);
                remainingToRead -= read;
            } while (read > 0 && remainingToRead > 0);
            stream.close();
            // The type is chosen by extension: .js, .css, .png and .svg get their own types, and
            // anything else keeps the text/html default.
            if (path.endsWith(".js")) {
                MIMEType = "text/javascript";
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                // The interface script is prepended once, to the first served JS file
                if (!hasInjectedKCInterface) {
                    stream = appContext.getAssets().open("KCInterface.js");
                    streamSize = stream.available();
                    byte[] KCData = new byte[streamSize];
                    remainingToRead = streamSize;
                    do {
                        read = stream.read(KCData, streamSize - remainingToRead, remainingToRead);
                        remainingToRead -= read;
                    } while (read > 0 && remainingToRead > 0);
                    stream.close();
                    tempStream.write(KCData);
                    tempStream.write("\n\n".getBytes());
                    hasInjectedKCInterface=true;
                }
                // The file's own bytes always follow the interface script and its two-newline
                // separator, so the script runs first.
                tempStream.write(data);
                data = tempStream.toByteArray();
            } else {
                if (path.endsWith(".css"))
                    MIMEType = "text/css";
                else {
                    if (path.endsWith(".png"))
                        MIMEType = "image/png";
                    else {
                        if (path.endsWith(".svg"))
                            MIMEType = "image/svg+xml";
                    }
                }
            }
            // The encoding is passed as an empty string, and the status is always 200 once the
            // file has been read.
            result = new WebResourceResponse(MIMEType, "", HttpURLConnection.HTTP_OK, "OK", responseHeaders, new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any exception, whether a missing asset, an unreadable file or a path outside the
            // base, yields a 404 with no headers and a null body.
            result = new WebResourceResponse("", "", HttpURLConnection.HTTP_NOT_FOUND, "Not Found", null, null);
        }
        return result;
    }

    /**
     * Only paths starting "/v1/", "/v2/" or "/v1.1/" are handled; anything else returns null. An
     * empty "cloud-address" config value sends the call to the native services, and a non-empty
     * one forwards it to that host. Exceptions are swallowed, leaving null.
     */
    public static WebResourceResponse DispatchWSCall(Uri url, String headers, String data, String method) {
        WebResourceResponse result = null;
        try {
            String path = url.getPath();
            // "/v1.1/" needs its own test because it does not start with "/v1/".
            if (path.startsWith("/v1/") || path.startsWith("/v2/") || path.startsWith("/v1.1/")) {
                String cloudAddress = jniInterface.K_GetConfigVariable("cloud-address");
                if (cloudAddress.isEmpty()) {
                    result = DispatchLocalWSCall(url, headers, data, method);
                } else {
                    result = DispatchDistantWSCall(url, headers, data, method, cloudAddress);
                }

            }
        } catch (Exception e) {
            // Graceful fail : continue;
        }
        return result;
    }

    /**
     * Rewrites the request URL to point at cloudAddress, copies the JSON-encoded headers onto an
     * HttpURLConnection, and returns the remote status, headers and fully buffered body. Returns
     * null if anything throws.
     */
    public static WebResourceResponse DispatchDistantWSCall(Uri url, String headers, String data, String method, String cloudAddress) {
        WebResourceResponse result = null;
        try {
            JSONObject headerJSON = null;
            // headers must be a JSON object string whose values are read as strings; an empty
            // string means no headers are added.
            if (!headers.isEmpty()) {
                headerJSON = new JSONObject(headers);
            }
            HttpURLConnection urlConnect = null;
            if (cloudAddress.endsWith(":443")) { // Port 443 is treated as HTTPS
                URL finalURL = new URL(url.toString().replaceAll("127.0.0.2", cloudAddress).replaceAll("http://", "https://"));
                urlConnect = (HttpURLConnection) finalURL.openConnection();
            } else {
                URL finalURL = new URL(url.toString().replaceAll("127.0.0.2", cloudAddress));
                urlConnect = (HttpURLConnection) finalURL.openConnection();
            }
            try {
                if (headerJSON != null) {
                    // read the keys and put then in connectionProperties
                    Iterator<String> keys = headerJSON.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        urlConnect.setRequestProperty(key, headerJSON.getString(key));
                    }
                }
                // The method is set for every call, but only POST writes a body; GET and any other
                // method send none.
                urlConnect.setRequestMethod(method);
                switch (method) {
                    case "POST":
                        urlConnect.setDoOutput(true);
                        // A chunk length of 0 asks HttpURLConnection for its default chunk size,
                        // so the body is streamed without a Content-Length.
                        urlConnect.setChunkedStreamingMode(0);
                        OutputStream out = new BufferedOutputStream(urlConnect.getOutputStream());
                        // The output stream is opened and closed even when data is empty, so a
                        // POST always sends a body, possibly an empty one.
                        if (!data.isEmpty()) {
                            out.write(data.getBytes());
                        }
                        out.close();
                        break;
                    case "GET":
                        break;
                }
                Map<String, String> responseHeaders = new HashMap<>();
                // Only the first value of each response header is kept; headers with no values are
                // dropped.
                for (Map.Entry<String, List<String>> entry : urlConnect.getHeaderFields().entrySet()) {
                    if (entry.getValue().size() > 0) {
                        responseHeaders.put(entry.getKey(), entry.getValue().get(0));
                    }
                }
                // getInputStream throws for error statuses, whose body comes from the error stream; the
                // body is read here, before the connection is closed.
                int statusCode = urlConnect.getResponseCode();
                InputStream bodyStream = statusCode < 400 ? urlConnect.getInputStream() : urlConnect.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // The error stream can be null when there is no error body, and the null check
                // then leaves the body empty.
                while (bodyStream != null && (read = bodyStream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The MIME type is left empty, so the caller relies on the copied Content-Type
                // header.
                result = new WebResourceResponse("", urlConnect.getContentEncoding(), statusCode,
                        urlConnect.getResponseMessage(), responseHeaders, new ByteArrayInputStream(body.toByteArray()));
            } catch (Exception e) {
                // Graceful fail : continue;
            } finally {
                // Disconnecting in finally is safe for the response because the body has already
                // been copied into memory.
                urlConnect.disconnect();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static WebResourceResponse DispatchLocalWSCall(Uri url, String headers, String data, String method) {
        WebResourceResponse result=null;
        try {
            String path=url.getPath();
            // With a limit of 4, "/v1/customer/12/x" splits into "", "v1", "customer" and "12/x".
            // The service name is the third piece, and everything after it is kept as one
            // parameter.
            String[] separatedPath = path.split("/",4);
            String serviceName = separatedPath[2];
            String serviceParameter = separatedPath.length > 3 ? separatedPath[3] : "";
            JSONObject headerJSON=null;
            if (!headers.isEmpty()) {
                headerJSON = new JSONObject(headers);
            }

            switch (serviceName) {
                case "auth":
                case "token":
                    String password="";
                    if (!data.isEmpty()) {
                        // The body is parsed as form fields separated by "&", and only the first
                        // "password" field is URL-decoded and used.
                        String[] fields = data.split("\\&");
                        fieldLoop:
                        for (String field : fields) {
                            String[] couple = field.split("=", 2);
                            switch (couple[0]) {
                                case "password":
                                    password = URLDecoder.decode(couple[1], "UTF-8");
                                    break fieldLoop;
                                default:
                                    break;
                            }
                        }
                    } else if (headerJSON != null) {
                        password = headerJSON.getString("password");
                    }
                    String MIMEType="";
                    byte[] resultData={};
                    int statusCode=HttpURLConnection.HTTP_OK;
                    // Login codes map to statuses: 0 gives 200, 2 and 5 give 401, 4 and 6 give
                    // 412, and -1, 1 and 3 give 500. Any other code keeps 200 with an empty body.
                    switch (jniInterface.K_LoginUser("", password)) {
                        case 0:
                            // A token body is returned only for a form login with a non-empty
                            // body; a header-based login gets 200 with an empty body.
                            if (!data.isEmpty()) {
                                resultData = ("{\n" +
                                        "\"access_token\": \"noaccesstokeninlocal\",\n" +
                                        "\"token_type\": \"bearer\",\n" +
                                        "\"expires_in\": \"7200\"\n" +
                                        "}").getBytes();
                                MIMEType = "application/json";
                                statusCode=HttpURLConnection.HTTP_OK;
                            }
                            break;
                        case 2:
                        case 5:
                            statusCode=HttpURLConnection.HTTP_UNAUTHORIZED;
                            break;
                        case 6:
                            statusCode=HttpURLConnection.HTTP_PRECON_FAILED;
                            break;
                        case -1:
                        case 1:
                        case 3:
                            statusCode=HttpURLConnection.HTTP_INTERNAL_ERROR;
                            break;
                        case 4:
                            statusCode=HttpURLConnection.HTTP_PRECON_FAILED;
                            // Code 4 is answered in JSON only when the Accept header starts with
                            // "application/json", and in plain text otherwise.
                            if ((headerJSON != null) && (headerJSON.optString("Accept").startsWith("application/json"))) {
                                resultData = "{\"mode\":\"Activation\"}".getBytes();
                                MIMEType = "application/json";
                            } else {
                                resultData = "Activation".getBytes();
                                MIMEType = "text/plain";
                            }
                            break;
                    }
                    result = new WebResourceResponse(MIMEType, "UTF-8", statusCode,
                            statusCode < 400 ? "OK" : "Error", null, new ByteArrayInputStream(resultData));
                    break;
                case "logout":
                    // The 200 response is built before K_Logout runs, and K_Logout's return value
                    // is ignored.
                    result = new WebResourceResponse("xml/hal", "UTF-8", HttpURLConnection.HTTP_OK,
                            "OK", null, null);
                    jniInterface.K_Logout();
                    break;
                default:
                    // "login" is served by the "user-data" service and is always a GET, whatever
                    // method was requested.
                    if (serviceName.compareTo("login")==0) {
                        serviceName = "user-data";
                        method="GET";
                    }
                    if (url.getPath().startsWith("/v1.1")) {
                        switch (serviceName) {
                            case "customer": serviceName="customer2"; break;
                            case "product": serviceName="product2"; break;
                            case "order": serviceName="order2"; break;
                            case "product-catalog": serviceName="product-catalog2"; break;
                            case "planogram": serviceName="planogram2"; break;
                            case "furniture": serviceName="furniture2"; break;
                        }
                    }
                    String KCURL = "kc://MyServices/" + serviceName;
                    if (!serviceParameter.isEmpty())
                        KCURL+="/" + serviceParameter;
                    String query=url.getQuery();
                    if (query!=null)
                        KCURL+="?" + query;
                    long pHandle = jniInterface.K_ExecuteURL(KCURL, method, data, "", "");
                    byte[] outData = jniInterface.K_HttpResponse_GetBody(pHandle);
                    int status = jniInterface.K_HttpResponse_GetStatus(pHandle);
                    String dataType = jniInterface.K_HttpResponse_GetHeader(pHandle, "Content-Type");
                    String responseHeader = jniInterface.K_HttpResponse_GetFullHeadersString(pHandle);
                    Map<String,String> headerMap = new HashMap<>();
                    // Each header line is split at its first colon, so values that contain colons
                    // stay whole. A line with no colon throws, and the catch then returns null.
                    String[] subHeaders=responseHeader.split("\n");
                    for (String subHeader : subHeaders) {
                        String[] KV = subHeader.split(":", 2);
                        headerMap.put(KV[0].trim(), KV[1].trim());
                    }
                    result = new WebResourceResponse(dataType, "UTF-8", status,
                            status < 400 ? "OK" : "Error", headerMap, new ByteArrayInputStream(outData));
                    // The handle is freed only after the body has been copied into the response
                    // stream.
                    jniInterface.K_HttpResponse_Delete(pHandle);
                    break;
            }
        } catch (Exception e) {
            // Graceful fail : continue;
        }
        return result;
    }
}
