/*
 * Tests ArubaNetworking's SSH shell against StandInSwitch: connect with a map of user, address and
 * password, send commands, poll buffered console output, and disconnect. Each test calls
 * isSwitchReachable before connecting, because the SSH socket uses the network that request chose.
 * Output is read on a separate thread whose class is named SSHOutputThread. One test finds that
 * thread by name to check it ends when the switch closes the session.
 */
package com.quarirel;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static com.quarirel.standin.StandInSwitch.IP;
import static com.quarirel.standin.StandInSwitch.PASSWORD;
import static com.quarirel.standin.StandInSwitch.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14-17: the CLI session with the stand-in switch over SSH. */
public class SwitchSshTest extends SwitchTestBase {
    @Test
    public void shellRunsCommandsInOrderAndCloses() throws Exception {
        ReactHost host = new ReactHost(false);
        // The SSH socket goes over the network that a request to the switch chose.
        assertEquals(true, host.call("isSwitchReachable", IP).value);
        assertEquals(true, host.call("connectSSH", config(PASSWORD)).value);
        assertEquals(true, host.call("executeSSH", "hostname core-1\n").value);
        assertEquals(true, host.call("executeSSH", "show running-config\n").value);

        // getConsoleData returns what arrived since its last call, so output is appended until the
        // running-config's closing end line shows or 20 seconds pass.
        StringBuilder console = new StringBuilder();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!console.toString().endsWith("end\n") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            console.append(host.call("getConsoleData").value);
        }
        // The prompt changes after the hostname command, which shows the commands ran in the order
        // sent.
        assertTrue(console.toString(), console.toString().startsWith(
                "switch# hostname core-1\ncore-1# show running-config\n; running configuration\nhostname \"core-1\"\n"));
        // Reading drains the buffer, so with nothing new arrived the next call returns an empty
        // string.
        assertEquals("", host.call("getConsoleData").value);

        assertEquals(true, host.call("disconnectSSH").value);
        assertTrue(host.logMessages().contains("SSH Connection Closed Successfully..."));
        // A second disconnect finds no session and is rejected with code -1.
        assertEquals("-1", host.call("disconnectSSH").code);
    }

    @Test
    public void sessionThatTheSwitchEndsStopsTheOutputThread() throws Exception {
        ReactHost host = new ReactHost(false);
        host.call("isSwitchReachable", IP);
        // Output threads alive before connecting are subtracted, so only the one this connection
        // started remains.
        Set<Thread> before = outputThreads();
        assertEquals(true, host.call("connectSSH", config(PASSWORD)).value);
        Set<Thread> started = outputThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // exit makes the switch end the session, after which the output thread must stop by itself
        // within 10 seconds.
        assertEquals(true, host.call("executeSSH", "exit\n").value);
        Thread output = started.iterator().next();
        output.join(10_000);
        assertFalse("the output thread still runs after the switch ended the session", output.isAlive());
        // disconnectSSH still resolves after the switch has already closed the session.
        assertEquals(true, host.call("disconnectSSH").value);
    }

    @Test
    public void wrongPasswordIsRejected() throws Exception {
        ReactHost host = new ReactHost(false);
        host.call("isSwitchReachable", IP);
        ReactHost.Settled refused = host.call("connectSSH", config("wrong"));
        // A failed SSH login is rejected with code -1 and the authentication error's message.
        assertEquals("-1", refused.code);
        assertTrue(refused.message, refused.message.startsWith("Auth fail"));
    }

    private static Set<Thread> outputThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by simple class name only, and only threads still alive are counted.
            if (thread.isAlive() && thread.getClass().getSimpleName().equals("SSHOutputThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Builds the map connectSSH reads, with user, ip and password keys.
     */
    private static WritableNativeMap config(String password) {
        WritableNativeMap config = new WritableNativeMap();
        config.putString("user", USER);
        config.putString("ip", IP);
        config.putString("password", password);
        return config;
    }
}
