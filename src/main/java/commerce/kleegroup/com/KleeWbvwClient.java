/*
 * Routes a WebView's traffic and script calls to a native layer so the page can work without a
 * server. shouldInterceptRequest answers loopback or kchttp requests through KleeDisconnected,
 * first as a web-service call and then as a local file. shouldOverrideUrlLoading keeps those URLs
 * inside the WebView and hands other links to outside apps. After each page load, onPageFinished
 * opens a message channel that takes JSON commands from the page and answers each one with a JSON
 * reply tagged with the request's uid. Long native jobs answer later through SyncCallBackClass on
 * the same port.
 */
package commerce.kleegroup.com;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import commerce.kleegroup.com.iklib.jniInterface;
import commerce.kleegroup.com.kleecommerceefcore.KleeDisconnected;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KleeWbvwClient extends WebViewClient {

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        WebResourceResponse VirtualWResp = null;
        try {
            /* Only requests to the local host or the kchttp scheme are served locally */
            if ((request.getUrl().getScheme().startsWith("http") && (request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")))||request.getUrl().getScheme().startsWith("kchttp")) {
                // Headers are passed to DispatchWSCall as one JSON string, and the body as an
                // empty string, because WebResourceRequest gives no access to the request body.
                JSONObject ReqHeads = new JSONObject();
                for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                    ReqHeads.put(entry.getKey(), entry.getValue());
                }
                VirtualWResp = KleeDisconnected.DispatchWSCall(request.getUrl(), ReqHeads.toString(), "", request.getMethod());
                // A null result from the web-service dispatch means no service matched, so the URL
                // is tried as a local file.
                if(VirtualWResp==null){
                    /* Pour Manage Local Call*/
                    VirtualWResp = KleeDisconnected.LocalFileCall(request, view.getContext());
                }
            }
        } catch (Exception e) {
        }

        // Null, whether from an unmatched URL or a thrown exception, tells the WebView to load the
        // request normally.
        return VirtualWResp;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            /* Pages of the local host are served in the WebView itself */
            if ((request.getUrl().getScheme().startsWith("http") && (request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")))||request.getUrl().getScheme().startsWith("kchttp")) {
                // Returning false lets the WebView load the page itself, so that
                // shouldInterceptRequest can serve it.
                return false;
            }
            Intent NewIntent = new Intent(Intent.ACTION_VIEW,request.getUrl());
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the view's context is not an
            // Activity.
            NewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.getContext().startActivity(NewIntent);
        }catch(Exception specExc){
        }
        // True is returned even if no app could open the link, so the WebView never leaves the
        // local page.
        return true;
    }

    @Override
    /* Wire The Native Interface */
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        // Port 0 stays on the native side to listen, and port 1 is sent to the page below.
        WebMessagePort[] KWebMessagesPort = view.createWebMessageChannel();
        KWebMessagesPort[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                super.onMessage(port, message);
                try {
                    // Each message must be a JSON object with at least uid and function, and the
                    // uid is echoed back so the page can match replies to requests.
                    JSONObject Received = new JSONObject(message.getData());
                    JSONObject Retour = new JSONObject();
                    /* UID */
                    Retour.put("uid", Received.get("uid"));
                    /* Fill Return */

                    switch(Received.getString("function")){
                        case "GetData":
                        case "PostData":
                            // Both cases share one path, and only the method differs: PostData
                            // sends POST with the given body, while GetData sends GET.
                            WebResourceResponse VirtualWResp = KleeDisconnected.DispatchWSCall(Uri.parse(Received.getString("url")), Received.getString("headers"), Received.getString("body"),Received.getString("function").equals("PostData")?"POST":"GET");
                            if(VirtualWResp!=null && VirtualWResp.getData()!=null) {
                                InputStream body = VirtualWResp.getData();
                                byte[] bodyData = new byte[body.available()];
                                body.read(bodyData);
                                // The response bytes are read into a buffer sized by available()
                                // and turned into a string with the platform's default charset.
                                Retour.put("data", new String(bodyData));
                            }
                            break;
                        case "Synchronise":
                            jniInterface.K_Replicate(new SyncCallBackClass(Received.getString("uid"),port),"syncCallback");
                            // This true only confirms that the job started, and the real result
                            // comes later from syncCallback with the same uid.
                            Retour.put("data",true);
                            break;
                        case "Install":
                            String login = Received.getString("user");
                            String password = Received.getString("password");
                            String uid = Received.getString("uid");
                            jniInterface.K_InstallDB(login,password,new SyncCallBackClass(uid,port),"syncCallback");
                            Retour.put("data",true);
                            break;
                        case "SetVariable":
                            jniInterface.K_SetConfigVariable(Received.getString("varName"),Received.getString("varValue"));
                            Retour.put("data",true);
                            break;
                        case "GetVariable":
                            Retour.put("data",jniInterface.K_GetConfigVariable(Received.getString("varName")));
                            break;
                        case "GetVersion":
                            Retour.put("data",jniInterface.K_GetVersion());
                            break;
                        default:
                            // An unknown function name jumps to the catch block, so the page gets
                            // "rejected".
                            throw new Exception();
                    }
                    port.postMessage(new WebMessage(Retour.toString()));
                } catch (Exception e) {
                    // Every failure sends the bare string "rejected", not JSON, so it carries no
                    // uid.
                    port.postMessage(new WebMessage("rejected"));
                }
            }
        });
        // The channel is set up again on every finished page, because each new page needs its own
        // port, which it receives with the "channelinit" message.
        view.postWebMessage(new WebMessage("channelinit",new WebMessagePort[]{KWebMessagesPort[1]}), Uri.EMPTY);

    }

    /* Internal Class For Providing Back The Call */
    private static class SyncCallBackClass{
        private final WebMessagePort port;

        private final String uid;

        /**
         * Holds the uid and port of one Synchronise or Install request, so the native result can
         * be sent to the page that asked.
         */
        public SyncCallBackClass(String uid, WebMessagePort port){
            this.uid=uid;
            this.port=port;
        }

        /* Invoked by name from the native library */
        @SuppressWarnings("unused")
        public void syncCallback(String jniStringResult){
            try {
                // Waits 100 ms before building the reply.
                Thread.sleep(100);
                JSONObject retour = new JSONObject();
                retour.put("uid", uid);
                DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while the native XML result is parsed.
                xmlFactory.setExpandEntityReferences(false);
                DocumentBuilder    xmlBuilder = xmlFactory.newDocumentBuilder();
                Document xmlResult = xmlBuilder.parse(new InputSource(new StringReader(jniStringResult)));
                // Each child of the root becomes a JSON key holding its text, so
                // <r><status>ok</status></r> with uid 7 yields {"uid":"7","status":"ok"}, and
                // whitespace text nodes would add a "#text" key.
                Node xmlRoot = xmlResult.getFirstChild();
                NodeList xmlChildren = xmlRoot.getChildNodes();
                for(int i = 0;i<xmlChildren.getLength();i++){
                    retour.put(xmlChildren.item(i).getNodeName(), xmlChildren.item(i).getTextContent());
                }
                port.postMessage(new WebMessage(retour.toString()));
            } catch (Exception e) {
                // On a failure the error is only printed, and the page never gets a reply for this
                // uid.
                e.printStackTrace();
            }
        }
    };
}
