/*
 * Web session that holds its data in one of two forms: a ByteArraySessionImpl with raw bytes, or a
 * live attribute map once activateSession has parsed those bytes. Attribute reads set the
 * getAccess flag, and sets or removals set the update flag. The byte layout is the session times,
 * then an int attribute count, then the serialized attributes. writeSession, readSession,
 * writeContent and readContent produce or parse all or part of that layout, each while locked on
 * the attributes map. Login, logout and login-id lookups go to the distributed session manager
 * after an expiry check.
 */
package jeus.servlet.sessionmanager.impl.distributed.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.sessionmanager.impl.distributed.JeusDistributedWebSessionManager;
import jeus.servlet.sessionmanager.session.JeusAbstractWebSession;
import jeus.sessionmanager.util.SessionByteArrayInputStream;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

/**
 * distributed session manager에서 사용하는 WebSession 객체
 */
public class JeusDistributableWebSession extends JeusAbstractWebSession {
	/**
	 * internal byte array implementation of JeusDistributableWebSession
	 */
	private ByteArraySessionImpl byteSession;
	/**
	 * sets getAccess when getAttribute method have been called.
	 */
	private boolean getAccess;
	
	/**
	 * SessionConfig을 가지고 JeusDistributableWebSession을 생성한다.
	 *  
	 * @param sessionConfig
	 */
	public JeusDistributableWebSession(SessionConfig sessionConfig) {
		super(sessionConfig);
	}

	protected Object doGetAttribute(String name){
		setGetAccess(true);
		return super.doGetAttribute(name);
	}
	
	protected Object doRemoveAttribute(String name){
		setNeedUpdate(true);
		return super.doRemoveAttribute(name);
	}
	
	protected Object doSetAttribute(String name, Object value){
		setNeedUpdate(true);
		return super.doSetAttribute(name, value);
	}
	
	public ByteArraySessionImpl getByteSession() {
		return byteSession;
	}

	/**
	 * The id and the four times are copied from the byte session so they are reported before
	 * activation. Passing null only clears the field.
	 */
	public void setByteSession(ByteArraySessionImpl byteSession) {
		this.byteSession = byteSession;
		if(byteSession != null){
			setSessionId(byteSession.getInternalId());
			// creation time
			// last accessed time
			// this accessed time
			// max inactive interval
			initializeTimes(byteSession.getCreationTime(), 
					        byteSession.getLastAccessedTime(), 
					        byteSession.getThisAccessedTime(), 
					        byteSession.getMaxInactiveInterval());
		}
	}

	/**
	 * byteSession였던 internal객체를 가지고 와서 serialized content를 읽는다.
	 */
	public boolean activateSession() throws Exception {
		// The field is cleared in the finally block even when parsing throws, so activation is
		// attempted only once and later writes serialize the attribute map. The true result only
		// means a byte session was present.
		if(byteSession != null){
			try{
				byte[] bytesData = byteSession.getBytesData();
				if(bytesData != null){
			        readContent(bytesData, 0, bytesData.length);
				}
			}finally{
			    byteSession = null;
			}
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * bytes[]로 부터 session의 정보를 읽어들인다.
	 * @param inputBytes
	 * @throws Exception 
	 */
	public int readContent(byte[] inputBytes, int offset, int length) throws Exception{
	    int count = 0;
        
        synchronized (attributes) {
        	DataInputStream dataInputStream = null;        
        	try{
        			SessionByteArrayInputStream sbais = new SessionByteArrayInputStream(inputBytes, offset, length);
					dataInputStream = new DataInputStream(sbais);
					count += internalReadContent(sbais, dataInputStream);
        	}catch (Exception e) {
        		// A failed parse clears the map so no partial attribute set is left behind, and
        		// the exception goes on to the caller.
        		attributes.clear();
   		   		throw e;
        	}finally{
        		try{
        			if(dataInputStream != null) dataInputStream.close();
        		}catch(IOException ie){
        		}
        	}
        }	// end synchronized block
		return count;
	}
	
	public void writeSession(OutputStream outputStream) throws Exception {
		synchronized(attributes)
		{
			// Only SessionByteArrayOutputStream is accepted, because internalWriteContent writes
			// the attribute count back at an earlier offset.
			if((outputStream instanceof SessionByteArrayOutputStream) == false){
				throw new Exception(outputStream + " is not supported in DistributableWebSession");
			}
				
			SessionByteArrayOutputStream sbaos = (SessionByteArrayOutputStream)outputStream;
			DataOutputStream dataOutputStream = null;
			
			try{
				dataOutputStream = new DataOutputStream(sbaos);
				// creation time
				// last accessed time
				// this accessed time
				// max inactive interval
				writeSessionTimes(dataOutputStream);
				ByteArraySessionImpl byteSession = getByteSession();
				// Before activation the stored bytes are copied as they are, in the
				// count-then-attributes layout internalReadContent parses. A null array is written
				// as a count of 0, meaning no attributes.
				if(byteSession != null){
					// this session has not been activated yet.
					// now we can directly send serialized byte array.
					byte[] data = byteSession.getBytesData();
					if(data != null){
						dataOutputStream.write(data);
					}else{
						dataOutputStream.writeInt(0);
					}
				}else{
					internalWriteContent(sbaos, dataOutputStream);
				}
			}finally{
			    try{
			            if(dataOutputStream != null) dataOutputStream.close();
			    }catch(IOException ie){
			    }   
			}
		}
	}
	
	public int readSession(byte[] inputBytes, int offset, int length) throws Exception{
		synchronized (attributes) {
			int count = 0;
			DataInputStream dataInputStream = null;
			
			try{
				SessionByteArrayInputStream sbais = new SessionByteArrayInputStream(inputBytes, offset, length);
				dataInputStream = new DataInputStream(sbais);
				// creation time
				// last accessed time
				// this accessed time
				// max inactive interval
				count += readSessionTimes(dataInputStream);
			    // Example: when length covers only the session times, count reaches length here
			    // and the attribute map is left untouched.
			    if (count >= length)
			    	return count;
				count += internalReadContent(sbais, dataInputStream);
			} catch(Exception e){
				attributes.clear();
				throw e;
			} finally {
			    try{
			    	if(dataInputStream != null) 
			    		dataInputStream.close();
			    }catch(IOException ie){
			    
			    }   
			}
			return count;
		}
	}
	
	/**
	 * The count is not known until the attributes are written, so a 0 placeholder goes first and
	 * is overwritten in place. Example: if the stream holds 40 bytes, bytes 40 to 43 get 0, the
	 * attributes follow, and writeInt(40, n) stores the real count n there.
	 */
	protected void internalWriteContent(SessionByteArrayOutputStream sbaos, DataOutputStream dataOutputStream) throws Exception {
		int attributeCntOffset = sbaos.getCount();
		dataOutputStream.writeInt(0);
		int attrCount = serAttributes.serialize(sbaos, attributes);
		sbaos.writeInt(attributeCntOffset, attrCount);
	}
	
	/**
	 * Returns the bytes consumed: 4 for the count, plus the distance getPos moved during
	 * deserialization. A count of 0 or less reads nothing more and returns 4.
	 */
	protected int internalReadContent(SessionByteArrayInputStream sbais, DataInputStream dataInputStream) throws Exception {
		int count = 0;
		
		int attrCount = dataInputStream.readInt();
		count += 4;
		if (attrCount > 0) {
			int startPos = sbais.getPos();
			serAttributes.deserialize(sbais, attrCount, attributes);
			count += sbais.getPos() - startPos;
		}
		
		return count;
	}
	
	/** 
	 * request login to the session manager.
	 * removes the attribute if the login request fails.
	 * */
	public boolean requestLogin(String attrName, String userID) throws RuntimeException {
		// An expired session throws IllegalStateException, and without a manager the result is
		// false. On refusal the named attribute is removed straight from the map, not through
		// doRemoveAttribute.
		checkExpire();
		
		JeusDistributedWebSessionManager manager = 
			(JeusDistributedWebSessionManager)sessionConfig.getWebSessionManager();
			
		if(manager == null)
			return false;
	
		if(manager.requestLogin(userID, getInternalId()) == false) {
			if(attrName != null)
				attributes.remove(attrName);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * request logout to the session manager.
	 * */
	public boolean requestLogout(String userID, String sessionID) throws IllegalStateException {
		checkExpire();
		
		JeusDistributedWebSessionManager manager = 
			(JeusDistributedWebSessionManager)sessionConfig.getWebSessionManager();

		if(manager == null)
			return false;
		
		return manager.requestLogout(userID, getInternalId());
	}
	

	/**
	 * get User Login Session ID
	 * @param userID
	 * @throws IllegalStateException
	 */
	public String requestLoginSessionId(String userID) throws IllegalStateException {
		checkExpire();
		
		JeusDistributedWebSessionManager manager = 
			(JeusDistributedWebSessionManager)sessionConfig.getWebSessionManager();
		
		if(manager == null)
			return null;
			
		return manager.requestLoginSessionId(userID); 
	}
	
	private void checkExpire() throws IllegalStateException {
		if (isExpired())
		    throw new IllegalStateException("Session is already invalidated.");
	}
	
	/**
	 * Example: currentTime 10000, last access 4000 and passivationTo 5000 give 6000 > 5000, so
	 * true. Exactly 5000 elapsed gives false, and a negative passivationTo always gives false.
	 */
	public boolean checkPassivation(long currentTime, long passivationTo) {
		if(isExpired()){
			// 이미 죽은 녀석을 단순히 passivation으로 오인해서
			return false;
		}else{
			if(passivationTo >= 0 ){
				long thisInterval = currentTime - getLastAccessedTime();
				if(thisInterval > passivationTo){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
	}
	
	/**
	 * attribute 내용만 outputStream에 쓴다.
	 * @param outputStream
	 * @throws Exception
	 */
	public void writeContent(OutputStream outputStream) throws Exception {
		// Writes only the attribute count and attributes, without the session times, in the layout
		// readContent parses.
		if((outputStream instanceof SessionByteArrayOutputStream) == false){
			throw new Exception(outputStream + " is not supported in WebSession");
		}
		
		SessionByteArrayOutputStream sbaos = (SessionByteArrayOutputStream)outputStream;
		synchronized (attributes) 
		{
			DataOutputStream dataOutputStream = null;
			try{
				dataOutputStream = new DataOutputStream(outputStream);
				internalWriteContent(sbaos, dataOutputStream);
			}finally{
               try{
                      if(dataOutputStream != null) dataOutputStream.close();
               }catch(IOException ie){
               }
			}
		}
	}

	/**
	 * whether getAttribute method has been called.
	 */
	public boolean getAccess() {
		// Set by doGetAttribute and not cleared by this class; callers reset it with setGetAccess.
		return getAccess;
	}

	/**
	 * sets getAccess when getAttribute method have been called.
	 * @param getAccess
	 */
	public void setGetAccess(boolean getAccess) {
		this.getAccess = getAccess;
	}
}
