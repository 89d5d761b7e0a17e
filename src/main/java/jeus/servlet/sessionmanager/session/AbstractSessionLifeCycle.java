/*
 * Holds a session's timing state (creation time, previous and current access times, and the
 * inactivity limit in seconds) plus a one-way expired flag. It also streams the times in a fixed
 * binary layout. Once destroy sets the flag, the creation, last-access and this-access getters and
 * setMaxInactiveInterval throw IllegalStateException. getMaxInactiveInterval and the two
 * access-time setters keep working.
 */
package jeus.servlet.sessionmanager.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AbstractSessionLifeCycle {
	protected long creationTime;
	protected long lastAccessedTime;
	protected long thisAccessedTime;
	protected int maxInactiveInterval;
	/**
	 * Volatile so a destroy on one thread is seen by readers on others; being private and set only
	 * by destroy, it never returns to false.
	 */
	private volatile boolean expired;

	public void initializeTimes(long creationTime, long lastAccessedTime, long thisAccessedTime, int secondsInterval) {
		this.creationTime = creationTime;
		this.lastAccessedTime = lastAccessedTime;
		this.thisAccessedTime = thisAccessedTime;
		this.maxInactiveInterval = secondsInterval;
	}

	/**
	 * Idempotent: repeat calls return early and change nothing.
	 */
	public void destroy() {
		if (expired) {
			return;
		}

		expired = true;
	}
	
	public final boolean isExpired() {
		return this.expired;
	}
	
	public final long getCreationTime() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		
		return creationTime;
	}

	public final long getLastAccessedTime() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		
		return lastAccessedTime;
	}
	
	public final int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public final void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}
	
	public final void setThisAccessedTime(long thisAccessedTime) {
		this.thisAccessedTime = thisAccessedTime;
	}
	
	public final long getThisAccessedTime() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		
		return thisAccessedTime;
	}
	
	public void setMaxInactiveInterval(int secondsInterval) {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}
		
		this.maxInactiveInterval = secondsInterval;
	}
	
	/**
	 * Reads 8 + 8 + 8 + 4 = 28 bytes in the order last, this, creation, interval and returns that
	 * count. The order must match writeSessionTimes. The expired flag is neither read nor changed.
	 */
	public final int readSessionTimes(DataInputStream dataInputStream) throws Exception {
		int count = 0;

		lastAccessedTime = dataInputStream.readLong();
		count += 8;
		thisAccessedTime = dataInputStream.readLong();
		count += 8;
		creationTime = dataInputStream.readLong();
		count += 8;

		maxInactiveInterval = dataInputStream.readInt();
		count += 4;
		
		return count;
	}
	
	/**
	 * Writes the same 28-byte layout readSessionTimes expects; reordering either side breaks round
	 * trips.
	 */
	public final void writeSessionTimes(DataOutputStream dataOutputStream) throws Exception {
		dataOutputStream.writeLong(lastAccessedTime);
		dataOutputStream.writeLong(thisAccessedTime);
		dataOutputStream.writeLong(creationTime);

		dataOutputStream.writeInt(maxInactiveInterval);
	}
}
