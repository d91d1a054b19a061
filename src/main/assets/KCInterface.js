/*
 * The page's half of the message channel that KleeWbvwClient.onPageFinished opens. LocalFileCall puts
 * this script before the first JavaScript file that it serves.
 * Each call sends {uid, function, ...} and hands every answer that carries its uid to its callback:
 * the data of the answer, or, for the later result of Install and Synchronise, the whole result.
 */
var KCInterface = (function () {
    var port = null;
    var pending = [];
    var waiting = [];
    var lastUid = 0;

    window.addEventListener("message", function (event) {
        if (event.data !== "channelinit" || !event.ports || event.ports.length === 0) {
            return;
        }
        port = event.ports[0];
        port.onmessage = receive;
        pending.forEach(function (text) { port.postMessage(text); });
        pending = [];
    });

    function receive(event) {
        var i;
        if (event.data === "rejected") {
            // The app answers in order: "rejected" belongs to the oldest call not yet answered.
            for (i = 0; i < waiting.length; i++) {
                if (!waiting[i].answered) {
                    var rejected = waiting.splice(i, 1)[0];
                    if (rejected.onError) {
                        rejected.onError("rejected");
                    }
                    return;
                }
            }
            return;
        }
        var answer = JSON.parse(event.data);
        for (i = 0; i < waiting.length; i++) {
            var call = waiting[i];
            if (String(call.uid) === String(answer.uid)) {
                if (call.answered || !call.laterResult) {
                    waiting.splice(i, 1);
                }
                call.answered = true;
                if (call.callback) {
                    call.callback(answer.hasOwnProperty("data") ? answer.data : answer);
                }
                return;
            }
        }
    }

    function send(message, callback, onError) {
        message.uid = String(++lastUid);
        waiting.push({
            uid: message.uid,
            callback: callback,
            onError: onError,
            answered: false,
            laterResult: message["function"] === "Install" || message["function"] === "Synchronise"
        });
        var text = JSON.stringify(message);
        if (port) {
            port.postMessage(text);
        } else {
            pending.push(text);
        }
    }

    function webService(name, url, headers, body, callback, onError) {
        send({
            "function": name,
            url: new URL(url, "http://127.0.0.2/").href,
            headers: JSON.stringify(headers || {}),
            body: body || ""
        }, callback, onError);
    }

    return {
        GetData: function (url, headers, callback, onError) {
            webService("GetData", url, headers, "", callback, onError);
        },
        PostData: function (url, headers, body, callback, onError) {
            webService("PostData", url, headers, body, callback, onError);
        },
        SetVariable: function (varName, varValue, callback, onError) {
            send({"function": "SetVariable", varName: varName, varValue: varValue}, callback, onError);
        },
        GetVariable: function (varName, callback, onError) {
            send({"function": "GetVariable", varName: varName}, callback, onError);
        },
        GetVersion: function (callback, onError) {
            send({"function": "GetVersion"}, callback, onError);
        },
        Install: function (user, password, callback, onError) {
            send({"function": "Install", user: user, password: password}, callback, onError);
        },
        Synchronise: function (callback, onError) {
            send({"function": "Synchronise"}, callback, onError);
        }
    };
})();
