/*
 * Orders sessions by last accessed time, oldest first, through one shared stateless instance.
 */
package jeus.servlet.sessionmanager.session;

import java.util.Comparator;

import javax.servlet.http.HttpSession;

public class SessionLastAccessTimeComparator implements Comparator<HttpSession> {
	private static final SessionLastAccessTimeComparator SINGLETON = new SessionLastAccessTimeComparator();
	
	private SessionLastAccessTimeComparator() {
	}
	
	public static SessionLastAccessTimeComparator getInstance() {
		return SINGLETON;
	}
	
	@Override
	public int compare(HttpSession o1, HttpSession o2) {
		long thisVal = o1.getLastAccessedTime();
		long anotherVal = o2.getLastAccessedTime();

		// Compares rather than subtracts, so large gaps cannot overflow the int result.
		return thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1);
	}

}
