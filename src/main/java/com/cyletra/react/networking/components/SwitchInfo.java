package com.cyletra.react.networking.components;

public class SwitchInfo {
    private String ip;
    private String username;
    private String password;

    public SwitchInfo(String ip, String username) {
        this.ip = ip;
        this.username = username;
    }

    public SwitchInfo(String ip, String username, String password) {
        this.ip = ip;
        this.username = username;
        this.password = password;
    }

    public String ip() {
        return ip;
    }

    public String username() {
        return username;
    }

    /**
     * Returns the password once; every later call returns null.
     */
    public String getAndClearPassword() {
        String password = this.password;
        this.password = null;
        return password;
    }

    @Override
    public boolean equals(Object object) {
        // Equality compares only the hash of ip + username, so the password plays no part.
        return ((SwitchInfo) object).hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        return (this.ip + this.username).hashCode() + 31;
    }
}
