/*
 * Exposes switch management to React Native as a native module. It covers HTTP calls to a switch's
 * REST interface, an interactive SSH shell, and device checks for location and BLE. Each HTTP
 * @ReactMethod builds a Request from a SwitchInfo, the matching SwitchSession in switchSessions
 * and the caller's Promise, then runs an AsyncTask subclass: doInBackground picks a network with
 * getPreferredNetwork and sends the request, and onPostExecute settles the promise and updates
 * switchSessions. Login stores the session cookie that later calls send back, and a data request
 * ending in 401 or NO_CONNECTION drops that cookie and emits a LOGOUT event. For SSH, connectSSH,
 * two worker threads and two piped streams work together: executeSSH feeds commands in and
 * getConsoleData drains the collected output. getPreferredNetwork also records the chosen network
 * per ip in switchNetworks, which the SSH socket factory reads, so an HTTP request to a switch has
 * to come before connectSSH to it.
 */
package com.cyletra.react.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import com.cyletra.react.networking.components.Request;
import com.cyletra.react.networking.components.SwitchInfo;
import com.cyletra.react.networking.components.SwitchSession;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static android.net.ConnectivityManager.TYPE_BLUETOOTH;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * HTTP methods hand their Promise to an AsyncTask that settles it when the request finishes, while
 * the SSH and device methods settle it before they return.
 */
public class ArubaNetworking extends ReactContextBaseJavaModule
{
    /**
     * Kept for system services, for registering the receiver and for emitting JS events.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Source of the networks that getNetwork enumerates, and of each network's type for the
     * Bluetooth-only check in every HTTP task.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Queried only by isBLESupported.
     */
    private PackageManager packageManager;
    private LocationManager locationManager;
    /**
     * Current SSH session and its shell channel; each connectSSH replaces them and disconnectSSH
     * sets them to null.
     */
    private Session sshSession;
    private Channel sshChannel;
    /**
     * Worker threads for the current shell; connectSSH interrupts any earlier pair before starting
     * a new one.
     */
    private SSHOutputThread outputStreamThread;
    private SSHExecuteThread inputStreamThread;
    /**
     * Command pipe: SSHExecuteThread writes into sshInputSender, and the channel reads those bytes
     * from sshInputReceiver as its input.
     */
    private PipedInputStream sshInputReceiver;
    private PipedOutputStream sshInputSender;
    /**
     * Output pipe: the channel writes shell output into sshOutputSender, and SSHOutputThread reads
     * lines from sshOutputReceiver.
     */
    private PipedInputStream sshOutputReceiver;
    private PipedOutputStream sshOutputSender;

    private final String COOKIE = "Cookie";
    private final String XSRF_TOKEN = "XSRF-TOKEN";
    private final String X_XSRF_TOKEN = "X-XSRF-TOKEN";
    /**
     * Network that getPreferredNetwork last chose for each switch ip. The SSH socket factory looks
     * the host up here, so it only finds networks picked by an earlier HTTP request.
     */
    private Map<String, Network> switchNetworks = new HashMap<>();
    /**
     * Session per SwitchInfo built from ip and username. A successful login fills it; a 200 logout
     * removes it, and so does a data request that ends in 401 or NO_CONNECTION.
     */
    private Map<SwitchInfo, SwitchSession> switchSessions = new HashMap<>();
    /**
     * Accumulated SSH output lines, each ending in a newline. SSHOutputThread appends to it and
     * getConsoleData reads and clears it, both holding this module's lock.
     */
    private String sshData = "";
    /**
     * Static, so all module instances share it. It is used only to log a network choice when that
     * choice differs from the previous one.
     */
    private static NetworkType selectedNetworkType;
    /**
     * Requests to this ip are sent only when the chosen network is Bluetooth, and only for this ip
     * is Bluetooth preferred over the other networks.
     */
    private static final String DEFAULT_IP = "192.168.99.1";
    private static final String GPS_ENABLED = "GPS_ENABLED";
    private static final String GPS_DISABLED = "GPS_DISABLED";
    private static final String LOGOUT = "LOGOUT";
    private static final String LOG = "LOG";
    /**
     * The data tasks' onPostExecute handles this code like a 401: it drops the session and emits
     * LOGOUT.
     */
    private static final int NO_CONNECTION = 0;
    /**
     * Error code string used when rejecting SSH promises.
     */
    private static final int SSH_CONNECTION_FAILED = -1;
    /**
     * Login treats this code as success, the same as 200.
     */
    private static final int HTTP_PASSWORD_CHANGE_CODE = 268;

    /**
     * Records which kind of network getPreferredNetwork chose last, for logging only.
     */
    enum NetworkType
    {
        BLUETOOTH,
        MOBILE,
        VPN,
        WIFI,
        WIRED
    }

    /**
     * Checks reachability with a GET whose only result is the status code. onPostExecute resolves
     * true for 200 and false for anything else, and it resolves rather than rejects in both
     * branches.
     */
    private class ReachSwitch extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];

            sendEvent(LOG, "Attempting Reach Switch...");
            try
            {
                String ip = requestWithNetwork.getSwitchInfo().ip();
                // If any step from here throws, the outer catch logs it and the Request is
                // returned with no code set; onPostExecute then reports the switch as unreachable.
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                // The same guard appears in every HTTP task: a request to DEFAULT_IP goes out only
                // over Bluetooth. On any other network the task returns without sending, so no
                // code is set.
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                // Opening the connection through the chosen Network binds it to that interface
                // instead of the system's default route.
                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    connection.setRequestMethod("GET");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    // getResponseCode sends the request and blocks until the status line arrives;
                    // the body is never read.
                    requestWithNetwork.setCode(connection.getResponseCode());
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "Reach Switch Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "Reach Switch Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponse)
        {
            sendEvent(LOG, "Switch Detection Request Response Code: " + requestWithResponse.getCode());

            Promise promise = requestWithResponse.getPromise();
            if (HTTP_OK == requestWithResponse.getCode())
            {
                promise.resolve(true);
            }
            else
            {
                promise.resolve(false);
            }
        }
    }

    /**
     * Sends the credentials as multipart/form-data. On success it joins every Set-Cookie header
     * into one cookie string on the request's SwitchSession, which onPostExecute then stores in
     * switchSessions.
     */
    private class Login extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];

            sendEvent(LOG, "Attempting Login...");
            try
            {
                SwitchInfo switchInfo = requestWithNetwork.getSwitchInfo();
                String ip = switchInfo.ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    // The boundary separates the form parts. It must match the one declared in the
                    // Content-Type header below, and every framing line ends in CRLF.
                    String boundary = "QuariRel";
                    String newline = "\r\n";

                    connection.setRequestMethod("POST");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Opening the output stream commits the request headers, so all request
                    // properties have to be set before this line.
                    DataOutputStream stream = new DataOutputStream(connection.getOutputStream());

                    // QuariRel Username Request Body Part
                    stream.writeBytes("--" + boundary + newline);
                    stream.writeBytes("Content-Disposition: form-data; name=\"username\"" + newline);
                    stream.writeBytes(newline);
                    // The username and password are written as UTF-8 bytes. The framing lines use
                    // writeBytes, which keeps only the low byte of each char, which is enough for
                    // their ASCII text.
                    stream.write(switchInfo.username().getBytes("UTF-8"));
                    stream.writeBytes(newline);

                    // QuariRel Password Request Body Part
                    stream.writeBytes("--" + boundary + newline);
                    stream.writeBytes("Content-Disposition: form-data; name=\"password\"" + newline);
                    stream.writeBytes(newline);
                    // The password from getAndClearPassword is written straight into the second
                    // form part.
                    stream.write(switchInfo.getAndClearPassword().getBytes("UTF-8"));
                    stream.writeBytes(newline);

                    // Close Request Body Part
                    stream.writeBytes("--" + boundary + "--" + newline);

                    // Reading the response code finishes sending the buffered body and the
                    // request; the flush and close further down run after the response has
                    // arrived.
                    int responseCode = connection.getResponseCode();
                    requestWithNetwork.setCode(responseCode);
                    // Both 200 and HTTP_PASSWORD_CHANGE_CODE count as a successful login. Any
                    // other code stores the error body, which becomes the rejection message.
                    if (HTTP_OK == responseCode || HTTP_PASSWORD_CHANGE_CODE == responseCode)
                    {
                        // Without any Set-Cookie header the session cookie is not set here, and
                        // onPostExecute's cookie check decides the outcome.
                        List<String> headerCookies = connection.getHeaderFields().get("Set-Cookie");
                        StringBuilder cookieBuilder = new StringBuilder();
                        if (null != headerCookies)
                        {
                            for (String cookie : headerCookies)
                            {
                                // Each header keeps only its first parsed cookie, as name=value
                                // followed by ';'. For example, headers 'id=a1; Path=/' and
                                // 'XSRF-TOKEN=t9; Path=/' produce 'id=a1;XSRF-TOKEN=t9;'.
                                cookieBuilder.append(HttpCookie.parse(cookie).get(0));
                                cookieBuilder.append(";");
                            }

                            requestWithNetwork.getSwitchSession().setCookie(cookieBuilder.toString());
                        }
                    }
                    else
                    {
                        requestWithNetwork.setResponse(getResponseError(connection));
                    }

                    stream.flush();
                    stream.close();
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "Login Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "Login Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponse)
        {
            int code = requestWithResponse.getCode();
            sendEvent(LOG, "Login Request Response Code: " + code + "; Response Message: " + requestWithResponse.getResponse());

            Promise promise = requestWithResponse.getPromise();
            // Success needs both an accepted code and a non-empty cookie, so a 200 response that
            // set no cookie still ends in a rejection.
            if ((HTTP_OK == code || HTTP_PASSWORD_CHANGE_CODE == code) && requestWithResponse.getSwitchSession().cookie().length() > 0)
            {
                SwitchInfo switchInfo = requestWithResponse.getSwitchInfo();
                SwitchSession switchSession = requestWithResponse.getSwitchSession();
                String ip = switchInfo.ip();

                // Rebuilt from ip and username only. This is the same two-argument form that get,
                // post, put, delete and logout use to look the session up, so the stored key
                // carries no password.
                switchInfo = new SwitchInfo(ip, switchInfo.username());
                switchSessions.put(switchInfo, switchSession);

                // Resolves with code, ip and cookie as strings. logoutUsingCookie later reads a
                // cookie of this kind from its map, under the ip key.
                WritableMap params = new WritableNativeMap();
                params.putString("code", Integer.toString(code));
                params.putString("ip", ip);
                params.putString("cookie", switchSession.cookie());

                promise.resolve(params);
            }
            else
            {
                // Rejects with the status code as the error code and the stored error body as the
                // message.
                promise.reject(Integer.toString(code), requestWithResponse.getResponse());
            }
        }
    }

    /**
     * Posts to the logout resource with the stored cookie, and also sends the token in
     * X-XSRF-TOKEN when the cookie contains XSRF_TOKEN. Only a 200 removes the session from
     * switchSessions.
     */
    private class Logout extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];
            sendEvent(LOG, "Attempting Logout...");
            try
            {
                // When the session is null, neither a Cookie nor a token header is sent, because
                // both headers depend on the session being present.
                Boolean hasXsrfToken = false;
                if (null != requestWithNetwork.getSwitchSession())
                {
                    hasXsrfToken = requestWithNetwork.getSwitchSession().cookie().contains(XSRF_TOKEN);
                }

                String ip = requestWithNetwork.getSwitchInfo().ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    connection.setRequestMethod("POST");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    if (null != requestWithNetwork.getSwitchSession())
                    {
                        connection.setRequestProperty(COOKIE, requestWithNetwork.getSwitchSession().cookie());
                    }

                    if (hasXsrfToken)
                    {
                        connection.setRequestProperty(X_XSRF_TOKEN, getXSRFToken(requestWithNetwork));
                    }

                    int responseCode = connection.getResponseCode();
                    requestWithNetwork.setCode(responseCode);
                    // Only a non-200 response reads the error body; a 200 body is left unread.
                    if (HTTP_OK != responseCode)
                    {
                        requestWithNetwork.setResponse(getResponseError(connection));
                    }

                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "Logout Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "Logout Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponse)
        {
            int code = requestWithResponse.getCode();
            sendEvent(LOG, "Logout Request Response Code: " + code + "; Response Message: " + requestWithResponse.getResponse());

            Promise promise = requestWithResponse.getPromise();
            if (HTTP_OK == code)
            {
                // The key is the request's SwitchInfo, built from ip and username, which matches
                // the key that Login stored.
                switchSessions.remove(requestWithResponse.getSwitchInfo());
                promise.resolve(true);
            }
            else
            {
                promise.reject(Integer.toString(code), requestWithResponse.getResponse());
            }
        }
    }

    /**
     * Sends the cookie and token like Logout and reads the body on 200. The running-config
     * resource is requested as text/plain and read back with its line breaks kept.
     */
    private class GET extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];
            if (null != requestWithNetwork.getSwitchSession())
            {
                // The cookie in use is captured before the request is sent, so the LOGOUT event
                // can still report it after the session entry has been removed.
                requestWithNetwork.setCookieAtAsyncCall(requestWithNetwork.getSwitchSession().cookie());
            }

            try
            {
                Boolean hasXsrfToken = false;
                if (null != requestWithNetwork.getSwitchSession())
                {
                    hasXsrfToken = requestWithNetwork.getSwitchSession().cookie().contains(XSRF_TOKEN);
                }

                String ip = requestWithNetwork.getSwitchInfo().ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    connection.setRequestMethod("GET");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    if (null != requestWithNetwork.getSwitchSession())
                    {
                        connection.setRequestProperty(COOKIE, requestWithNetwork.getSwitchSession().cookie());
                    }

                    if (hasXsrfToken)
                    {
                        connection.setRequestProperty(X_XSRF_TOKEN, getXSRFToken(requestWithNetwork));
                    }

                    // Set request accept format header to plain text to retrieve running config.
                    if (requestWithNetwork.getURL().toString().contains("configs/running-config"))
                    {
                        connection.setRequestProperty("Accept", "text/plain");
                    }

                    int responseCode = connection.getResponseCode();
                    requestWithNetwork.setCode(responseCode);
                    // For GET only exactly 200 counts as success; any other code, including other
                    // 2xx codes, reads the error stream and is rejected.
                    if (HTTP_OK == responseCode)
                    {
                        // The two-argument getResponse keeps line breaks for running-config and
                        // joins the lines of other bodies with no separator.
                        requestWithNetwork.setResponse(getResponse(requestWithNetwork, connection));
                    }
                    else
                    {
                        requestWithNetwork.setResponse(getResponseError(connection));
                    }

                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "GET Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "GET Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponseAndCode)
        {
            int code = requestWithResponseAndCode.getCode();
            Promise promise = requestWithResponseAndCode.getPromise();
            if (HTTP_OK == code)
            {
                promise.resolve(requestWithResponseAndCode.getResponse());
            }
            else
            {
                // A 401 or NO_CONNECTION drops the stored session and emits LOGOUT with the code,
                // the ip and the captured cookie. The promise is rejected for every non-200 code
                // either way.
                if (HTTP_UNAUTHORIZED == code || NO_CONNECTION == code)
                {
                    switchSessions.remove(requestWithResponseAndCode.getSwitchInfo());

                    WritableMap params = new WritableNativeMap();
                    params.putString("code", Integer.toString(code));
                    params.putString("ip", requestWithResponseAndCode.getSwitchInfo().ip());
                    params.putString("cookie", requestWithResponseAndCode.getCookieAtAsyncCall());

                    sendEvent(LOGOUT, params);
                }

                promise.reject(Integer.toString(code), requestWithResponseAndCode.getResponse());
            }
        }
    }

    /**
     * Sends the body as UTF-8 JSON, or as plain text when the URL contains 'dryrun', and treats
     * any 2xx code as success. Otherwise it adds the same session handling and LOGOUT reporting as
     * GET.
     */
    private class POST extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];
            if (null != requestWithNetwork.getSwitchSession())
            {
                requestWithNetwork.setCookieAtAsyncCall(requestWithNetwork.getSwitchSession().cookie());
            }

            // Declared outside the try, unlike in the other tasks, so a failure after the
            // connection opens still reaches the disconnect in the catch.
            HttpsURLConnection connection = null;
            try
            {
                Boolean hasXsrfToken = false;
                if (null != requestWithNetwork.getSwitchSession())
                {
                    hasXsrfToken = requestWithNetwork.getSwitchSession().cookie().contains(XSRF_TOKEN);
                }

                String ip = requestWithNetwork.getSwitchInfo().ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                connection.setRequestMethod("POST");
                connection.setSSLSocketFactory(getDefaultSocketFactory());
                connection.setHostnameVerifier(getDefaultHostnameVerifier());
                if (null != requestWithNetwork.getSwitchSession())
                {
                    connection.setRequestProperty(COOKIE, requestWithNetwork.getSwitchSession().cookie());
                }
                if (hasXsrfToken)
                {
                    connection.setRequestProperty(X_XSRF_TOKEN, getXSRFToken(requestWithNetwork));
                }

                // A resource URL containing 'dryrun' both sends and accepts text/plain; every
                // other POST uses application/json for both headers.
                boolean dryRun = requestWithNetwork.getURL().toString().contains("dryrun");
                if (dryRun)
                {
                    connection.addRequestProperty("Accept", "text/plain");
                    connection.addRequestProperty("Content-Type", "text/plain");
                }
                else
                {
                    // Default JSON request headers.
                    connection.addRequestProperty("Accept", "application/json");
                    connection.addRequestProperty("Content-Type", "application/json");
                }

                // setDoOutput must come before getOutputStream. The writer and stream are closed
                // before getResponseCode so the whole body is written when the request goes out.
                connection.setDoOutput(true);
                OutputStream stream = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                writer.write(requestWithNetwork.getBody());
                writer.flush();
                writer.close();
                stream.close();

                int responseCode = connection.getResponseCode();
                requestWithNetwork.setCode(responseCode);
                // Any 2xx code is success because the test is 200 <= code < HTTP_MULT_CHOICE
                // (300). So 201 and 204 read the body, while 300 or 400 read the error stream.
                if (HTTP_OK <= responseCode && HTTP_MULT_CHOICE >  responseCode)
                {
                    requestWithNetwork.setResponse(getResponse(connection));
                }
                else
                {
                    requestWithNetwork.setResponse(getResponseError(connection));
                }

                connection.disconnect();
            }
            catch (Exception e)
            {
                // If disconnect also throws, the task returns at once. In both paths the request
                // keeps whatever code was set before the failure.
                if (null != connection)
                {
                    try
                    {
                        connection.disconnect();
                    }
                    catch (Exception disconnectException)
                    {
                        sendEvent(LOG, "POST Request Exception");
                        return requestWithNetwork;
                    }
                }

                sendEvent(LOG, "POST Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponseAndCode)
        {
            int code = requestWithResponseAndCode.getCode();
            Promise promise = requestWithResponseAndCode.getPromise();
            // Uses the same 2xx range as doInBackground, so a 201 resolves with the response body.
            if (HTTP_OK <= code && HTTP_MULT_CHOICE > code)
            {
                promise.resolve(requestWithResponseAndCode.getResponse());
            }
            else
            {
                if (HTTP_UNAUTHORIZED == code || NO_CONNECTION == code)
                {
                    switchSessions.remove(requestWithResponseAndCode.getSwitchInfo());

                    WritableMap params = new WritableNativeMap();
                    params.putString("code", Integer.toString(code));
                    params.putString("ip", requestWithResponseAndCode.getSwitchInfo().ip());
                    params.putString("cookie", requestWithResponseAndCode.getCookieAtAsyncCall());

                    sendEvent(LOGOUT, params);
                }

                promise.reject(Integer.toString(code), requestWithResponseAndCode.getResponse());
            }
        }
    }

    /**
     * Works like POST without the dryrun case: a JSON body, cookie and token headers, and 2xx as
     * success.
     */
    private class PUT extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];
            if (null != requestWithNetwork.getSwitchSession())
            {
                requestWithNetwork.setCookieAtAsyncCall(requestWithNetwork.getSwitchSession().cookie());
            }

            try
            {
                Boolean hasXsrfToken = false;
                if (null != requestWithNetwork.getSwitchSession())
                {
                    hasXsrfToken = requestWithNetwork.getSwitchSession().cookie().contains(XSRF_TOKEN);
                }

                String ip = requestWithNetwork.getSwitchInfo().ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    connection.setRequestMethod("PUT");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    if (null != requestWithNetwork.getSwitchSession())
                    {
                        connection.setRequestProperty(COOKIE, requestWithNetwork.getSwitchSession().cookie());
                    }

                    if (hasXsrfToken)
                    {
                        connection.setRequestProperty(X_XSRF_TOKEN, getXSRFToken(requestWithNetwork));
                    }

                    // Default JSON request headers.
                    connection.addRequestProperty("Accept", "application/json");
                    connection.addRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                    writer.write(requestWithNetwork.getBody());
                    writer.flush();
                    writer.close();
                    stream.close();
                    int responseCode = connection.getResponseCode();
                    requestWithNetwork.setCode(responseCode);
                    // Tests the 2xx range in inverted form: a code below 200 or at 300 and above
                    // reads the error stream.
                    if (HTTP_OK > responseCode || HTTP_MULT_CHOICE <= responseCode)
                    {
                        requestWithNetwork.setResponse(getResponseError(connection));
                    }
                    else
                    {
                        requestWithNetwork.setResponse(getResponse(connection));
                    }

                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "PUT Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "PUT Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponseAndCode)
        {
            int code = requestWithResponseAndCode.getCode();
            Promise promise = requestWithResponseAndCode.getPromise();
            if (HTTP_OK <= code && HTTP_MULT_CHOICE >  code)
            {
                promise.resolve(requestWithResponseAndCode.getResponse());
            }
            else
            {
                if (HTTP_UNAUTHORIZED == code || NO_CONNECTION == code)
                {
                    switchSessions.remove(requestWithResponseAndCode.getSwitchInfo());

                    WritableMap params = new WritableNativeMap();
                    params.putString("code", Integer.toString(code));
                    params.putString("ip", requestWithResponseAndCode.getSwitchInfo().ip());
                    params.putString("cookie", requestWithResponseAndCode.getCookieAtAsyncCall());

                    sendEvent(LOGOUT, params);
                }

                promise.reject(Integer.toString(code), requestWithResponseAndCode.getResponse());
            }
        }
    }

    /**
     * Sends no body. Only 200 and 204 count as success, so other 2xx codes such as 202 are
     * rejected.
     */
    private class DELETE extends AsyncTask<Request, Integer, Request>
    {
        @Override
        protected Request doInBackground(Request... params)
        {
            Request requestWithNetwork = params[0];
            if (null != requestWithNetwork.getSwitchSession())
            {
                requestWithNetwork.setCookieAtAsyncCall(requestWithNetwork.getSwitchSession().cookie());
            }

            try
            {
                Boolean hasXsrfToken = false;
                if (null != requestWithNetwork.getSwitchSession())
                {
                    hasXsrfToken = requestWithNetwork.getSwitchSession().cookie().contains(XSRF_TOKEN);
                }

                String ip = requestWithNetwork.getSwitchInfo().ip();
                Network network = getPreferredNetwork(requestWithNetwork);
                int networkType = connectivityManager.getNetworkInfo(network).getType();
                if (networkType != TYPE_BLUETOOTH && ip.matches(DEFAULT_IP))
                {
                    sendEvent(LOG, "Default IP Requests Only Sent Over Bluetooth...");
                    return requestWithNetwork;
                }

                HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(requestWithNetwork.getURL());
                try
                {
                    connection.setRequestMethod("DELETE");
                    connection.setSSLSocketFactory(getDefaultSocketFactory());
                    connection.setHostnameVerifier(getDefaultHostnameVerifier());
                    if (null != requestWithNetwork.getSwitchSession())
                    {
                        connection.setRequestProperty(COOKIE, requestWithNetwork.getSwitchSession().cookie());
                    }

                    if (hasXsrfToken)
                    {
                        connection.setRequestProperty(X_XSRF_TOKEN, getXSRFToken(requestWithNetwork));
                    }

                    int responseCode = connection.getResponseCode();
                    requestWithNetwork.setCode(responseCode);
                    if (HTTP_OK == responseCode || HTTP_NO_CONTENT == responseCode)
                    {
                        // For a 204 there is normally nothing to read, so the response is an empty
                        // string.
                        requestWithNetwork.setResponse(getResponse(connection));
                    }
                    else
                    {
                        requestWithNetwork.setResponse(getResponseError(connection));
                    }

                    connection.disconnect();
                }
                catch (Exception e)
                {
                    if (null != connection)
                    {
                        connection.disconnect();
                    }

                    sendEvent(LOG, "DELETE Request Exception");
                }
            }
            catch (Exception e)
            {
                sendEvent(LOG, "DELETE Request Exception");
            }

            return requestWithNetwork;
        }

        @Override
        protected void onPostExecute(Request requestWithResponseAndCode)
        {
            int code = requestWithResponseAndCode.getCode();
            Promise promise = requestWithResponseAndCode.getPromise();
            // Must accept the same two codes as doInBackground; a 204 resolves with the empty
            // string read there.
            if (HTTP_OK == code || HTTP_NO_CONTENT == code)
            {
                promise.resolve(requestWithResponseAndCode.getResponse());
            }
            else
            {
                if (HTTP_UNAUTHORIZED == code || NO_CONNECTION == code)
                {
                    switchSessions.remove(requestWithResponseAndCode.getSwitchInfo());

                    WritableMap params = new WritableNativeMap();
                    params.putString("code", Integer.toString(code));
                    params.putString("ip", requestWithResponseAndCode.getSwitchInfo().ip());
                    params.putString("cookie", requestWithResponseAndCode.getCookieAtAsyncCall());

                    sendEvent(LOGOUT, params);
                }

                promise.reject(Integer.toString(code), requestWithResponseAndCode.getResponse());
            }
        }
    }

    /**
     * Writes commands into the shell's input pipe. It waits on its own monitor, and each notify
     * from executeSSH wakes it to write the pending sshCommand and clear it.
     */
    private class SSHExecuteThread extends Thread
    {
        /**
         * Pending command text, read and written only while holding this thread's monitor; null
         * means nothing is queued.
         */
        public String sshCommand;

        @Override
        public void run()
        {
            try
            {
                // The thread holds its monitor for its whole life. wait releases it, which is what
                // lets executeSSH enter its synchronized block on this thread.
                synchronized(this)
                {
                    // Created here, after connectSSH has made sshInputReceiver, so the channel's
                    // input end already exists when the pipe is joined.
                    sshInputSender = new PipedOutputStream();
                    sshInputSender.connect(sshInputReceiver);
                    sshCommand = null;
                    while(isAlive())
                    {
                        // An interrupt from connectSSH or disconnectSSH makes wait throw
                        // InterruptedException, which leaves the loop through the catch and
                        // reports executeThreadError.
                        wait();
                        // A wake-up with no queued command writes zero bytes instead of failing on
                        // null.
                        if (null == sshCommand)
                        {
                            sshCommand = "";
                        }

                        // getBytes uses the platform default charset and appends nothing, so any
                        // line ending has to be part of the command text already.
                        sshInputSender.write(sshCommand.getBytes());
                        sshCommand = null;
                    }

                    sshInputSender.close();
                }
            }
            catch (Exception e)
            {
                // Failures reach JS twice: once as a LOG event and once as an executeThreadError
                // event that carries the exception message.
                sendEvent(LOG, "Exception in SSH Execute Thread");
                executeThreadError(e.getMessage());
            }
        }
    }

    /**
     * Reads shell output line by line from the output pipe and appends each line plus a newline to
     * sshData, until the stream ends or a read fails.
     */
    private class SSHOutputThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // Connects to sshOutputSender, which connectSSH creates and hands to the channel
                // before it starts this thread.
                sshOutputReceiver = new PipedInputStream();
                sshOutputReceiver.connect(sshOutputSender);
                BufferedReader reader = new BufferedReader(new InputStreamReader(sshOutputReceiver));
                // Each new connection starts with empty console data.
                sshData = "";
                while(this.isAlive())
                {
                    // readLine blocks until a full line arrives, so a prompt with no trailing
                    // newline is not added until a newline follows it.
                    String line = reader.readLine();
                    if (null == line)
                    {
                        break;
                    }

                    // Locks the module, the same monitor that synchronized getConsoleData uses, so
                    // a read-and-clear cannot lose a line appended at the same moment.
                    synchronized (ArubaNetworking.this)
                    {
                        sshData += line + "\n";
                    }
                }

                reader.close();
            }
            catch (Exception e)
            {
                sendEvent(LOG, "Exception in SSH Output Thread");
                outputThreadError(e.getMessage());
            }
        }
    }

    /**
     * Constructor with react application context.
     */
    public ArubaNetworking(ReactApplicationContext reactContext)
    {
        super(reactContext);
        mReactContext = reactContext;
        connectivityManager = (ConnectivityManager) mReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        packageManager = mReactContext.getPackageManager();
        if (null == locationManager)
        {
            locationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // Registers the location receiver so JS gets GPS_ENABLED or GPS_DISABLED on each change to
        // the location providers.
        registerLocationStateReceiver();
    }

    /**
     * Registers a receiver that emits an event whenever the location services state changes.
     */
    private void registerLocationStateReceiver()
    {
        // The filter admits only PROVIDERS_CHANGED_ACTION, and onReceive checks the action again
        // before it reads the setting.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        BroadcastReceiver locationStateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
                {
                    // The event reports the setting as it stands after the change, as read by
                    // isGpsEnabled.
                    if (isGpsEnabled(mReactContext))
                    {
                        sendEvent(GPS_ENABLED, "GPS Enabled");
                    }
                    else
                    {
                        sendEvent(GPS_DISABLED, "GPS Disabled");
                    }
                }
            }
        };

        mReactContext.registerReceiver(locationStateReceiver, filter);
    }

    /**
     * Method for determining if the location services are enabled for this device.
     */
    private boolean isGpsEnabled(Context context)
    {
        // Defaults to false, so a missing LOCATION_MODE setting reports GPS as disabled and only
        // logs the error.
        boolean gpsEnabled = false;
        try
        {
            // Get GPS mode setting
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Only the sensors-only and high-accuracy modes count as enabled; battery-saving and
            // off both give false.
            if (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
            {
                gpsEnabled = true;
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            sendEvent(LOG, "Error determining GPS state: " + e.getMessage());
        }

        return gpsEnabled;
    }

    /**
     * Method for determining if the location services are enabled for this device.
     * @param promise resolved with whether the location services are enabled.
     */
    @ReactMethod
    public void isGPSEnabled(Promise promise)
    {
        try
        {
            // Any unexpected failure resolves false instead of rejecting, so the JS side gets a
            // boolean in both paths.
            promise.resolve(isGpsEnabled(mReactContext));
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Error determining GPS state");
            promise.resolve(false);
        }
    }

    /**
     * Method for determining if the bluetooth low energy (BLE) is supported by this device.
     * @param promise resolved with whether BLE is supported.
     */
    @ReactMethod
    public void isBLESupported(Promise promise)
    {
        try
        {
            // The answer comes from the package manager's list of system features; an error
            // resolves false instead of rejecting.
            promise.resolve(packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Error Determining BLE Support");
            promise.resolve(false);
        }
    }

    /**
     * Method for reaching a switch with a specific IP address.
     * @param ip is the ip used to reach the switch of interest.
     * @param promise for resolving or rejecting the request to the switch.
     */
    @ReactMethod
    public void isSwitchReachable(String ip, Promise promise)
    {
        try
        {
            // Only the ip is known here, so SwitchInfo gets a null username and the request has no
            // session; the resource probed is banner/pre_auth.
            Request requestToGetNetwork = new Request(new SwitchInfo(ip, null), "banner/pre_auth", promise);

            // Execute asynchronously for reach switch task.
            new ReachSwitch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestToGetNetwork);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception Reaching Switch");
        }
    }

    /**
     * Login method for establishing a connection to the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param password for the user of the associated switch.
     * @param isSwitch is passed along with the login request.
     * @param promise for resolving or rejecting the request to the switch.
     */
    @ReactMethod
    public void login(String ip, String username, String password, Boolean isSwitch, Promise promise)
    {
        try
        {
            // Each login creates a fresh, empty SwitchSession. Login fills in its cookie, and only
            // a successful result puts it into switchSessions.
            Request loginRequestAndSession = new Request(new SwitchInfo(ip, username, password), new SwitchSession(), "login", isSwitch, promise);

            // Execute asynchronously for login task.
            new Login().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginRequestAndSession);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception logging in");
        }
    }

    /**
     * Logout method for ending a connection to the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param promise for resolving or rejecting the request to the switch.
     */
    @ReactMethod
    public void logout(String ip, String username, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            if (null != switchSessions.get(switchInfo))
            {
                // isBasicAuthentication stays true when no session is stored for this ip and
                // username or its cookie lacks XSRF_TOKEN. For example, the cookie
                // 'id=a1;XSRF-TOKEN=t9;' makes it false.
                isBasicAuthentication = !switchSessions.get(switchInfo).cookie().contains(XSRF_TOKEN);
            }

            // The session may be null here; Logout then sends neither a Cookie nor a token header.
            Request logoutRequestAndCookie = new Request(switchInfo, switchSessions.get(switchInfo), "logout", isBasicAuthentication, promise);

            // Execute asynchronously for logout task.
            new Logout().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoutRequestAndCookie);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception logging out");
        }
    }

    /**
     * Logout method for ending a connection to the switch using a specific cookie.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param cookie maps the ip to the session cookie.
     * @param promise for resolving or rejecting the request to the switch.
     */
    @ReactMethod
    public void logoutUsingCookie(String ip, String username, ReadableMap cookie, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            SwitchSession switchSession = new SwitchSession();
            // Takes the cookie stored under the ip key of the JS map, so a logout can be sent
            // without an entry in switchSessions.
            switchSession.setCookie(cookie.getString(ip));
            if (null != switchSession.cookie())
            {
                isBasicAuthentication = !switchSession.cookie().contains(XSRF_TOKEN);
            }

            Request logoutRequestAndCookie = new Request(switchInfo, switchSession, "logout", isBasicAuthentication, promise);

            // Execute asynchronously for logout task.
            new Logout().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoutRequestAndCookie);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception logging out");
        }
    }

    /**
     * GET method for retrieving data from the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param resource is the url for the specific switch target being retrieved.
     * @param promise for resolving or rejecting the get request to the switch.
     */
    @ReactMethod
    public void get(String ip, String username, String resource, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            if (null != switchSessions.get(switchInfo))
            {
                isBasicAuthentication = !switchSessions.get(switchInfo).cookie().contains(XSRF_TOKEN);
            }

            // A null session is allowed; the request then goes out without Cookie and X-XSRF-TOKEN
            // headers.
            Request getRequestAndSession = new Request(switchInfo, switchSessions.get(switchInfo), resource, isBasicAuthentication, promise);

            // Execute asynchronously for get task.
            new GET().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getRequestAndSession);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception making GET request");
        }
    }

    /**
     * POST method for posting data to the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param promise for resolving or rejecting the post request to the switch.
     */
    @ReactMethod
    public void post(String ip, String username, String resource, String body, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            if (null != switchSessions.get(switchInfo))
            {
                isBasicAuthentication = !switchSessions.get(switchInfo).cookie().contains(XSRF_TOKEN);
            }

            // Same session lookup as get; the body is passed through unchanged as the request
            // payload.
            Request postRequestAndSession = new Request(switchInfo, switchSessions.get(switchInfo), resource, body, isBasicAuthentication, promise);

            // Execute asynchronously for post task.
            new POST().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postRequestAndSession);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception making POST request");
        }
    }

    /**
     * PUT method for putting data on the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param promise for resolving or rejecting the put request to the switch.
     */
    @ReactMethod
    public void put(String ip, String username, String resource, String body, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            if (null != switchSessions.get(switchInfo))
            {
                isBasicAuthentication = !switchSessions.get(switchInfo).cookie().contains(XSRF_TOKEN);
            }

            Request putRequestAndSession = new Request(switchInfo, switchSessions.get(switchInfo), resource, body, isBasicAuthentication, promise);

            // Execute asynchronously for put task.
            new PUT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, putRequestAndSession);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception making PUT request");
        }
    }

    /**
     * DELETE method for deleting data on the switch.
     * @param ip is the ip used to reach the switch of interest.
     * @param username for the user of the associated switch.
     * @param promise for resolving or rejecting the delete request to the switch.
     */
    @ReactMethod
    public void delete(String ip, String username, String resource, Promise promise)
    {
        try
        {
            SwitchInfo switchInfo = new SwitchInfo(ip, username);
            Boolean isBasicAuthentication = true;
            if (null != switchSessions.get(switchInfo))
            {
                isBasicAuthentication = !switchSessions.get(switchInfo).cookie().contains(XSRF_TOKEN);
            }

            // Same lookup as get; a 401 or NO_CONNECTION result from DELETE also removes this
            // session in onPostExecute.
            Request deleteRequestAndSession = new Request(switchInfo, switchSessions.get(switchInfo), resource, isBasicAuthentication, promise);

            // Execute asynchronously for delete task.
            new DELETE().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteRequestAndSession);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception making DELETE request");
        }
    }

    /**
     * Connects to the switch via SSH.
     * @param config is the ssh connection details.
     * @param promise for letting the react native side know if the connection was successful or not.
     */
    @ReactMethod
    public void connectSSH(ReadableMap config, Promise promise)
    {
        try
        {
            // config must supply user, ip and password as strings.
            final String user = config.getString("user");
            final String ip = config.getString("ip");
            final String password = config.getString("password");

            // Setup SSH Connection.
            JSch jsch = new JSch();
            sshSession = jsch.getSession(user, ip);
            sshSession.setPassword(password);
            Properties properties = new Properties();
            properties.put("StrictHostKeyChecking", "no");
            sshSession.setConfig(properties);
            // The custom factory routes the SSH socket through the Network that HTTP requests to
            // this ip last used. It caches the streams of the first socket it is asked about and
            // returns them on every later call.
            sshSession.setSocketFactory(new SocketFactory()
            {
                InputStream in = null;
                OutputStream out = null;

                @Override
                public InputStream getInputStream(Socket socket) throws IOException
                {
                    if (null == in)
                    {
                        in = socket.getInputStream();
                    }

                    return in;
                }

                @Override
                public OutputStream getOutputStream(Socket socket) throws IOException
                {
                    if (null == out)
                    {
                        out = socket.getOutputStream();
                    }

                    return out;
                }

                @Override
                public Socket createSocket(String host, int port) throws IOException, UnknownHostException
                {
                    try
                    {
                        // Connect over the network previously selected for this switch.
                        Network network = switchNetworks.get(host);
                        // The lookup needs an earlier HTTP request to this host to have filled
                        // switchNetworks. With no entry the network is null, the call throws, the
                        // catch logs it and null is returned.
                        Socket socket = network.getSocketFactory().createSocket();
                        // Binding to port 0 lets the system pick a free local port before the
                        // connect.
                        socket.bind(new InetSocketAddress(0));
                        // Connects to port 22 whatever port JSch passes in, with a 30-second
                        // timeout.
                        socket.connect(new InetSocketAddress(host, 22), 30000);
                        return socket;
                    }
                    catch (Exception e)
                    {
                        sendEvent(LOG, "Exception Creating SSH Socket");
                    }

                    return null;
                }
            });

            // A 30-second timeout covers the SSH handshake and password authentication.
            sshSession.connect(30000);
            sshChannel = sshSession.openChannel("shell");
            // The channel-side pipe ends are created before the threads start, because each thread
            // joins its own end to them in run.
            sshInputReceiver = new PipedInputStream();
            sshOutputSender = new PipedOutputStream();
            sshChannel.setInputStream(sshInputReceiver);
            sshChannel.setOutputStream(sshOutputSender);

            // Start output and input stream threads.
            if (null != outputStreamThread && !outputStreamThread.isInterrupted())
            {
                outputStreamThread.interrupt();
                outputStreamThread = null;
            }

            outputStreamThread = new SSHOutputThread();
            outputStreamThread.start();

            if (null != inputStreamThread && !inputStreamThread.isInterrupted())
            {
                // Interrupting the old execute thread makes its wait throw, which ends that thread
                // through its catch.
                inputStreamThread.interrupt();
                inputStreamThread = null;
            }

            inputStreamThread = new SSHExecuteThread();
            inputStreamThread.start();
            ((ChannelShell) sshChannel).setPty(false);
            // The channel connects last, after both pipe threads are running. The promise resolves
            // once the shell channel is open.
            sshChannel.connect();
            promise.resolve(true);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception Connecting SSH");
            promise.reject(Integer.toString(SSH_CONNECTION_FAILED), e.getMessage());
        }
    }

    /**
     * Executes a command on the switch over SSH.
     * @param command is a valid CLI command.
     * @param promise resolved once the command is handed to the execute thread.
     */
    @ReactMethod
    public void executeSSH(final String command, final Promise promise)
    {
        try
        {
            // Resolving means only that the command was queued for the execute thread, not that
            // the switch has run it or produced output.
            if (null != inputStreamThread)
            {
                synchronized (inputStreamThread)
                {
                    // Append, so a command that the thread has not written yet is not lost.
                    String pending = inputStreamThread.sshCommand;
                    inputStreamThread.sshCommand = (null == pending ? "" : pending) + command;
                    // notify wakes the execute thread waiting on the same monitor; it writes the
                    // command once it can take the lock again after this block.
                    inputStreamThread.notify();
                }
            }

            promise.resolve(true);
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception Executing SSH");
            promise.reject(Integer.toString(SSH_CONNECTION_FAILED), e.getMessage());
        }
    }

    /**
     * Returns the latest console data as the result of an SSH command.
     * @param promise for returning the value back to the react native side of the application.
     */
    @ReactMethod
    public synchronized void getConsoleData(Promise promise)
    {
        // Returns everything collected since the previous call and then clears it. The method is
        // synchronized on the module, like the output thread's append, so each line appears in
        // exactly one result.
        promise.resolve(sshData);
        sshData = "";
    }

    /**
     * Disconnects from the switch via SSH.
     * @param promise resolved when the connection is closed, rejected otherwise.
     */
    @ReactMethod
    public void disconnectSSH(Promise promise)
    {
        try
        {
            // The pipes close first, then the channel and the session; the worker threads are
            // interrupted last.
            if (null != sshInputReceiver)
            {
                sshInputReceiver.close();
                sshInputReceiver = null;
            }

            if (null != sshInputSender)
            {
                sshInputSender.close();
                sshInputSender = null;
            }

            if (null != sshOutputReceiver)
            {
                sshOutputReceiver.close();
                sshOutputReceiver = null;
            }

            if (null != sshOutputSender)
            {
                sshOutputSender.close();
                sshOutputSender = null;
            }

            if (null != sshChannel)
            {
                sshChannel.disconnect();
                sshChannel = null;
            }

            if (null != sshSession)
            {
                sshSession.disconnect();
                sshSession = null;
            }
            else
            {
                // With no session the catch below rejects the promise, using this message.
                throw new RuntimeException("No SSH session available to disconnect");
            }

            if (null != outputStreamThread)
            {
                outputStreamThread.interrupt();
                outputStreamThread = null;
            }

            if (null != inputStreamThread)
            {
                inputStreamThread.interrupt();
                inputStreamThread = null;
            }

            sendEvent(LOG, "SSH Connection Closed Successfully...");
            promise.resolve(true);
        }
        catch (Exception e)
        {
            promise.reject(Integer.toString(SSH_CONNECTION_FAILED), e.getMessage());
        }
    }

    /**
     * Reads the success body and joins its lines with no separator, so lines '{"a":' and '1}' give
     * '{"a":1}'. A read failure is logged and whatever was read so far is returned.
     */
    private String getResponse(HttpsURLConnection connection)
    {
        String response = "";
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null)
            {
                response += line;
            }

            reader.close();
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Get Response Error: " + e.getMessage());
        }

        return response;
    }

    /**
     * Same as getResponse, except that for running-config URLs each line is prefixed with a
     * newline: lines 'hostname x' and 'vlan 1' give '\nhostname x\nvlan 1'.
     */
    private String getResponse(Request request, HttpsURLConnection connection)
    {
        String response = "";
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null)
            {
                if (request.getURL().toString().contains("configs/running-config"))
                {
                    response += "\n" + line;
                }
                else
                {
                    response += line;
                }
            }

            reader.close();
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Get Response Error: " + e.getMessage());
        }

        return response;
    }

    /**
     * Reads the error stream used for non-success codes and joins its lines with no separator. If
     * the stream cannot be opened or read, the failure is logged and the text gathered so far,
     * possibly empty, is returned.
     */
    private String getResponseError(HttpsURLConnection connection)
    {
        String response = "";
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

            String line;
            while ((line = reader.readLine()) != null)
            {
                response += line;
            }

            reader.close();
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Get Response Error Message Error: " + e.getMessage());
        }

        return response;
    }

    /**
     * Emits an event to the react native side of the application.
     */
    private void sendEvent(String eventName, WritableMap params)
    {
        // Emits only while a JS instance is active; otherwise the event is dropped.
        if(mReactContext.hasActiveCatalystInstance())
        {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    /**
     * Sends a message to the javascript side of application.
     *
     * @param eventName is the event
     * @param message is the message sent under the "message" key.
     */
    private void sendEvent(String eventName, String message)
    {
        // Wraps the text as a map with a single "message" entry for the JS listener.
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Reported under the event name executeThreadError, together with the exception message.
     */
    private void executeThreadError(String message)
    {
        sendEvent("executeThreadError", message);
    }

    /**
     * Reported under the event name outputThreadError, together with the exception message.
     */
    private void outputThreadError(String message)
    {
        sendEvent("outputThreadError", message);
    }

    /**
     * Splits the cookie on ';' and takes the text between the first and second '=' of the last
     * segment that contains XSRF_TOKEN, so 'id=a1;XSRF-TOKEN=t9;' gives 't9'. With no session, or
     * no such segment, it returns an empty string.
     */
    private String getXSRFToken(Request request)
    {
        String xsrfToken = "";
        SwitchSession switchSession = request.getSwitchSession();
        if (null != switchSession)
        {
            String cookie = switchSession.cookie();
            String[] tokens = cookie.split(";");
            for (String token : tokens)
            {
                if (token.contains(XSRF_TOKEN))
                {
                    String[] nameAndValue = token.split("=");
                    xsrfToken = nameAndValue[1];
                }
            }
        }

        return xsrfToken;
    }

    /**
     * Picks one connected network per request in a fixed priority: Bluetooth first only when the
     * ip matches DEFAULT_IP, then VPN, wired, Wi-Fi, mobile, and Bluetooth last. For example, with
     * Wi-Fi and mobile both connected and a non-default ip, Wi-Fi is picked. It returns null,
     * leaving switchNetworks unchanged, when none of the five types is connected.
     */
    private Network getPreferredNetwork(Request request)
    {
        Network bluetoothNetwork = getBluetoothNetwork();
        Network vpnNetwork = getVPNNetwork();
        Network wifiNetwork = getWifiNetwork();
        Network mobileNetwork = getMobileNetwork();
        Network wiredNetwork = getWiredNetwork();
        String ip = request.getSwitchInfo().ip();
        Network selectedNetwork = null;
        // All five lookups run on every call, each scanning getAllNetworks once.
        if (null != bluetoothNetwork || null != wifiNetwork || null != vpnNetwork || null != mobileNetwork || null != wiredNetwork)
        {
            // Only for DEFAULT_IP does Bluetooth win over VPN, wired, Wi-Fi and mobile; the HTTP
            // tasks' guard relies on this to reach that address.
            if (null != bluetoothNetwork && ip.matches(DEFAULT_IP))
            {
                selectedNetwork = bluetoothNetwork;
                if (selectedNetworkType != NetworkType.BLUETOOTH)
                {
                    selectedNetworkType = NetworkType.BLUETOOTH;
                    sendEvent(LOG, "Bluetooth Network Selected");
                }
            }
            else if (null != vpnNetwork)
            {
                selectedNetwork = vpnNetwork;
                if (selectedNetworkType != NetworkType.VPN)
                {
                    selectedNetworkType = NetworkType.VPN;
                    sendEvent(LOG, "VPN Network Selected");
                }
            }
            else if (null != wiredNetwork)
            {
                selectedNetwork = wiredNetwork;
                if (selectedNetworkType != NetworkType.WIRED)
                {
                    selectedNetworkType = NetworkType.WIRED;
                    sendEvent(LOG, "Wired Network Selected");
                }
            }
            else if (null != wifiNetwork)
            {
                selectedNetwork = wifiNetwork;
                if (selectedNetworkType != NetworkType.WIFI)
                {
                    selectedNetworkType = NetworkType.WIFI;
                    sendEvent(LOG, "Wifi Network Selected");
                }
            }
            else if (null != mobileNetwork)
            {
                selectedNetwork = mobileNetwork;
                if (selectedNetworkType != NetworkType.MOBILE)
                {
                    selectedNetworkType = NetworkType.MOBILE;
                    sendEvent(LOG, "Mobile Network Selected");
                }
            }
            else
            {
                // Reached only when Bluetooth is the sole connected type and the ip does not match
                // DEFAULT_IP, so the request goes over Bluetooth anyway.
                selectedNetwork = bluetoothNetwork;
                sendEvent(LOG, "Bluetooth Network Only Available Network Type, Selected for Request");
                if (selectedNetworkType != NetworkType.BLUETOOTH)
                {
                    selectedNetworkType = NetworkType.BLUETOOTH;
                    sendEvent(LOG, "Bluetooth Network Selected");
                }
            }

            // Overwrites this ip's entry with the network just chosen; createSocket in connectSSH
            // reads it later.
            switchNetworks.remove(request.getSwitchInfo().ip());
            switchNetworks.put(request.getSwitchInfo().ip(), selectedNetwork);
        }

        return selectedNetwork;
    }

    private Network getBluetoothNetwork()
    {
        return getNetwork(TYPE_BLUETOOTH);
    }

    private Network getVPNNetwork()
    {
        return getNetwork(ConnectivityManager.TYPE_VPN);
    }

    private Network getWifiNetwork()
    {
        return getNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private Network getMobileNetwork()
    {
        return getNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private Network getWiredNetwork()
    {
        return getNetwork(ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Returns the first network of the given ConnectivityManager type whose state is CONNECTED, in
     * getAllNetworks order. It returns null when none matches or when the scan throws.
     */
    private Network getNetwork(int type)
    {
        try
        {
            Network[] networks = connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++)
            {
                Network network = networks[i];
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == type &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED)
                {
                    return network;
                }
            }
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception getting available networks");
        }

        return null;
    }

    private HostnameVerifier getDefaultHostnameVerifier()
    {
        return new HostnameVerifier()
        {
            @Override
            public boolean verify(String s, SSLSession sslSession)
            {
                return true;
            }
        };
    }

    private SSLSocketFactory getDefaultSocketFactory()
    {
        SSLSocketFactory socketFactory = null;
        try
        {
            TrustManager[] trustAllCerts = new TrustManager[]
            {
                new X509TrustManager()
                {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return null;
                    }
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            sendEvent(LOG, "Exception retrieving default socket factory");
        }

        return socketFactory;
    }

    /**
     * Returns the name of the java side class to react native.
     */
    @Override
    public String getName()
    {
        // Name under which React Native exposes this module's methods to JS.
        return "ArubaNetworking";
    }
}
