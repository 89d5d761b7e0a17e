/*
 * Implements the servlet HttpSession contract on top of the timing base and leaves attribute
 * storage and streaming to subclasses through the do* hooks. Public attribute methods reject
 * expired sessions and null names, call the hook, and notify binding listeners on the values
 * before the config's attribute listeners. A lock-guarded counter, raised by access and lowered by
 * endAccess around each request, stops validate from timing out a session that is in use.
 * invalidate hands the session to the config's manager. destroy unbinds every attribute through
 * removeAttribute and only then marks the base expired.
 */
package jeus.servlet.sessionmanager.session;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.session.config.SessionConfigImpl;
import jeus.servlet.sessionmanager.util.JeusSessionManagerUtil;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.HttpSessionWrapper;
import jeus.spi.servlet.sessionmanager.session.JeusSessionManagerListener;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.JeusProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Common;

public abstract class AbstractWebSession extends AbstractSessionLifeCycle implements WebSession, HttpSessionWrapper {
	protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

	protected SessionConfig sessionConfig;
	protected String internalId;
	/**
	 * Cleared by endAccess, so a session reports new only until its first request finishes.
	 */
	protected volatile boolean isNew;
	private volatile boolean needUpdate;
	/**
	 * accessCount is not volatile; every read and write of it goes through this lock.
	 */
	private final Object accessLock;
	private int accessCount;
	protected MonitorableSession monitorableSession;

	protected AbstractWebSession(SessionConfig sessionConfig) {
		this.sessionConfig = sessionConfig;
		this.accessLock = new Object();
	}

	public final void setSessionId(String sessionId) {
		internalId = sessionId;
	}

	/**
	 * One snapshot is created lazily and refreshed in place on each call, so callers share the
	 * same mutable object. Refreshing reads getters that throw once the session is expired.
	 */
	@Override
	public HttpSession getMonitorableSession() {
		if (monitorableSession == null) {
			monitorableSession = new MonitorableSession();
		}

		monitorableSession.update(this);
		return monitorableSession;
	}

	public void setNewStatus(boolean isNew) {
		if (this.isNew != isNew) {
			this.isNew = isNew;
		}
	}

	@Override
	public void setNeedUpdate(boolean update) {
		if (this.needUpdate != update) {
			this.needUpdate = update;
		}
	}

	@Override
	public SessionConfig getSessionConfig() {
		return this.sessionConfig;
	}

	/**
	 * Replaces the config wholesale; listeners, router and manager are read from it afterwards.
	 */
	public void initServletContext(SessionConfig sessionConfig) {
		this.sessionConfig = sessionConfig;
	}

	// WebSession and HttpSessionWrapper Methods
	@Override
	public final String getId() { return getExternalId(); }

	@Override
	public HttpSession getHttpWrapper() {
		return this;
	}

	@Override
	public final void setAttribute(String name, Object value) {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		if (name == null) {
			throw new IllegalArgumentException("The argument is null.");
		}
		if (value == null) {
			// if value is null then call removeAttribute() instead so that the attribute listeners
			// are notified in an identical way.
			removeAttribute(name);
			return;
		}

		// The hook returns the prior value, or null if there was none; that decides
		// unbound/replaced versus added events below.
		Object previousValue = doSetAttribute(name, value);
		// Setting the same object again sends it valueUnbound and then valueBound.
		notifyBindingListeners(name, previousValue, value);
		notifyAttributeListeners(name, previousValue, value);
	}

	@Override
	public final Object getAttribute(String name) {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		if (name == null) {
			throw new IllegalArgumentException("The argument is null.");
		}
		return doGetAttribute(name);
	}

	/**
	 * Unlike get and set, a null name is ignored rather than rejected, and no events fire when
	 * nothing was removed.
	 */
	@Override
	public final void removeAttribute(String name) {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		if (name == null) {
			return;
		}
		Object value = doRemoveAttribute(name);
		if (value != null) {
			notifyBindingListeners(name, value);
			notifyAttributeListeners(name, value);
		}
	}

	@Deprecated
	@Override
	public String[] getValueNames() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		Enumeration<String> e = getAttributeNames();
		Vector<String> names = new Vector<String>();
		while (e.hasMoreElements()) {
			names.addElement(e.nextElement());
		}
		String valueNames[] = new String[names.size()];
		names.copyInto(valueNames);
		return valueNames;
	}

	/**
	 * The base checks expiry first, so an expired session throws before any listener is told of a
	 * zero interval.
	 */
	@Override
	public void setMaxInactiveInterval(int secondsInterval) {
		super.setMaxInactiveInterval(secondsInterval);
		if (secondsInterval == 0) {
			notifySetMaxInactiveIntervalZero();
		}
	}

	/**
	 * If the config or its manager is null, the call returns quietly and the session stays live.
	 */
	@Override
	public final void invalidate() {
		if (isExpired()) {
			throw new IllegalStateException("The session has already been invalidated.");
		}

		SessionConfig config = getSessionConfig();
		if (config == null) {
			return;
		}

		WebSessionManager manager = config.getWebSessionManager();
		if (manager == null) {
			return;
		}

		findInvalidationCallerApp();

		manager.destroy(this);
	}

	@Override
	public ServletContext getServletContext() {
		if (sessionConfig == null) {
			return null;
		}
		return sessionConfig.getServletContext();
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		return doGetAttributeNames();
	}

	@Override
	public boolean isNew() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		return isNew;
	}

	/**
	 * The exception is never thrown; it only carries the current stack so the log shows who called
	 * invalidate.
	 */
	private void findInvalidationCallerApp() {
		if (logger.isLoggable(JeusMessage_Session_Common._47786_LEVEL)) {
			logger.log(JeusMessage_Session_Common._47786_LEVEL, JeusMessage_Session_Common._47786
					, new String[] { getId() }
					, new Exception("Finding the caller of"
					+ "invalidate()"));
		}
	}
	// end. HttpSession Methods

	// WebSession Methods
	@Override
	public boolean validate() {
		return validate(getMaxInactiveInterval());
	}

	/**
	 * A session in use is always valid, and a non-positive interval never times out. Example: with
	 * intervalSec 1800, an idle gap of 1,799,999 ms truncates to 1799 s and stays valid, while
	 * 1,800,000 ms gives 1800 s and returns false.
	 */
	@Override
	public boolean validate(int intervalSec) {
		if (isExpired()) {
			return false;
		}

		// if is working(request is executing) now
		if (getConcurrentAccessCount() > 0) {
			return true;
		}

		if (intervalSec > 0) {
			long intervalInSec = (System.currentTimeMillis() - getLastAccessedTime()) / 1000;
			int thisInterval = JeusSessionManagerUtil.safeCasting(intervalInSec);
			if (thisInterval >= intervalSec) {
				return false;
			}
		}

		return true;
	}

	public int getConcurrentAccessCount() {
		synchronized (accessLock) {
			return this.accessCount;
		}
	}

	/**
	 * Each access must be matched by one endAccess, or the count stays above zero and validate
	 * keeps the session alive.
	 */
	public void access() {
		super.thisAccessedTime = System.currentTimeMillis();
		synchronized (accessLock) {
			accessCount++;
		}
	}

	public void endAccess() {
		setNewStatus(false);
		// The last access time becomes this request's start time, not its end.
		super.lastAccessedTime = super.thisAccessedTime;
		synchronized (accessLock) {
			accessCount--;
		}
	}

	public boolean isNeedUpdate() {
		return this.needUpdate;
	}

	/**
	 * A second destroy throws only when JeusProperties.CTS_ENABLED is set; otherwise it is a
	 * no-op.
	 */
	@Override
	public void destroy() {
		if (isExpired()) {
			if (JeusProperties.CTS_ENABLED) {
				throw new IllegalStateException("The session was invalidated.");
			}
			return;
		}
		// Attributes are removed before super.destroy because removeAttribute throws once expired;
		// going through it makes every listener hear each removal before the store is cleared.
		Enumeration names = getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			removeAttribute(name);
		}
		doClearAttributes();
		super.destroy();
	}

	// //// Protected Section to support child class /////////////
	protected abstract Object doGetAttribute(String name);

	protected abstract Object doSetAttribute(String name, Object value);

	protected abstract Object doRemoveAttribute(String name);

	protected abstract Enumeration<String> doGetAttributeNames();

	protected abstract void doClearAttributes();

	protected final void notifyBindingListeners(String name, Object removedValue) {
		if (removedValue != null && removedValue instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) removedValue).valueUnbound(new HttpSessionBindingEvent(this, name, removedValue));
		}
	}

	protected final void notifyBindingListeners(String name, Object previousValue, Object newValue) {
		if (previousValue != null && previousValue instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) previousValue).valueUnbound(new HttpSessionBindingEvent(this, name, previousValue));
		}
		if (newValue instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) newValue).valueBound(new HttpSessionBindingEvent(this, name, newValue));
		}
	}

	/**
	 * A replaced event carries the old value, and an added event carries the new one.
	 */
	protected final void notifyAttributeListeners(String name, Object previousValue, Object newValue) {
		HttpSessionBindingEvent httpSessionbindingEvent;
		boolean replaced = previousValue != null;

		if (replaced) {
			httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, previousValue);
			notifyAttributeReplacedEvent(httpSessionbindingEvent);
		} else {
			httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, newValue);
			notifyAttributeAddedEvent(httpSessionbindingEvent);
		}
	}

	/**
	 * Requires the config to be a SessionConfigImpl; a null listener is skipped.
	 */
	protected final void notifySetMaxInactiveIntervalZero() {
		JeusSessionManagerListener listener = ((SessionConfigImpl) sessionConfig).getJeusSessionManagerListener();
		if (listener != null) {
			listener.onSetMaxInactiveIntervalSetZero(this);
		}
	}

	protected final void notifyAttributeListeners(String name, Object removedValue) {
		if (removedValue != null) {
			HttpSessionBindingEvent httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, removedValue);
			notifyAttributeRemovedEvent(httpSessionbindingEvent);
		}
	}

	protected void notifyAttributeRemovedEvent(HttpSessionBindingEvent httpSessionbindingEvent) {
		for (HttpSessionAttributeListener listener : sessionConfig.getHttpSessionAttributeListeners()) {
			listener.attributeRemoved(httpSessionbindingEvent);
		}
	}

	protected void notifyAttributeReplacedEvent(HttpSessionBindingEvent httpSessionbindingEvent) {
		for (HttpSessionAttributeListener listener : sessionConfig.getHttpSessionAttributeListeners()) {
			listener.attributeReplaced(httpSessionbindingEvent);
		}
	}

	protected void notifyAttributeAddedEvent(HttpSessionBindingEvent httpSessionbindingEvent) {
		for (HttpSessionAttributeListener listener : sessionConfig.getHttpSessionAttributeListeners()) {
			listener.attributeAdded(httpSessionbindingEvent);
		}
	}

	public String getInternalId() {
		return internalId;
	}

	/**
	 * getId returns this routed form, while the internal id stays unaugmented.
	 */
	public String getExternalId() {
		return sessionConfig.getRouter().augment(internalId);
	}

	/**
	 * The three login methods always throw here; a session manager that supports the service must
	 * override them.
	 */
	@Override
	public boolean requestLogout(String userId, String sessionId) {
		throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
	}

	public String requestLoginSessionId(String userID) {
		throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
	}

	@Override
	public boolean requestLogin(String attributeName, String userId) {
		throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
	}

	public abstract void writeSession(OutputStream outputStream) throws Exception;

	public abstract int readSession(byte[] buf, int offset, int length) throws Exception;

	/**
	 * Reads the whole array, from offset 0 for buf.length bytes.
	 */
	public int readSession(byte[] buf) throws Exception {
		return readSession(buf, 0, buf.length);
	}
	// Session Streaming Section. end.
}
