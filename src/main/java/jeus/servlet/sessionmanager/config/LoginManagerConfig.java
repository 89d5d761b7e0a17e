/*
 * Exposes a primary and a secondary server name as two getters.
 */
package jeus.servlet.sessionmanager.config;

public interface LoginManagerConfig {
    public String getPrimaryServerName();

    public String getSecondaryServerName();
}
