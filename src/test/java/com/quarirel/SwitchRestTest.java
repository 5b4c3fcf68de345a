/*
 * Tests ArubaNetworking's REST methods against the StandInSwitch server that SwitchTestBase
 * starts: reachability, login, get, post, put and delete, logout, lost sessions, and which network
 * a request goes over. A successful call resolves the promise with a value, and a failed one
 * rejects with the HTTP status as a string code. After login, calls pass only the switch address
 * and user, because the module keeps the session for that pair. The tests also read back LOGOUT
 * and LOG events to check what the module reported to the JavaScript side.
 */
package com.quarirel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.cyletra.react.networking.components.SwitchInfo;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.quarirel.standin.StandInSwitch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import static com.quarirel.standin.StandInSwitch.IP;
import static com.quarirel.standin.StandInSwitch.PASSWORD;
import static com.quarirel.standin.StandInSwitch.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-13 and 18: the switch's REST calls against the stand-in switch, over the network the module picks. */
public class SwitchRestTest extends SwitchTestBase {
    /**
     * An address with no server listening, used for requests whose connection fails outright.
     */
    private static final String NOTHING_LISTENING = "127.0.0.3";

    @Test
    public void switchIsReachableOnlyWhenItAnswersThePreAuthBanner() throws Exception {
        ReactHost host = new ReactHost(false);
        assertEquals(true, host.call("isSwitchReachable", IP).value);
        assertEquals(false, host.call("isSwitchReachable", NOTHING_LISTENING).value);
        // No Bluetooth network here: a request to the default IP is not sent.
        assertEquals(false, host.call("isSwitchReachable", "192.168.99.1").value);
        // The refusal is also logged, which tells it apart from an address where nothing answers.
        assertTrue(host.logMessages().contains("Default IP Requests Only Sent Over Bluetooth..."));
    }

    @Test
    public void loginKeepsTheSessionOn200And268AndRejectsAWrongPassword() throws Exception {
        ReactHost host = new ReactHost(false);
        // A wrong password is rejected with the HTTP status as the code and the switch's text in
        // the message.
        ReactHost.Settled wrong = host.call("login", IP, USER, "wrong", true);
        assertEquals("401", wrong.code);
        assertTrue(wrong.message, wrong.message.contains("Invalid username or password"));

        // A successful login resolves to a map holding the status code, the switch address and the
        // session cookie.
        ReadableMap session = (ReadableMap) host.call("login", IP, USER, PASSWORD, true).value;
        assertEquals("200", session.getString("code"));
        assertEquals(IP, session.getString("ip"));
        assertTrue(session.getString("cookie").startsWith("id="));

        // With PASSWORD_DUE_USER the switch answers 268, and login still resolves and keeps the
        // session as it does for 200.
        String dueUser = StandInSwitch.PASSWORD_DUE_USER;
        ReadableMap due = (ReadableMap) host.call("login", IP, dueUser, PASSWORD, true).value;
        assertEquals("268", due.getString("code"));
        // The kept session reaches the switch: nothing is stored there (404), but no login is asked for (401).
        assertEquals("404", host.call("get", IP, dueUser, "system/users/" + dueUser).code);
    }

    @Test
    public void restCallsUseTheKeptSession() throws Exception {
        ReactHost host = new ReactHost(false);
        host.call("login", IP, USER, PASSWORD, true);
        // post and put resolve with the response body as text, here the JSON the path now holds.
        assertEquals("{\"name\": \"users\"}", host.call("post", IP, USER, "system/vlans/10", "{\"name\": \"users\"}").value);
        assertEquals("{\"name\": \"users\"}", host.call("get", IP, USER, "system/vlans/10").value);
        assertEquals("{\"name\": \"staff\"}", host.call("put", IP, USER, "system/vlans/10", "{\"name\": \"staff\"}").value);

        // running-config comes back as plain text. It starts with an empty line, holds each stored
        // path and body on a line, and ends with end.
        String config = (String) host.call("get", IP, USER, "configs/running-config").value;
        List<String> lines = Arrays.asList(config.split("\n"));
        assertEquals(Arrays.asList("", "; running configuration", "hostname \"switch\""), lines.subList(0, 3));
        assertTrue(config, lines.contains("system/vlans/10 {\"name\": \"staff\"}"));
        assertEquals("end", lines.get(lines.size() - 1));
        // A dryrun goes as text/plain: the stand-in refuses any other type with 415.
        String dryrun = (String) host.call("post", IP, USER, "cli/dryrun", "vlan 20\nname guests\n").value;
        // The per-line results run together without separators, so this shows both input lines
        // arrived intact and in order.
        assertTrue(dryrun, dryrun.startsWith("line 1: vlan 20 ... okline 2: name guests ... ok"));

        assertTrue(host.call("delete", IP, USER, "system/vlans/10").resolved);
        ReactHost.Settled gone = host.call("get", IP, USER, "system/vlans/10");
        assertEquals("404", gone.code);
        // Deleting a path that is already gone is rejected with 404, and no 404 here emitted a
        // LOGOUT, unlike the 401 cases below.
        assertEquals("404", host.call("delete", IP, USER, "system/vlans/10").code);
        assertTrue(host.events("LOGOUT").isEmpty());
    }

    @Test
    public void sessionsAreKeptPerSwitchAndUser() {
        // Equality compares address and user only, so the password in the three-argument form is
        // ignored. The next pair would join into the same string as this one, yet compares
        // unequal, so the fields are compared separately.
        SwitchInfo switchInfo = new SwitchInfo("127.0.0.1", "1admin");
        assertTrue(switchInfo.equals(new SwitchInfo("127.0.0.1", "1admin", PASSWORD)));
        assertFalse(switchInfo.equals(new SwitchInfo("127.0.0.11", "admin")));
        // null and an object of another type compare unequal rather than throwing.
        assertFalse(switchInfo.equals(null));
        assertFalse(switchInfo.equals("127.0.0.11admin"));
    }

    @Test
    public void logoutEndsAndForgetsTheSession() throws Exception {
        ReactHost host = new ReactHost(false);
        host.call("login", IP, USER, PASSWORD, true);
        // After logout the module forgets the session, so the next get fails with 401 and a second
        // logout is rejected with 401 as well.
        assertEquals(true, host.call("logout", IP, USER).value);
        assertEquals("401", host.call("get", IP, USER, "system").code);
        assertEquals("401", host.call("logout", IP, USER).code);
    }

    @Test
    public void lostSessionOrConnectionEmitsLogoutAndRejects() throws Exception {
        ReactHost host = new ReactHost(false);
        // The cookie is kept so that the session can be ended on the switch without the module
        // knowing.
        String cookie = ((ReadableMap) host.call("login", IP, USER, PASSWORD, true).value).getString("cookie");
        WritableNativeMap cookies = new WritableNativeMap();
        cookies.putString(IP, cookie);
        // Another user of the app ends the session on the switch; the module still holds it for USER.
        assertEquals(true, host.call("logoutUsingCookie", IP, "another-screen", cookies).value);

        String[] methods = {"get", "post", "put", "delete"};
        for (String method : methods) {
            // post and put take a body and get and delete do not, and call picks each method by
            // argument count.
            Object[] args = method.startsWith("p") ? new Object[]{IP, USER, "system", "{}"} : new Object[]{IP, USER, "system"};
            assertEquals(method, "401", host.call(method, args).code);
        }
        List<Object> logouts = host.events("LOGOUT");
        // Each of the four failing calls emits its own LOGOUT.
        assertEquals(4, logouts.size());
        ReadableMap first = (ReadableMap) logouts.get(0);
        assertEquals("401", first.getString("code"));
        assertEquals(IP, first.getString("ip"));
        assertEquals(cookie, first.getString("cookie"));
        // Only the first LOGOUT carries the cookie the module held, and the later ones carry an
        // empty cookie.
        assertEquals("", ((ReadableMap) logouts.get(1)).getString("cookie"));

        // A connection that fails before any answer is rejected with code 0 and also emits a
        // LOGOUT, the fifth one so far.
        assertEquals("0", host.call("get", NOTHING_LISTENING, USER, "system").code);
        assertEquals("0", ((ReadableMap) host.events("LOGOUT").get(4)).getString("code"));
    }

    @Test
    public void sessionWithXsrfTokenSendsItBack() throws Exception {
        ReactHost host = new ReactHost(false);
        String cookie = ((ReadableMap) host.call("login", IP, USER, PASSWORD, false).value).getString("cookie");
        // With false as the last login argument, the cookie the switch set includes an XSRF token.
        assertTrue(cookie, cookie.contains("XSRF-TOKEN="));
        // The stand-in answers 401 to an XSRF session whose calls lack the matching X-XSRF-TOKEN header.
        assertEquals("[1]", host.call("post", IP, USER, "system/vlans", "[1]").value);
        assertEquals("[1]", host.call("get", IP, USER, "system/vlans").value);
        assertEquals(true, host.call("logout", IP, USER).value);
    }

    @Test
    public void networkChoiceKeepsBluetoothForTheDefaultIp() throws Exception {
        ReactHost host = new ReactHost(false);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing every network first lets the loop below control exactly which network types
        // exist.
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).removeNetwork(network);
        }
        int[] types = {ConnectivityManager.TYPE_BLUETOOTH, ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_VPN};
        String[] chosen = {"Bluetooth Network Only Available Network Type, Selected for Request",
                "Mobile Network Selected", "Wifi Network Selected", "Wired Network Selected", "VPN Network Selected"};
        for (int i = 0; i < types.length; i++) {
            // Networks are added one at a time and never removed, so step i has the first i+1
            // types. Each step's log names the type the module picked among them, from Bluetooth
            // alone up to VPN added last.
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(100 + i), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            // Clearing first means only this request's LOG messages are searched.
            host.events.clear();
            assertEquals(true, host.call("isSwitchReachable", IP).value);
            assertTrue(chosen[i], host.logMessages().contains(chosen[i]));
        }
    }
}
