package jeus.servlet.sessionmanager.impl.distributed.network.packet;

import java.io.IOException;
import java.io.Serializable;

import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.ByteArray;
import jeus.util.ErrorMsgManager;
import jeus.util.cnet.NetUtil;
import jeus.util.message.JeusMessage_Session_Distributed;

/**
 * Distributed Session Node와 Node간 통신에 사용하는 packet 클래스 Session Object를 servlet
 * 단에서 byte[]형태로 변환하여 전달하기 때문임
 **/
/**
 * JEUS로부터 사용되는 Session Manager는 Network Communication을 위해 DataInputStream과
 * DataOutputStream을 사용하지 않고 Jeus의 Transport Layer를 이용하며, Transport Layer가 전달할 데이터형식은
 * byte[]이다. 그런데 Transport Layer로부터 읽은 byte[] 형태의 메시지를 Session Manager가 읽을 수
 * 있는 형태로 바꾸기 위해서는 원하는 단위의 값으로 읽는 작업을 해야되는데 byte[]를 읽기 위해서는 index를 이용해 읽어야 함. 물론
 * NetUtil을 통해서도 getter method를 통해, 각각의 type에 해당하는 값을 읽을 수 있지만 이런 작업을 위해서는 더 이상의 클래스가 필요하다.
 * 별도의 클래스를 필요로 하지 않고 바로 이 클래스를 통해 각각의 type별로 쉽게 읽고 쓸 수 있도록 이 클래스의 method를 통해 대부분의
 * Session manage가 필요로 하는 일들을 얻도록 한다.
 *
 */
public class SessionPacket implements Serializable, SessionNetworkConstants {

	private static final short MAGIC_NUMBER = 0x04B4; // 1204 : jeus magic number
	private static final short PACKET_VERSION = 1;

	/**
	 * The fixed header is 20 bytes: magic and version as shorts at 0 and 2, then opcode, flag,
	 * error code and content length as ints at 4, 8, 12 and 16 (2 + 2 + 4×4 = 20). A new field
	 * must move HEADER_SIZE and the offsets together.
	 */
	public static final int HEADER_SIZE = 20;

	public static final int HEADER_OFFSET_MAGIC = 0;
	public static final int HEADER_OFFSET_VERSION = 2;
	public static final int HEADER_OFFSET_OPCODE = 4;
	public static final int HEADER_OFFSET_FLAG = 8;
	public static final int HEADER_OFFSET_ERROR = 12;
	public static final int HEADER_OFFSET_CONTENT_LENGTH = 16;

	private short magicNumber; // magic
	private short packet_version; // version
	private int opcode; // opcode
	private int flag; // 추가정보
	private int errorCode; // errorcode
	private int contentsLength;

	private String sessionManagerName; // name

	private byte[] contents; // payload

	/** Contruct SessionPacket Object **/
	public SessionPacket() {
		magicNumber = MAGIC_NUMBER;
		packet_version = PACKET_VERSION;
	}

	/**
	 * Magic and version are stored unchecked; recv calls checkMagic right after building the
	 * packet.
	 */
	public SessionPacket(short magic, short version, int opcode) {
		this.magicNumber = magic;
		this.packet_version = version;
		this.opcode = opcode;
	}

	public static SessionPacket makeSessionPacket(int opcode, String managerName) {
		SessionPacket pk = new SessionPacket();
		pk.setOpcode(opcode);
		pk.setSessionManagerName(managerName);
		pk.resetContents();
		// resetContents zeroes the flag, so the flag of 1 must be set after it, not before.
		pk.setFlag(1);
		return pk;
	}

	public static SessionPacket makeLoginInfoBackupPacket(String clusterName, int loginInfoCount, SessionByteArrayOutputStream outputStream) {
		SessionPacket pk = new SessionPacket();
		pk.setSessionManagerName(clusterName);
		pk.setOpcode(LOGIN_INFO_BACKUP);
		pk.resetContents();

		pk.setFlag(loginInfoCount);
		pk.setContents(outputStream.getByteArray());
		// The length is set after setContents because setContents takes the whole array length.
		// With a 1024-byte buffer holding 300 written bytes, the packet reports and sends only
		// 300.
		pk.setContentsLength(outputStream.getCount());
		return pk;
	}

	/**
	 * backup send session의 sessionpacket 생성
	 */
	public static SessionPacket makeSessionPacket(String managerName, int sessionCount, SessionByteArrayOutputStream backupSbaos) {
		SessionPacket pk = new SessionPacket();
		pk.setSessionManagerName(managerName);
		pk.setOpcode(BACKUP_SESSION);
		pk.resetContents();

		pk.setFlag(sessionCount);
		pk.setContents(backupSbaos.getByteArray());
		// This uses the same ordering as makeLoginInfoBackupPacket: the stream count, not the
		// array length, becomes the content length.
		pk.setContentsLength(backupSbaos.getCount());
		return pk;
	}

	public String getSessionManagerName() {
		return sessionManagerName;
	}

	public void setSessionManagerName(String sessionManagerName) {
		this.sessionManagerName = sessionManagerName;
	}

	public int getContentsLength() {
		return contentsLength;
	}

	public void setContentsLength(int length) {
		this.contentsLength = length;
	}

	public void resetContents() {
		this.contents = null;
		this.setContentsLength(0);
		this.setFlag(0);

	}

	public int getMagic() {
		return magicNumber;
	}

	public void checkMagic() throws IOException {
		if (magicNumber != MAGIC_NUMBER) {
			throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed._37037, Integer.toHexString(magicNumber)));
		}
	}

	public void checkVersion() throws IOException {
		int version = getVersion();
		if (version != PACKET_VERSION) {
			throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed._37038, new String[] { String.valueOf(version), String.valueOf(PACKET_VERSION) }));
		}
	}

	public String getName() {
		return sessionManagerName;
	}

	public void setName(String name) {
		// A null name is ignored and the previous name kept, whereas setSessionManagerName accepts
		// null.
		if (name == null) {
			return;
		}
		this.sessionManagerName = name;
	}

	static String getErrorMessage(int no) {
		// Codes outside 0 to EMAX-1 get a generic text instead of an out-of-range array index.
		if (no >= 0 && no < EMAX) {
			return ERRCODE[no];
		}
		return "unknown : " + no;
	}

	// 이 경우는 실제로 session manager가 부르는 method로써 session manager는
	// 이 메소드를 통해 opcode를 set하고 layer는 이 메소드를 통해 get하여,
	// 해당 opcode에 해당하는 session manager의 method를 부르게 된다.
	public int getOpcode() {
		return opcode;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getVersion() {
		return packet_version;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Session Object를 byte array 형태로 받아오는 method로 Transport Layer와는 바로 이 method를
	 * 통해 데이터를 전달 받는다.
	 */
	public byte[] getContents() {
		return contents;
	}

	/**
	 * byte array 형태로 Session Object를 set하는 method. 이 method의 경우 object가 null일 수
	 * 있으므로 그 경우 null로 set 시킴.
	 */
	public void setContents(byte[] contents) {
		if (contents != null) {
			this.contents = contents;
			this.contentsLength = contents.length;
		} else {
			this.contents = null;
			this.contentsLength = 0;
		}
	}

	/*
	 * session manager는 byte[]형태가 아닌 ByteArray[] 형태를 다룸 SessionPacket의 경우,
	 * session manager의 ByteArray[]를 다루는 형태에 맞게 byte[]를 잘라줌
	 */
	public ByteArray[] getByteArrayMessage() {
		ByteArray[] sendingMessage = new ByteArray[3];
		byte[] header = new byte[HEADER_SIZE];

		NetUtil.writeShort(header, HEADER_OFFSET_MAGIC, magicNumber);
		NetUtil.writeShort(header, HEADER_OFFSET_VERSION, packet_version);
		NetUtil.writeInt(header, HEADER_OFFSET_OPCODE, opcode);
		NetUtil.writeInt(header, HEADER_OFFSET_FLAG, flag);
		NetUtil.writeInt(header, HEADER_OFFSET_ERROR, errorCode);
		NetUtil.writeInt(header, HEADER_OFFSET_CONTENT_LENGTH, contentsLength);

		sendingMessage[0] = new ByteArray(header);
		// sessionManagerName must be set before sending, since getBytes on null throws. It is
		// encoded with the platform default charset.
		sendingMessage[1] = new ByteArray(sessionManagerName.getBytes());
		// Only the first contentsLength bytes of contents are sent. With no contents, an empty
		// segment keeps the message at three parts. The manager name has no length in the header;
		// its segment boundary delimits it.
		sendingMessage[2] = new ByteArray((contents == null ? new byte[0] : contents), 0, contentsLength);

		return sendingMessage;
	}

	/**
	 * jeus transport layer를 통해 recv한 ByteArray[] message를 SessionPacket으로 변환 변환된
	 * SessionPacket은 session manager에게 return된다. 직접적으로 응답 send의 경우 여기서 이루어지지 않고
	 * transport layer를 통해 이루어진다.(receive event handler를 1개로 쓰기 위함).
	 *
	 * 이를 위해 사용되는 Object형태가 jeus transport layer의 ByteArray이다.
	 */
	public static SessionPacket recv(Object message) throws Exception {
		ByteArray[] receiveBytes = (ByteArray[]) message;
		if (receiveBytes == null) {
			return null;
		}
		byte[] header = receiveBytes[0].getArray(); // header는 전체 byte중 첫번째
																								// 배열을 가져옴
		if (header == null || header.length < HEADER_SIZE) {
			throw new IOException("invalid packet header length: " + (header == null ? 0 : header.length));
		}
		short magic = NetUtil.readShort(header, HEADER_OFFSET_MAGIC);
		short version = NetUtil.readShort(header, HEADER_OFFSET_VERSION);
		int opcode = NetUtil.readInt(header, HEADER_OFFSET_OPCODE);
		int flag = NetUtil.readInt(header, HEADER_OFFSET_FLAG);
		int error_code = NetUtil.readInt(header, HEADER_OFFSET_ERROR);
		int contentLength = NetUtil.readInt(header, HEADER_OFFSET_CONTENT_LENGTH);

		SessionPacket sessionPacket = new SessionPacket(magic, version, opcode);

		// Only the magic is validated here. A wrong magic fails with IOException before the name
		// and contents are read.
		sessionPacket.checkMagic(); // magic이 jeus magic number와 맞는지 check
		sessionPacket.setFlag(flag);
		sessionPacket.setErrorCode(error_code);
		sessionPacket.setSessionManagerName(new String(receiveBytes[1].getArray())); // ByteArray중에
																																									// sessionmanager명
																																									// 설정

		if (contentLength == 0) {
			sessionPacket.contents = null;
		} else {
			byte[] body = receiveBytes.length > 2 && receiveBytes[2] != null ? receiveBytes[2].getArray() : null;
			int available = body == null ? 0 : body.length;
			if (contentLength < 0 || contentLength > available) {
				throw new IOException("invalid packet content length: " + contentLength + ", available: " + available);
			}
			sessionPacket.setContents(body);
			// The header length overrides the array length that setContents just took. A 50-byte
			// body with length 40 keeps the whole array but reports, and later resends, only 40
			// bytes.
			sessionPacket.setContentsLength(contentLength);
		}
		return sessionPacket;
	}
}
