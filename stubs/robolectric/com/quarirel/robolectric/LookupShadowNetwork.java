// Stand-in for the name lookup of Android's Network, which Robolectric's ShadowNetwork lacks: without it
// Network.openConnection fails. Names are looked up as the JVM does.
package com.quarirel.robolectric;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(Network.class)
public class LookupShadowNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
