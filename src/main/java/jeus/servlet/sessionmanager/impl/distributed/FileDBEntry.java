/*
 * Holds one stored entry's key, a start value and length fixed at construction, plus its timeout,
 * last access and creation times, and decides from the last access time whether the entry has
 * expired.
 */
package jeus.servlet.sessionmanager.impl.distributed;

public final class FileDBEntry
{
	public final String key;
	public long startAdd;
	public final long length;
	private long maxInactiveInterval = -1;
	private long lastAccessedTime = -1;
	private long creationTime;

	public FileDBEntry(String key, long add, long len)
	{
		this.key = key;
		this.startAdd = add;
		this.length = len;
	}

	public void setTimeout(long timeout)
	{
		this.maxInactiveInterval = timeout;
	}

	public long getTimeout()
	{
		return this.maxInactiveInterval;
	}

	public void setLastAccessedTime(long time)
	{
		this.lastAccessedTime = time;
	}

	public long getLastAccessedTime()
	{
		return this.lastAccessedTime;
	}

	public void setCreationTime(long time)
	{
		this.creationTime = time;
	}

	public long getCreationTime()
	{
		return this.creationTime;
	}
	
	public boolean isValid()
	{
		// The long timeout is cast to int; with the default timeout of -1 this always reports
		// valid.
		return isValid((int)maxInactiveInterval);
	}

	public boolean isValid(int intervalSec)
	{
		// A last access time that was never set (-1) or a non-positive interval both count as
		// never expiring.
		if (lastAccessedTime <= 0 || intervalSec <= 0)
		{	// 설정 방법이 오류일 경우 valid로 판단한다.
			// [ MaxInactiveInterval <= 0] : no expired
			return true;
		}

		// Seconds are widened to milliseconds with 1000L; for example, an interval of 30 gives
		// 30000 ms, so an entry last touched 20000 ms ago is still valid.
		long thisInterval = System.currentTimeMillis() - lastAccessedTime;
		if(thisInterval <= (intervalSec * 1000L))
		{
			return true;
		}

		return false;
	}

}
