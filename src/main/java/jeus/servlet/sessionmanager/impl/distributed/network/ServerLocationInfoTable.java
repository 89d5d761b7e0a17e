/*
 * Assigns each server a backup server, preferring a backup in a different location. The
 * constructor groups the servers into a grid: columns are the distinct locations in sorted order,
 * and rows are each location's servers in input order. getBackupTable reads the grid row by row to
 * build a ring in which each server backs up to the next one. It then gives each server left out
 * of the ring the candidate with the lowest backup count. The ServerLocationInfo objects are the
 * caller's own, and their backup counts are raised through increaseBackupCount as backups are
 * assigned.
 */
package jeus.servlet.sessionmanager.impl.distributed.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ServerLocationInfoTable {
	
	/**
	 * initRowSize is the grid height, the largest number of servers in any one location.
	 * initColumnSize is the grid width, the number of distinct locations.
	 */
	int initRowSize;
	int initColumnSize;
	private ArrayList sortedServerRoutingInfoList;
	/**
	 * Indexed first by column (location, in sorted order), then by row (that location's servers,
	 * in input order).
	 */
	private ArrayList<ArrayList<ServerLocationInfo>> serversLocationInfoMap = new ArrayList<ArrayList<ServerLocationInfo>>();
	
	public ServerLocationInfoTable(List sortedServerRoutingInfoList) {
		this.sortedServerRoutingInfoList = new ArrayList(sortedServerRoutingInfoList);
		int nodeSize = 0;
		
		List locationList = new ArrayList();
		Iterator iter = sortedServerRoutingInfoList.iterator();
		while(iter.hasNext()) {
			ServerLocationInfo info = (ServerLocationInfo)iter.next();
			String location = info.getLocation();
			if(!locationList.contains(location)) {
				locationList.add(location);
				nodeSize++;
			}
		}
		
		// Locations are sorted into lexicographic String order, so column order does not follow
		// the order in which locations first appear.
		locationList = sortList(locationList);
		
		int biggestServerSize = 0;
		Iterator iter1 = locationList.iterator();
		while(iter1.hasNext()) {
			String targetLocation = (String)iter1.next();
			int localServerSize = 0;
			ArrayList<ServerLocationInfo> locationServers = new ArrayList<ServerLocationInfo>();
			Iterator serverIter = sortedServerRoutingInfoList.iterator();
			while(serverIter.hasNext()) {
				ServerLocationInfo info = (ServerLocationInfo)serverIter.next();
				String location = info.getLocation();
				if(targetLocation.equals(location)) {
					locationServers.add(info);
					localServerSize++;
				}
			}
			serversLocationInfoMap.add(locationServers);
			if(biggestServerSize < localServerSize) {
				biggestServerSize = localServerSize;
			}
		}
		initRowSize = biggestServerSize;
		initColumnSize = nodeSize;
	}
	
	public Hashtable getBackupTable() {
		ArrayList mainCircleList = new ArrayList();
		ServerLocationInfo firstData = getTableData(0,0);
		int beforeColumn = Integer.MAX_VALUE;
		// Scans row by row, left to right, and adds each present cell. The scan stops when two
		// consecutive cells come from the same column, meaning only one location still has servers
		// at this depth. Example: A holds a1 and a2, B holds b1. Row 0 adds a1 and b1, row 1 adds
		// a2, giving a1, b1, a2.
		for(int row = 0; row < initRowSize; row++) {
			for(int column = 0; column < initColumnSize; column++) {
				ServerLocationInfo data = getTableData(column,row);
				if(data != null) {
					if(beforeColumn == column) {
						row = initRowSize;
						break;
					} else {
						beforeColumn = column;
						mainCircleList.add(data);
					}
				}
			}
		}
		//Remove duplicate server.
		//This case is "origin and replica is tail and head" case.
		ServerLocationInfo lastData = (ServerLocationInfo)mainCircleList.get(mainCircleList.size()-1);
		// Consecutive ring entries always differ in location, so dropping a last entry that shares
		// the first entry's location keeps the wrap from pairing two servers of one location. In
		// the example a2 is removed, leaving a1 to b1 to a1. With only one location, the list
		// becomes empty and every server is handled by the loop below.
		if(firstData.getLocation().equals(lastData.getLocation())) {
			mainCircleList.remove(lastData);
		}
		Hashtable circleTable = makeCircularTable(mainCircleList);
		int positionCounter = 0;
		Iterator iter = sortedServerRoutingInfoList.iterator();
		while(iter.hasNext()) {
			ServerLocationInfo serverLocationInfo = (ServerLocationInfo)iter.next();
			//If the server is in mainCircle, then skip.
			if(!mainCircleList.contains(serverLocationInfo)) {
				//If number of the server who is not in mainCircle is odd number,
				//then system find backup in ascending order otherwise system find backup in descending order.
				Boolean isForward = positionCounter % 2 == 0 ? true : false;
				//prefer to find backup node in different location. When none in other locations are available, select same location one
				ServerLocationInfo backupServerLocationInfo = chooseBackupServerRoutingInfo(isForward, serverLocationInfo, sortedServerRoutingInfoList);
				// The result is null only when no other server object is in the list, and then the
				// server gets no entry.
				if(backupServerLocationInfo != null) {
					backupServerLocationInfo.increaseBackupCount();
					circleTable.put(serverLocationInfo.getServerName(),backupServerLocationInfo.getServerName());
				}
				// Counts only the servers outside the ring, so these alternate between forward and
				// backward selection. In the example, a2 is first, so it goes forward and takes
				// b1, whose count is already 1 from the ring.
				positionCounter++;
			}
		}
		
		return circleTable;
	}
	
	private ServerLocationInfo chooseBackupServerRoutingInfo(Boolean isForward, ServerLocationInfo targetServerLocationInfo, List sortedServerLocationInfoList) {
		ServerLocationInfo backupServerInfo = null;
		List sameLocationServers = new ArrayList();
		List otherLocationServers = new ArrayList();
		Iterator iter = sortedServerLocationInfoList.iterator();
		while(iter.hasNext()) {
			ServerLocationInfo serverLocationInfo = (ServerLocationInfo)iter.next();
			if(targetServerLocationInfo == serverLocationInfo) {
				//skip if serverLoctionInfo is same as the target. (origin server itself);
				continue;
			} else {
				if(serverLocationInfo.getLocation().equals(targetServerLocationInfo.getLocation())) {
					sameLocationServers.add(serverLocationInfo);
				} else {
					otherLocationServers.add(serverLocationInfo);
				}
			}
		}
		
		// Same-location servers are used only when no server in another location exists, whatever
		// their backup counts.
		if(otherLocationServers.isEmpty()) {			
			backupServerInfo = chooseBackupServerWithCount(isForward, sameLocationServers);
		} else {
			backupServerInfo = chooseBackupServerWithCount(isForward, otherLocationServers);
		}
		return backupServerInfo;
	}

	private ServerLocationInfo chooseBackupServerWithCount(
			Boolean isForward, List serverRoutingInfoList) {
		ServerLocationInfo backupServerLocationInfo = null;
		Iterator iter = serverRoutingInfoList.iterator();
		while(iter.hasNext()) {
			ServerLocationInfo targetLocationInfo = (ServerLocationInfo)iter.next();
			// Forward keeps the first of the servers tied for the lowest count (strict >).
			// Backward keeps the last of them (>=). Alternating calls therefore spread ties across
			// both ends of the list.
			if(isForward) {
				//if backup is already selected, then compare its backupCount.
				if(backupServerLocationInfo == null || (backupServerLocationInfo.getBackupCount() > targetLocationInfo.getBackupCount())) {
					backupServerLocationInfo = targetLocationInfo;
				}
			} else {
				//if backup is already selected, then compare its backupCount.
				if(backupServerLocationInfo == null || (backupServerLocationInfo.getBackupCount() >= targetLocationInfo.getBackupCount())) {
					backupServerLocationInfo = targetLocationInfo;
				}
			}
		}
		return backupServerLocationInfo;
	}
	
	private Hashtable makeCircularTable(List sortedServers) {
		Hashtable circularTable = new Hashtable();
		// An empty list gives an empty table. A one-element list maps that server to itself and
		// raises its own count.
		if(sortedServers.size() < 1) {
			return circularTable;
		}
		for(int i = 0; i + 1 < sortedServers.size(); i++) {
			ServerLocationInfo primary = (ServerLocationInfo)sortedServers.get(i);
			ServerLocationInfo backup = (ServerLocationInfo)sortedServers.get(i+1);
			circularTable.put(primary.getServerName(),backup.getServerName());
			backup.increaseBackupCount();
		}
		ServerLocationInfo last = (ServerLocationInfo)sortedServers.get(sortedServers.size()-1);
		ServerLocationInfo first = (ServerLocationInfo)sortedServers.get(0);
		// Closes the ring by mapping the last server back to the first.
		circularTable.put(last.getServerName(),first.getServerName());
		first.increaseBackupCount();
		return circularTable;
	}
	
	public ServerLocationInfo getTableData(int targetColumn, int targetRow) {
		// A column or row past the edge of the grid returns null, which getBackupTable treats as
		// an empty cell.
		if(serversLocationInfoMap.size()<=targetColumn) {
			return null;
		}
		ArrayList<ServerLocationInfo> targetMachineServers = serversLocationInfoMap.get(targetColumn);
		if(targetMachineServers == null || targetMachineServers.isEmpty()) {
			return null;
		}
		
		if(targetMachineServers.size()>targetRow) {
			return targetMachineServers.get(targetRow);
		} else {
			return null;
		}
	}
	
	private List sortList(List target) {
		Object[] objs = target.toArray();
		// Needs the elements to be mutually Comparable; here they are the location Strings.
		Arrays.sort(objs);
		List sortedList = new ArrayList();
		for(int i = 0; i < objs.length; i++) {
			sortedList.add(objs[i]);
		}
		objs = null;
		return sortedList;
	}
}
