/*
 * Receives session-clustering messages from remote servers, decodes them into session packets and
 * routes each one by opcode to a handler that builds the reply packet. handleSessionRequest is the
 * entry point: it either records a peer's server name from a piggy-back request or decodes a
 * SessionPacket and passes it to handleSessionPacket, stopping the transport on any failure.
 * Handlers look up the target session or login manager by the packet name in managerMap, which
 * these methods populate through the register methods. remoteAddressMap maps each transport's
 * remote address to a server name and is used only to label log messages and added sessions.
 * Subclasses supply the ping, migrate, backup, fail-back, remove and dump handlers.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.packet;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.JeusPersistWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManager;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.jeus.JEUSPiggyBackRequest;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;

public abstract class DistributedPacketHandler implements SessionNetworkConstants {
	
    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	
    /**
     * Shared registry keyed by application name for session managers and by name plus "_LM" for
     * login managers, so "shop" and "shop_LM" can both be present in the same map.
     */
    protected ConcurrentHashMap managerMap;

    /**
     * Remote transport address to remote server name, filled when a piggy-back request arrives;
     * until then lookups yield null and log messages show no server name.
     */
    protected ConcurrentHashMap<String, String>  remoteAddressMap;
	/**
	 * Pending recovery requests, keyed by application name or by application name plus
	 * FAIL_BACK_PREFIX, with the requesting server as the value; registerSessionManager consumes
	 * them.
	 */
	protected ConcurrentHashMap<String, String>  dumpToBackupRequests;

	/**
	 * Appended after the application name rather than placed before it, so fail-back requests for
	 * "shop" use the key "shop_FB".
	 */
	public static final String FAIL_BACK_PREFIX = "_FB";
	
	/**
	 * A caller-supplied map is kept by reference, so managers registered through this handler are
	 * visible to whoever passed the map in.
	 */
	public DistributedPacketHandler(ConcurrentHashMap managerMap) {
		if (managerMap == null) {
			this.managerMap = new ConcurrentHashMap();
		} else {
			this.managerMap = managerMap;
		}
		dumpToBackupRequests = new ConcurrentHashMap();
		remoteAddressMap = new ConcurrentHashMap();

	}

	/**
	 * Releases the managerMap
	 */
	public void destroy() {
		// After this call, every register, unregister and lookup method dereferences a null map,
		// so none of them may be used afterwards.
		managerMap = null;
	}

   /**
	* handle a message received from a remote server
	*/
    public Object handleSessionRequest(Transport transport, Request request) {
    	
        SessionPacket receivePacket;
        // Resolved before decoding so both failure paths can name the peer in their log entry.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        try {
            // Any decoding failure, including a null or malformed message, falls into the catch
            // below.
            receivePacket = SessionPacket.recv(request.getMessage());
        } catch (Exception e) {
        	// a piggy-back request carries the remote server name instead of a session packet
        	if (request instanceof JEUSPiggyBackRequest) {
        		// The payload is taken to be the sender's server name and is remembered for this
        		// remote address; no reply is produced.
        		serverName = (String) request.getMessage();
                if (logger.isLoggable(JeusMessage_Session_Distributed._37120_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37120_LEVEL, JeusMessage_Session_Distributed._37120, serverName);
                }
                    setServerName(transport.getRemoteAddress(), serverName);
        		
        		return null;
        	}
            if (logger.isLoggable(JeusMessage_Session_Distributed._37110_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37110_LEVEL, JeusMessage_Session_Distributed._37110, serverName, new IOException("The message is null or has an invalid header length."));
            }
            try {
                // An undecodable message that is not a piggy-back request closes the connection; a
                // failure while stopping is only printed, so null is still returned.
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
            
        try {
        	// The reply bytes go back to the transport; if the handler throws, the connection is
        	// stopped and null is returned instead.
        	return handleSessionPacket(receivePacket, transport);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37110_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37110_LEVEL, JeusMessage_Session_Distributed._37110, serverName, e);
            }
            try {
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

  /**
   * handle a session packet received from a remote server
   */	
	protected ByteArray[] handleSessionPacket(SessionPacket receivePacket,
										   Transport transport) {				
        // A disconnected transport gets no reply at all, not even an error packet.
        if (!transport.isConnected()) {
            return null;
        }

        SessionPacket replyPacket = null;
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        int opcode = receivePacket.getOpcode();
        try {

            switch (opcode) {
            case PING_REQ:
                replyPacket = handlePingSession(receivePacket, transport);
                break;
            case MIGRATE_SESSION:
                replyPacket = handleMigrateSession(receivePacket, transport);
				break;
            case REMOVE_SESSION:
                replyPacket = handleRemoveSession(receivePacket, transport);
				break;                
            case FIND_SESSION:
            	replyPacket = handleFindSession(receivePacket, transport);
            	break;
            case BACKUP_SESSION:
            	replyPacket = handleBackupSession(receivePacket, transport);
            	break;
            case FAIL_BACK_SESSION:
            	replyPacket = handleFailBackSession(receivePacket, transport);
            	break;
            case REQUEST_DUMP_BACKUP:
            	replyPacket = handleRequestDumpToBackup(receivePacket, transport);
            	break;
            case REQUEST_FAIL_BACK:
            	replyPacket = handleRequestFailBack(receivePacket, transport);
            	break;
            case UPDATE_SESSION:
            	replyPacket = handleUpdateSession(receivePacket, transport);
            	break;
            
            case REQ_LOGIN:
            	replyPacket = handleRequestLogin(receivePacket, transport);
            	break;
            case REQ_LOGOUT:
            	replyPacket = handleRequestLogout(receivePacket, transport);
            	break;
            case REQ_SESSION_ID:
            	replyPacket = handleRequestSessionId(receivePacket, transport);
            	break;
            case LOGIN_INFO_BACKUP:
            	replyPacket = handleLoginInfoBackup(receivePacket, transport);
            	break;
                        
            // Unknown opcodes are answered with an EINVAL error reply instead of an exception, so
            // the peer always gets a response.
            default:
                if (logger.isLoggable(JeusMessage_Session_Distributed._37011_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37011_LEVEL, JeusMessage_Session_Distributed._37011, new String[]{serverName, Integer.toHexString(opcode), receivePacket.getName()});
                }
                replyPacket = setErrorSessionPacket(receivePacket, opcode, EINVAL);
            	break;
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37017_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37017_LEVEL, JeusMessage_Session_Distributed._37017, new String[]{serverName, Integer.toHexString(opcode), receivePacket.getName()}, e);
            }
            // Any exception from a handler becomes an EUNEXPECTED error reply on the same packet,
            // keeping the connection open; handleSessionRequest stops it only if this method
            // itself throws.
            replyPacket = setErrorSessionPacket(receivePacket, opcode, EUNEXPECTED);
        }
        
        return replyPacket.getByteArrayMessage();
	}
	
	protected SessionPacket handleUpdateSession(SessionPacket receivePacket,
			  Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[]{ serverName, Integer
							  .toHexString(259), receivePacket.getName()});
			}
			// Error code 4 is returned when the link is down and 3 when no manager is registered
			// under the packet name, the same pair used by handleFindSession.
			return setErrorSessionPacket(receivePacket, UPDATE_SESSION, 4);
		}

		JeusPersistWebSessionManager manager = (JeusPersistWebSessionManager) 
										findManagerFromPacket(receivePacket);
		
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[]{ serverName, Integer
				  .toHexString(259), receivePacket.getName()});
			}

			return setErrorSessionPacket(receivePacket, UPDATE_SESSION, 3);
		}
								
		// A flag of zero or less means the packet carries no sessions, so an empty reply is sent
		// without touching the manager.
		int flag = receivePacket.getFlag();
			
		// the flag holds the number of sessions carried by the packet
		if (flag <= 0) {
			receivePacket.setOpcode(REPLY | UPDATE_SESSION);
			receivePacket.setContents(null);
			return receivePacket;
		}
		byte[] contents = receivePacket.getContents();
		// The whole contents are handed to the manager along with the sender's server name, which
		// is null if no piggy-back request has arrived from that address.
		manager.addSession(contents, serverName);
		receivePacket.setOpcode(REPLY | UPDATE_SESSION);
		// Contents are cleared so the acknowledgement carries only the header back, not the
		// session data.
		receivePacket.setContents(null);
		return receivePacket;
	}
	
   /**
	* Find a remote session from a remote server or backup
	* by a sessionId
	*/
	protected SessionPacket handleFindSession(SessionPacket receivePacket,
									Transport transport) {

        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[]{ serverName, Integer
							  .toHexString(256), receivePacket.getName()});
			}
			return setErrorSessionPacket(receivePacket, FIND_SESSION, 4);
		}

		JeusPersistWebSessionManager manager = (JeusPersistWebSessionManager) 
										findManagerFromPacket(receivePacket);
		
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[]{ serverName, Integer
				  .toHexString(256), receivePacket.getName()});
			}

			return setErrorSessionPacket(receivePacket, FIND_SESSION, 3);
		}
				
		// Both options are independent bits of the flag; for example, a flag with only FULL_SEARCH
		// set gives fromBackup false and isFullSearch true.
		boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
		boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) != 0;
						
		// The contents are decoded with the platform default charset to get the session id.
		String sessionId = new String(receivePacket.getContents());	
		
		// The manager fills in and returns the reply itself, so this method adds no reply opcode
		// of its own.
		return manager.findSession(sessionId, receivePacket, fromBackup, isFullSearch);
	}

	protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
        
    	if (logger.isLoggable(JeusMessage_Session_Distributed._23010_LEVEL)) {
        	logger.log(JeusMessage_Session_Distributed._23010_LEVEL, JeusMessage_Session_Distributed._23010);
    	}

    	// Here a login-info backup is only logged and answered as an error reply, with its
    	// contents left in place; the other login opcodes below are answered the same way, and
    	// subclasses can override these methods.
    	receivePacket.setOpcode(EREPLY | LOGIN_INFO_BACKUP);

		return receivePacket;
	}

	protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
		
        if (logger.isLoggable(JeusMessage_Session_Distributed._23010_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._23010_LEVEL, JeusMessage_Session_Distributed._23010);
        }

        receivePacket.setOpcode(EREPLY | REQ_LOGIN);
		
		return receivePacket;
	}
	
	protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
		
        if (logger.isLoggable(JeusMessage_Session_Distributed._23010_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._23010_LEVEL, JeusMessage_Session_Distributed._23010);
        }

		
		receivePacket.setOpcode(EREPLY | REQ_LOGOUT);
		
		return receivePacket;
	}

	protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
		
        if (logger.isLoggable(JeusMessage_Session_Distributed._23010_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._23010_LEVEL, JeusMessage_Session_Distributed._23010);
        }

		
		receivePacket.setOpcode(EREPLY | REQ_SESSION_ID);
		
		return receivePacket;
	}

	/**
	 * Reuses the received packet as the reply: it adds EREPLY to the request opcode, sets the
	 * error code and drops the payload.
	 */
	protected SessionPacket setErrorSessionPacket(SessionPacket receivePacket,
								int opcode, int errorCode) {
        receivePacket.setOpcode(opcode + EREPLY);    
        receivePacket.setErrorCode(errorCode);    
        receivePacket.setContents(null);    
        return receivePacket;        
	}	

	public abstract SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport);
	
	public abstract SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport);

	public abstract SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport);

	protected abstract SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport);
	
	protected abstract SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport);
	
	public abstract SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport);
		
	protected abstract SessionPacket handleRequestDumpToBackup(SessionPacket receivePacket, Transport transport);

    /**
     * Replaces any name already stored for the address.
     */
    public void setServerName(String remoteAddress, String serverName) {
         remoteAddressMap.put(remoteAddress, serverName);
    }
 
   /**
	* register a manager to managerMap
	*/
	public void registerSessionManager(String applicationName, AbstractWebSessionManager manager) {
		// The manager is stored before pending requests are acted on, so packets that arrive while
		// recovery runs can already find it.
		managerMap.put(applicationName,	manager);			
		// Removing the entry means each stored dump-to-backup request triggers recovery only once,
		// on the first registration under that name.
		String requestedDumpBackupServer = dumpToBackupRequests.remove(applicationName);
		if (requestedDumpBackupServer != null) {
			 manager.requestRecovery(applicationName, requestedDumpBackupServer);
	   }
	   // A fail-back request stored for "shop" is found under "shop_FB" and is handled separately
	   // from, and after, a plain recovery request.
	   requestedDumpBackupServer = dumpToBackupRequests.remove(applicationName + FAIL_BACK_PREFIX);
	   if (requestedDumpBackupServer != null) {
			 manager.requestFailBack(applicationName, requestedDumpBackupServer);
	   }

	}

   /**
	* remove manager from the managerMap
	*/
	public void unRegisterSessionManager(String name) {
		managerMap.remove(name);
	}

   /**
	* find a manager from the packet
	*/
	protected Object findManagerFromPacket(SessionPacket receivePacket) {
			// A null packet or a packet without a name both resolve to null, which callers treat
			// as no manager registered.
			if (receivePacket == null) {
				return null;
			}
		
			Object smName = receivePacket.getName();		 
			if (smName != null) {
				// The packet name is used as the key unchanged, so it must equal the application
				// name given to registerSessionManager.
				return managerMap.get(smName);
			}
			return null;
	 }

   /**
	* registers a login manager to the managerMap
	*/
	public void registerLoginManager(String name, JeusLoginManager loginManager) {
			
		// The "_LM" suffix keeps login managers apart from a session manager registered under the
		// same name.
		managerMap.put(name + "_LM", loginManager);			
	}

   /**
	* removes a login manager from the managerMap
	*/
	public void unRegisterLoginManager(String name) {
		managerMap.remove(name + "_LM");
	}

   /**
	* finds a login manager from the packet
	*/
	protected JeusLoginManager findLoginManagerFromPacket(SessionPacket receivePacket) {

	 if (receivePacket == null) {
		 return null;
	 }
	 // There is no null check on the name, so a nameless packet looks up the key "null_LM" through
	 // string concatenation.
	 return (JeusLoginManager)managerMap.get(receivePacket.getName() + "_LM");
	}

   /**
	* gets a login manager from the managerMap
	*/
	public JeusLoginManager getLoginManager(String name) {
	 // Without this check, a null name would concatenate to "null_LM" and could match an entry
	 // stored under the name "null".
	 if (name == null) {
		 return null;
	 }
	 return (JeusLoginManager)managerMap.get(name + "_LM");
	}



}
