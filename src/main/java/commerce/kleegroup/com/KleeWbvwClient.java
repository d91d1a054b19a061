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

        // Returning null lets WebView fetch the request over the network itself, which happens for
        // non-local URLs and whenever dispatch throws.
        WebResourceResponse VirtualWResp = null;
        try {
            /* Only requests to the local host or the kchttp scheme are served locally */
            if ((request.getUrl().getScheme().startsWith("http") && (request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")))||request.getUrl().getScheme().startsWith("kchttp")) {
                JSONObject ReqHeads = new JSONObject();
                for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                    ReqHeads.put(entry.getKey(), entry.getValue());
                }
                VirtualWResp = KleeDisconnected.DispatchWSCall(request.getUrl(), ReqHeads.toString(), "", request.getMethod());
                // A null result means no web-service call matched the URL, so the same request is
                // tried as a local file through the view's context.
                if(VirtualWResp==null){
                    /* Pour Manage Local Call*/
                    VirtualWResp = KleeDisconnected.LocalFileCall(request, view.getContext());
                }
            }
        } catch (Exception e) {
        }

        return VirtualWResp;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            /* Pages of the local host are served in the WebView itself */
            if ((request.getUrl().getScheme().startsWith("http") && (request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")))||request.getUrl().getScheme().startsWith("kchttp")) {
                // false keeps local pages loading inside the WebView.
                return false;
            }
            // Other URLs open in an outside app in a new task, with read access granted on the
            // Uri.
            Intent NewIntent = new Intent(Intent.ACTION_VIEW,request.getUrl());
            NewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.getContext().startActivity(NewIntent);
        }catch(Exception specExc){
        }
        // true stops the WebView from loading the URL, even when no app could open it and
        // startActivity threw.
        return true;
    }

    @Override
    /* Wire The Native Interface */
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        // The channel is a pair of ports: port 0 stays in Java and receives requests, and port 1
        // is sent to the page below. A new pair is created on every page finish, so each loaded
        // page gets its own channel.
        WebMessagePort[] KWebMessagesPort = view.createWebMessageChannel();
        KWebMessagesPort[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                super.onMessage(port, message);
                try {
                    String messageData = message.getData();
                    // Unparsable JSON or a missing field throws, and the page gets "rejected".
                    // Example: {"uid":"7","function":"GetVariable","varName":"x"} is answered with
                    // {"uid":"7","data":<value of x>}.
                    JSONObject Rend = new JSONObject(messageData);
                    JSONObject Retour = new JSONObject();
                    /* UID */
                    Retour.put("uid", Rend.get("uid"));
                    /* Fill Return */

                    switch(Rend.getString("function")){
                        case "GetData":
                        case "PostData":
                            // GetData and PostData share one dispatcher; headers pass through as
                            // the raw string from the message, and only PostData sends POST.
                            WebResourceResponse VirtualWResp = KleeDisconnected.DispatchWSCall(Uri.parse(Rend.getString("url")), Rend.getString("headers"), Rend.getString("body"),Rend.getString("function").equals("PostData")?"POST":"GET");
                            if(VirtualWResp!=null && VirtualWResp.getData()!=null) {
                                InputStream body = VirtualWResp.getData();
                                // The buffer is sized from available() and filled by one read, and
                                // the bytes become a string in the default charset. With no
                                // response data, the reply carries only the uid.
                                byte[] bodyData = new byte[body.available()];
                                body.read(bodyData);
                                Retour.put("data", new String(bodyData));
                            }
                            break;
                        case "Synchronise":
                            String uIdVal = Rend.getString("uid");
                            // The native library calls back on this object by the method name
                            // "syncCallback". The immediate reply with data true only acknowledges
                            // the start; the result arrives later as a second message with the
                            // same uid.
                            jniInterface.K_Replicate(new SyncCallBackClass(uIdVal,port),"syncCallback");
                            Retour.put("data",true);
                            break;
                        case "Install":
                            String login = Rend.getString("user");
                            String password = Rend.getString("password");
                            String uid = Rend.getString("uid");
                            // Same two-step reply as Synchronise, with the login and password
                            // passed to the native install.
                            jniInterface.K_InstallDB(login,password,new SyncCallBackClass(uid,port),"syncCallback");
                            Retour.put("data",true);
                            break;
                        case "SetVariable":
                            jniInterface.K_SetConfigVariable(Rend.getString("varName"),Rend.getString("varValue"));
                            Retour.put("data",true);
                            break;
                        case "GetVariable":
                            Retour.put("data",jniInterface.K_GetConfigVariable(Rend.getString("varName")));
                            break;
                        case "GetVersion":
                            Retour.put("data",jniInterface.K_GetVersion());
                            break;
                        default:
                            // Unknown function names throw, so the page receives "rejected".
                            throw new Exception();
                    }
                    String rValue = Retour.toString();
                    port.postMessage(new WebMessage(rValue));
                } catch (Exception e) {
                    port.postMessage(new WebMessage("rejected"));
                }
            }
        });
        // Hands port 1 to the page inside a message whose data is "channelinit"; the page must
        // keep that port to send requests and read replies.
        view.postWebMessage(new WebMessage("channelinit",new WebMessagePort[]{KWebMessagesPort[1]}), Uri.EMPTY);

    }

    /* Internal Class For Providing Back The Call */
    private static class SyncCallBackClass{
        /**
         * Port of the page channel that the delayed native result is posted to.
         */
        private final WebMessagePort port;

        /**
         * uid of the page message that started the call, copied into the reply so the page can
         * match it.
         */
        private final String uid;

        public SyncCallBackClass(String uid, WebMessagePort port){
            this.uid=uid;
            this.port=port;
        }

        /* Invoked by name from the native library */
        @SuppressWarnings("unused")
        public void syncCallback(String jniStringResult){
            try {
                Thread.sleep(100);
                JSONObject retour = new JSONObject();
                retour.put("uid", uid);
                DocumentBuilderFactory jsonHldrFactory = DocumentBuilderFactory.newInstance();
                jsonHldrFactory.setExpandEntityReferences(false);
                DocumentBuilder    jsonHldrBuilder = jsonHldrFactory.newDocumentBuilder();
                Document jsonHldr = jsonHldrBuilder.parse(new InputSource(new StringReader(jniStringResult)));
                Node jsonRoot = jsonHldr.getFirstChild();
                NodeList jsonData = jsonRoot.getChildNodes();
                for(int i = 0;i<jsonData.getLength();i++){
                    retour.put(jsonData.item(i).getNodeName(), jsonData.item(i).getTextContent());
                }
                port.postMessage(new WebMessage(retour.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
