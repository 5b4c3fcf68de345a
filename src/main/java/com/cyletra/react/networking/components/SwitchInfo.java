/*
 * Holds a switch's ip, username and an optional password, where the password can be read out only
 * once.
 */
package com.cyletra.react.networking.components;

import java.util.Objects;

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
     * Nulls the stored password as it returns it, so a second call returns null; it is also null
     * when the two-argument constructor was used.
     */
    public String getAndClearPassword() {
        String password = this.password;
        this.password = null;
        return password;
    }

    @Override
    public boolean equals(Object object) {
        // Equality compares ip and username, so the password plays no part.
        return object instanceof SwitchInfo && Objects.equals(((SwitchInfo) object).ip, ip)
                && Objects.equals(((SwitchInfo) object).username, username);
    }

    @Override
    public int hashCode() {
        // Hashes the joined ip and username, so objects that are equal always get the same hash.
        return (this.ip + this.username).hashCode() + 31;
    }
}
