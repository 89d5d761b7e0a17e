/*
 * A serializable, read-only snapshot of a session's id, times, inactivity limit and attribute
 * names. It is filled from a live WebSession, a FileDBEntry or raw values. Each update overwrites
 * every field, so one instance can be refreshed in place. The mutators, attribute value getters,
 * invalidate, getServletContext and getSessionContext always throw RuntimeException, and isNew
 * always reports false.
 */
package jeus.servlet.sessionmanager.session;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import jeus.servlet.sessionmanager.impl.distributed.FileDBEntry;
import jeus.sessionmanager.util.SessionManagerUtil;
import jeus.spi.servlet.sessionmanager.session.WebSession;

public class MonitorableSession implements HttpSession, Serializable {
	private static final long serialVersionUID = -5966485945316087110L;

	private String sessionId;
	private long creationTime;
	private long lastAccessedTime;
	private int inactiveInterval;

	private List<String> attrNames;
	
	public MonitorableSession() {
	}
	
	public MonitorableSession(WebSession source) {
		update(source);
	}
	
	public MonitorableSession(FileDBEntry source) {
		update(source);
	}
	
	/**
	 * Leaves attrNames null, so both name getters return null.
	 */
	public MonitorableSession(String sessionId, long creationTime, long lastAccessed, int  inActiveInterval) {
		this.sessionId = sessionId;
		this.creationTime = creationTime;
		this.lastAccessedTime = lastAccessed;
		this.inactiveInterval = inActiveInterval;
	}
	
	
	public void update(WebSession source) {
		this.sessionId = source.getId();
		this.creationTime = source.getCreationTime();
		this.lastAccessedTime = source.getLastAccessedTime();
		this.inactiveInterval = source.getMaxInactiveInterval();
		// Names are copied into a list at update time, so later changes to the source are not
		// reflected.
		this.attrNames = Collections.list(source.getAttributeNames());
	}

	public void update(FileDBEntry source) {
		this.sessionId = source.key;
		this.creationTime = source.getCreationTime();
		this.lastAccessedTime = source.getLastAccessedTime();
		// The timeout is narrowed to an int for the inactivity limit.
		this.inactiveInterval = SessionManagerUtil.safeCasting(source.getTimeout());
		// Names are not taken from a file entry; null here, not an empty list, marks them as
		// unknown.
		this.attrNames = null;
	}

	public long getCreationTime () {
		return this.creationTime;
	}

	public String getId () {
		return this.sessionId;
	}

	@Override
	public long getLastAccessedTime() {
		return this.lastAccessedTime;
	}	
	
	public boolean isNew() {
		return false;
	}
	
	public Enumeration<String> getAttributeNames() {
		// Returns null rather than an empty enumeration when names were never captured.
		if(attrNames == null) {
			return null;
		}
		return Collections.enumeration(attrNames);
	}

	public String[] getValueNames() {
		if(attrNames == null) {
			return null;
		}
		return attrNames.toArray(new String[0]);
	}

	public ServletContext getServletContext() {
		throw new RuntimeException("method is not supported");
	}

	public void setMaxInactiveInterval(int interval)
	{
		throw new RuntimeException("method is not supported");
	}

	public int getMaxInactiveInterval()
	{
		return this.inactiveInterval;
	}

	@Deprecated
	public HttpSessionContext getSessionContext()
	{
		throw new RuntimeException("method is not supported");
	}

	public Object getAttribute( String name)
	{
		throw new RuntimeException("method is not supported");
	}

	public Object getValue( String name)
	{
		throw new RuntimeException("method is not supported");
	}

	public void setAttribute( String name, Object value)
	{
		throw new RuntimeException("method is not supported");
	}

	public void putValue( String name, Object value)
	{
		throw new RuntimeException("method is not supported");
	}

	public void removeAttribute( String name)
	{
		throw new RuntimeException("method is not supported");
	}

	public void removeValue( String name)
	{
		throw new RuntimeException("method is not supported");
	}

	public void invalidate()
	{
		throw new RuntimeException("method is not supported");
	}
}
