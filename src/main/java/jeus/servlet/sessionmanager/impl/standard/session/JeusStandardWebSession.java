/*
 * Converts a session to and from one byte layout: the session times, then a 4-byte attribute
 * count, then the serialized attributes. Both directions hold the attributes lock, so attribute
 * changes cannot interleave with a read or a write. writeSession reserves the count slot with a
 * zero, serializes the attributes, and then overwrites the slot at the saved offset with the real
 * count. readSession returns the number of bytes it consumed from the given range.
 */
package jeus.servlet.sessionmanager.impl.standard.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import jeus.servlet.sessionmanager.session.JeusAbstractWebSession;
import jeus.sessionmanager.util.SessionByteArrayInputStream;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.message.JeusMessage_Session_Common;

public class JeusStandardWebSession extends JeusAbstractWebSession {

	public JeusStandardWebSession(SessionConfig sessionConfig) {
		super(sessionConfig);
	}

	/**
	 * The returned count adds three parts: the bytes readSessionTimes reports, 4 for the attribute
	 * count, and the stream position advance during deserialization. For example, 24 bytes of
	 * times and 100 bytes of attributes give 128. A count of zero or less reads no attributes.
	 */
	public int readSession(byte[] inputBytes, int offset, int length) throws Exception {
		synchronized (attributes) {
			int count = 0;
			int startPos = 0;
	
			try {
				SessionByteArrayInputStream byteInputStream =
					new SessionByteArrayInputStream(inputBytes, offset, length);
				DataInputStream dataInputStream = new DataInputStream(byteInputStream);
	
				count += readSessionTimes(dataInputStream);
	
				int attrCount = dataInputStream.readInt();
				count += 4;
	
				if (attrCount > 0) {
					startPos = byteInputStream.getPos();
					serAttributes.deserialize(byteInputStream, attrCount, attributes);
					count += byteInputStream.getPos() - startPos;
				}
			} catch (Exception e) {
				// On any failure the partly filled attribute map is cleared before the exception
				// is rethrown, so the session does not keep half of its attributes.
				attributes.clear();
	
				if (logger.isLoggable(JeusMessage_Session_Common._47653_LEVEL)) {
					logger.log(JeusMessage_Session_Common._47653_LEVEL, JeusMessage_Session_Common._47653, e);
				}
				throw e;
			}
			return count;
		}
	}

	public void writeSession(OutputStream outputStream) throws Exception {
		synchronized (attributes) {
			// Only this stream type is accepted because the attribute count is patched in place by
			// byte offset after serialization.
			if (!(outputStream instanceof SessionByteArrayOutputStream)) {
				throw new Exception(outputStream + " is not supported in StandardWebSession");
			}
	
			SessionByteArrayOutputStream byteOutputStream = (SessionByteArrayOutputStream)outputStream;
			int attributeCntOffset;
			int attrCount = 0;
	
			try {
				DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
	
				writeSessionTimes(dataOutputStream);
	
				// save offset
				attributeCntOffset = byteOutputStream.getCount();
	
				// Serialize attribute part!!
				dataOutputStream.writeInt(0);
				attrCount = serAttributes.serialize(byteOutputStream, attributes);
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Session_Common._47652_LEVEL)) {
					logger.log(JeusMessage_Session_Common._47652_LEVEL, JeusMessage_Session_Common._47652, e);
				}
				throw e;
			}
			// This runs only when serialization succeeded, since the catch rethrows. It replaces
			// the zero placeholder with the count that serialize returned.
			byteOutputStream.writeInt(attributeCntOffset, attrCount);
	
			if (logger.isLoggable(JeusMessage_Session_Common._48000_LEVEL)) {
				logger.log(JeusMessage_Session_Common._48000_LEVEL, JeusMessage_Session_Common._48000,
					new Object[]{this, getId(), byteOutputStream.getByteArray(),
						byteOutputStream.getByteArray() == null ? "null" : String.valueOf(byteOutputStream.getByteArray().length),
						byteOutputStream.getCount()});
			}
		}
	}
}
