package jeus.servlet.sessionmanager.impl.distributed.session;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import jeus.servlet.sessionmanager.session.AbstractSessionLifeCycle;
import jeus.servlet.sessionmanager.util.JeusSessionManagerUtil;

/**
 * 세션 데이타가 byte[]로 대어지는 형태의 구현 클래스
 */
public class ByteArraySessionImpl extends AbstractSessionLifeCycle {
    /**
     * Body bytes follow the fixed header on the wire: int total length, int id length, id bytes,
     * then session times.
     */
    private byte[] bytesData = null;

	/**
	 * Session의 전체 길이를 가지고 있는 변수.
	 * readSession메소드에서 초기화되고, destroy되거나 setBytesData로 데이타가 바뀔 때 0이 된다.
	 * 이 값이 0 이하이면 writeSession에서 길이를 다시 계산한다.
	 * 
	 */
	private int sessionLen = 0;
	
	/**
	 * internal session id
	 */
	protected String internalId;
		
	/**
	 * set identity of session
	 * @param id
	 */
	public final void setSessionId(String id){
		internalId = id;
	}
	
	/**
	 * get identity of session
	 */
	public String getInternalId(){
		return internalId;
	}

	/**
	 * Returns true only for a live session whose idle time is strictly greater than passivationTo.
	 * For example, with last access 1000, now 5000 and passivationTo 4000, the result is false. A
	 * negative passivationTo disables passivation.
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
	 * byte[]로 부터 session의 정보를 읽어들인다.
	 * @param inputBytes
	 * @throws Exception 
	 */
	public int readSessionBody(byte[] inputBytes) throws Exception{
		int count = 0;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inputBytes, 0, inputBytes.length);
		
		int byteLength = inputBytes.length;
		
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		// creation time
		// last accessed time
		// this accessed time
		// max inactive interval
		count += readSessionTimes(dataInputStream);
	
		// This layout has no length prefix or id; every byte after the times is the body. Zero
		// remaining bytes leave bytesData null.
		int remain = byteLength - count;
		
		if(remain < 0){
			throw new Exception("invalid session length");
		}
		
		byte[] data = null;
		if(remain > 0){
			// we read a part of session from stream
			data = new byte[remain];
			dataInputStream.readFully(data);
			count+= remain;
		}

		bytesData = data;
		
		return count;
	}
	
	/**
	 * byte[]로부터 세션 객체 정보를 읽어들인다.
	 * @param inputBytes
	 * @throws Exception 
	 */
    public int readSession(byte[] inputBytes) throws Exception{
        int offset = 0;
        int length = inputBytes.length;
        return readSession(inputBytes, offset, length);
    }

	/**
	 * byte[]로 부터 session의 정보를 읽어들인다.
	 * @param inputBytes
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public int readSession(byte[] inputBytes, int offset, int length) throws Exception {
		int count = 0;
		ByteArrayInputStream bis = new ByteArrayInputStream(inputBytes, offset, length);
		DataInputStream dataInputStream = new DataInputStream(bis);
		//1. read whole length of session data as an int value
		int sessionLen = dataInputStream.readInt();
		
		// A non-positive length destroys this session before throwing.
		if( sessionLen <= 0)
		{
			destroy();
			throw new Exception("invalid session length");
		}
		
		this.sessionLen = sessionLen;
		
		// 读取一个int值
		count += 4;
		int idLen = dataInputStream.readInt();
		
		// The id length is checked against the bytes actually present, so a corrupt length cannot
		// cause an oversized allocation.
		if( idLen <= 0 || idLen > bis.available())
		{
			destroy();
			throw new Exception("invalid id length");
		}
		
		count += 4;
		
		//读取会话id
		byte[] bytesId = new byte[idLen];
		dataInputStream.readFully(bytesId);
		// session id を 更新する。
		setSessionId(new String(bytesId));

		
		count += idLen; // session id length
		// creation time, last accessed time, this accessed time, max inactive interval
		count += readSessionTimes(dataInputStream);
	
		// Example: sessionLen 60 with a 4-byte id gives 4 + 4 + 4 + 28 = 40 header bytes, leaving
		// 20 body bytes.
		int remain = sessionLen - count;
		
		// Unlike the checks above, this failure throws without destroying the session.
		if(remain < 0 || remain > bis.available()){
			throw new Exception("invalid session length");
		}
		
		byte[] data = null;
		if(remain > 0){
			// we read a part of session from stream
			data = new byte[remain];
			dataInputStream.readFully(data);
			count+= remain;
		}

		bytesData = data;
		
		return count;
	}
	
	/**
	 * make this session dead
	 */
	public void destroy(){
		// Repeated calls are no-ops once the session has expired.
		if(isExpired()){
			return;
		}
		bytesData = null;
		sessionLen = 0;
		
		super.destroy();
	}
	
	/**
	 * get byte data
	 */
	public byte[] getBytesData(){
		return bytesData;
	}
	
	/**
	 * set byte data
	 * @param bytesData
	 */
	public void setBytesData(byte[] bytesData){
		this.bytesData = bytesData;
		// Zeroing the cached length makes the next writeSession recompute it for the new data.
		this.sessionLen = 0;
	}
	
	/**
	 * writeSession으로 쓰여질 세션 전체 길이를 계산한다.
	 */
	private int calculateSessionLength() throws Exception {
		int totalSessionLen = 0;
		totalSessionLen += 4; //total session data length
		String id = getInternalId();
		if(id == null){
			throw new Exception("failed to calculate session length because of invalid id");
		}
		totalSessionLen += 4; //id length
		totalSessionLen += id.length(); // id
		totalSessionLen += (4 * 7); // session times written by writeSessionTimes

		if(bytesData != null){
			totalSessionLen += bytesData.length;
		}

		return totalSessionLen;
	}
	
	/**
	 * write(send) this session to OutputStream
	 * @param outputStream
	 * @throws Exception
	 */
	public void writeSession(OutputStream outputStream) throws Exception {

		DataOutputStream dataOutputStream = null;
		
		// An existing DataOutputStream is reused, and nothing here closes the stream.
		if(outputStream instanceof DataOutputStream){
			dataOutputStream = (DataOutputStream)outputStream;
		}else{
			dataOutputStream = new DataOutputStream(outputStream);
		}
		
		// A cached length from readSession or an earlier write is reused; only setBytesData and
		// destroy reset it.
		if(sessionLen <= 0){
			//calculate whole length of this session.
			sessionLen = calculateSessionLength();
		}

		//1. write length of session data
		dataOutputStream.writeInt(sessionLen);

		String id = getInternalId();

		// If this throws, the length int is already in the stream; FailBackWork.serialize rolls
		// the stream back to its mark.
		if(id == null){
			throw new Exception("invalid id");
		}

		dataOutputStream.writeInt(id.length());
		dataOutputStream.write(id.getBytes());
		
		// creation time
		// last accessed time
		// this accessed time
		// max inactive interval
		writeSessionTimes(dataOutputStream);
		if(bytesData != null){
			dataOutputStream.write(bytesData);
		}
	}
	
	/**
	 * Returns false once whole idle seconds reach the max interval. For example, 1800 s idle with
	 * a max of 1800 is invalid. A max of 0 or less never expires the session.
	 */
	public boolean validate(){
		if(isExpired()){
			return false;
		}else{
			int maxInactiveInterval = getMaxInactiveInterval();
			if(maxInactiveInterval > 0){
				// 5. check current time based on last accessed time and session interval
				long intervalInSec = (System.currentTimeMillis() - getLastAccessedTime()) / 1000;
				int thisInterval = JeusSessionManagerUtil.safeCasting(intervalInSec);

				if(thisInterval >= maxInactiveInterval){
					return false;
				}
			}else{
				//Session MaxInterval가 0 이하일경우. 점검이 안됀다.
				//this enables all session exist forever
			}
		}
		
		return true;
	}
	
}
