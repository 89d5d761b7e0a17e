/*
 * Keeps attributes in two tiers: a live map of objects and a table of serialized forms. An object
 * is moved from the table into the map the first time it is read. Every hook locks the live map,
 * so the tiers change together. backupSessions serializes the map into the table and then removes
 * each name that call returns through the public path, firing the usual listener events.
 */
package jeus.servlet.sessionmanager.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionContext;

import jeus.sessionmanager.util.SerializedObjectTable;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.collections.LazyAllocHashtable;

public abstract class JeusAbstractWebSession extends AbstractWebSession {
	protected final transient SerializedObjectTable serAttributes;
	protected final Map<String, Object> attributes;

	protected JeusAbstractWebSession(SessionConfig sessionConfig) {
		super(sessionConfig);
		serAttributes = SerializedObjectTable.getSerializedObjectTable(true);
		attributes = new LazyAllocHashtable();
	}

	@Override
	protected void doClearAttributes() {
		synchronized (attributes) {
			attributes.clear();
		}
	}

	@Override
	protected Enumeration<String> doGetAttributeNames() {
		synchronized (attributes) {
			serAttributes.deserialize(attributes);
			// Returns a copy of the keys, so later attribute changes do not affect the
			// enumeration.
			return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
		}
	}

	@Override
	protected Object doGetAttribute(String name) {
		synchronized (attributes) {
			Object o = attributes.get(name);
			if (o != null) {
				return o;
			}
			// On a map miss, the serialized table is consulted, and a hit is cached in the map so
			// later reads skip deserializing.
			o = serAttributes.deserialize(name);
			if (o != null) {
				attributes.put(name, o);
			}
			return o;
		}
	}

	@Override
	protected Object doSetAttribute(String name, Object value) {
		Object previous;
		synchronized (attributes) {
			previous = attributes.put(name, value);
			if (previous == null) {
				// With no live value, the serialized copy counts as the previous value, so
				// listeners see a replace rather than an add.
				previous = serAttributes.deserialize(name);
			}
		}
		return previous;
	}

	@Override
	protected Object doRemoveAttribute(String name) {
		Object removedAttribute;
		synchronized (attributes) {
			removedAttribute = attributes.remove(name);
			if (removedAttribute == null) {
				removedAttribute = serAttributes.deserialize(name);
			}
		}
		return removedAttribute;			
	}

	// java.io.Serializable Section
	@Override
	public void backupSessions() {
		List<String> notSerializedNames;
		synchronized (attributes) {
			notSerializedNames = serAttributes.serialize(attributes);			
		}
		// Runs outside the lock, and each removal goes through removeAttribute so binding and
		// attribute listeners are notified.
		for (String attributeName : notSerializedNames) {
			removeAttribute(attributeName);
		}
	}
	// end. java.io.Serializable Section

	/**
	 * @deprecated Use {@link #getAttribute(String)} instead.
	 */
	@Deprecated
	public Object getValue(String name) {
		return getAttribute(name);
	}

	/**
	 * @deprecated Use {@link #setAttribute(String, Object)} instead.
	 */
	@Deprecated
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	/**
	 * @deprecated Use {@link #removeAttribute(String)} instead.
	 */
	@Deprecated
	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Deprecated
	public HttpSessionContext getSessionContext() {
		return HTTP_SESSION_CONTEXT;
	}
}
