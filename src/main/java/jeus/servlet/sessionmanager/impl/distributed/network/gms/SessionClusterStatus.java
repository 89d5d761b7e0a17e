/*
 * Numeric states for cluster members, from 0 to 6, with STATUS giving each state's name for
 * logging by index.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.gms;

public interface SessionClusterStatus {
	int NONE = 0;
	int JOIN = 1;
	int READY = 2;
	int FAIL = 3;
	int REJOIN = 4;
	int DOWN = 5;
	int STOP = 6;

	String STATUS[] = { "NONE", "JOIN", "READY", "FAIL", "REJOIN", "DOWN", "STOP" };

}
