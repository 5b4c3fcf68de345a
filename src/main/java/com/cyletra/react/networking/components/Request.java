/*
 * Holds one HTTPS call to a network switch and carries its outcome back to the caller. A
 * constructor builds the target URL from the switch's ip and a key, and keeps the session and the
 * React Native Promise that will be settled. The cookie used for the call, the status code and the
 * response text start as an empty string, 0 and an empty string, and are filled in later through
 * setters.
 */
package com.cyletra.react.networking.components;

import android.util.Log;

import com.facebook.react.bridge.Promise;

import java.net.URL;

public class Request {
    private static final String TAG = "QuariRel";
    /**
     * Stays empty unless the constructor that takes requestBody is used.
     */
    private String body = "";
    private SwitchInfo switchInfo;
    private SwitchSession switchSession;
    private Promise promise;
    private URL url;
    private String cookieAtAsyncCall = "";
    private int code;
    private String response = "";

    /**
     * isOperational must not be null, since it is unboxed; true puts the key under the rest/v1
     * path.
     */
    public Request(SwitchInfo newSwitchInfo, SwitchSession newSwitchSession, String key, Boolean isOperational, Promise newPromise) {
        try {
            if (isOperational) {
                this.url = new URL("https://" + newSwitchInfo.ip()+ "/rest/v1/" + key);
            } else {
                this.url = new URL("https://" + newSwitchInfo.ip()+ "/" + key);
            }
        } catch (Exception ex) {
            // If the URL cannot be built, only the error is logged, url stays null, and the other
            // fields are still assigned.
            Log.e(TAG, ex.getMessage());
        }
        switchInfo = newSwitchInfo;
        switchSession = newSwitchSession;
        promise = newPromise;
    }

    public Request(SwitchInfo newSwitchInfo, SwitchSession newSwitchSession, String key, String requestBody, Boolean isOperational, Promise newPromise) {
        try {
            if (isOperational) {
                this.url = new URL("https://" + newSwitchInfo.ip()+ "/rest/v1/" + key);
            } else {
                this.url = new URL("https://" + newSwitchInfo.ip()+ "/" + key);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        body = requestBody;
        switchInfo = newSwitchInfo;
        switchSession = newSwitchSession;
        promise = newPromise;
    }

    /**
     * Always uses the rest/v1 path, and leaves no session and an empty body.
     */
    public Request(SwitchInfo newSwitchInfo, String key, Promise newPromise) {
        try {
            this.url = new URL("https://" + newSwitchInfo.ip()+ "/rest/v1/" + key);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        switchInfo = newSwitchInfo;
        switchSession = null;
        promise = newPromise;
    }

    public URL getURL() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public SwitchInfo getSwitchInfo() {
        return switchInfo;
    }

    public SwitchSession getSwitchSession() {
        return switchSession;
    }

    public Promise getPromise() {
        return promise;
    }

    public String getCookieAtAsyncCall() {
        return cookieAtAsyncCall;
    }

    public void setCookieAtAsyncCall(String cookieAtAsyncCall) {
        this.cookieAtAsyncCall = cookieAtAsyncCall;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
