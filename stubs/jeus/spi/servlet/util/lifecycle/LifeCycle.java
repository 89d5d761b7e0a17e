/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.util.lifecycle;

public interface LifeCycle {
    void start() throws Throwable;

    void start(Object[] param) throws Throwable;

    void stop() throws Throwable;

    void stop(Object[] param) throws Throwable;

    boolean isStarted();
}
