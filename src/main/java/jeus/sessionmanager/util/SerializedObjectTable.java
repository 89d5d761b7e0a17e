package jeus.sessionmanager.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session attributes in their Java-serialized form. An attribute is written as its name,
 * the length of its bytes and the bytes. A lazy table keeps the bytes it reads until an
 * attribute is asked for; an eager one deserializes at once. Callers synchronize on the
 * attribute map they hand in.
 */
public class SerializedObjectTable {
    private final boolean lazy;
    private final Map<String, byte[]> serialized = new HashMap<String, byte[]>();

    private SerializedObjectTable(boolean lazy) {
        this.lazy = lazy;
    }

    public static SerializedObjectTable getSerializedObjectTable(boolean lazy) {
        return new SerializedObjectTable(lazy);
    }

    /** moves every attribute still held serialized into {@code target} */
    public void deserialize(Map<String, Object> target) {
        for (String name : new ArrayList<String>(serialized.keySet())) {
            Object value = deserialize(name);
            if (value != null) {
                target.put(name, value);
            }
        }
    }

    /** takes the named attribute out of the table, deserialized; null if the table does not hold it */
    public Object deserialize(String name) {
        byte[] bytes = serialized.remove(name);
        if (bytes == null) {
            return null;
        }
        try {
            return toObject(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /** reads {@code count} attributes; they replace those of {@code target} */
    public void deserialize(SessionByteArrayInputStream in, int count, Map<String, Object> target) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(in);
        for (int i = 0; i < count; i++) {
            String name = dataInputStream.readUTF();
            byte[] bytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(bytes);
            target.remove(name);
            if (lazy) {
                serialized.put(name, bytes);
            } else {
                serialized.remove(name);
                target.put(name, toObject(bytes));
            }
        }
    }

    /** the names of the attributes of {@code source} that cannot be serialized */
    public List<String> serialize(Map<String, Object> source) {
        List<String> notSerialized = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            try {
                toBytes(entry.getValue());
            } catch (IOException e) {
                notSerialized.add(entry.getKey());
            }
        }
        return notSerialized;
    }

    /**
     * writes the attributes of {@code source} and those still held serialized; an attribute
     * that cannot be serialized is left out
     *
     * @return the number of attributes written
     */
    public int serialize(SessionByteArrayOutputStream out, Map<String, Object> source) throws Exception {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        int count = 0;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            byte[] bytes;
            try {
                bytes = toBytes(entry.getValue());
            } catch (IOException e) {
                continue;
            }
            write(dataOutputStream, entry.getKey(), bytes);
            count++;
        }
        for (Map.Entry<String, byte[]> entry : serialized.entrySet()) {
            if (!source.containsKey(entry.getKey())) {
                write(dataOutputStream, entry.getKey(), entry.getValue());
                count++;
            }
        }
        dataOutputStream.flush();
        return count;
    }

    private static void write(DataOutputStream out, String name, byte[] bytes) throws IOException {
        out.writeUTF(name);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] toBytes(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        return bytes.toByteArray();
    }

    private static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
