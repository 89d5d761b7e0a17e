/*
 * Holds the session timeout as an int getter and setter pair.
 */
package jeus.servlet.sessionmanager.config;

public interface SessionManagerConfig {
     int getSessionTimeout();

     void setSessionTimeout(int secondsInterval);
}
