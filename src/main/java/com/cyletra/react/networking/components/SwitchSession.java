/*
 * Holds a session cookie string, which is empty until setCookie replaces it.
 */
package com.cyletra.react.networking.components;

public class SwitchSession {
    private String cookie = "";

    public SwitchSession() {
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String cookie() {
        return this.cookie;
    }
}
