package jeus.servlet.sessionmanager.util.lifecycle;

import jeus.spi.servlet.util.lifecycle.LifeCycle;

/**
 * The start and stop of a component: a second start of a started component, or a stop of a
 * stopped one, does nothing.
 */
public abstract class LifeCycleSupport implements LifeCycle {
    private static final Object[] NO_PARAM = new Object[0];

    private final Object lifeCycleLock = new Object();
    private volatile boolean started;
    private volatile boolean stopping;

    public void start() throws Throwable {
        start(NO_PARAM);
    }

    public void start(Object[] param) throws Throwable {
        synchronized (lifeCycleLock) {
            if (started) {
                return;
            }
            doStart(param == null ? NO_PARAM : param);
            started = true;
        }
    }

    public void stop() throws Throwable {
        stop(NO_PARAM);
    }

    public void stop(Object[] param) throws Throwable {
        synchronized (lifeCycleLock) {
            if (!started) {
                return;
            }
            stopping = true;
            try {
                doStop(param == null ? NO_PARAM : param);
            } finally {
                started = false;
                stopping = false;
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopping() {
        return stopping;
    }

    protected abstract void doStart(Object[] param) throws Throwable;

    protected abstract void doStop(Object[] param) throws Throwable;
}
