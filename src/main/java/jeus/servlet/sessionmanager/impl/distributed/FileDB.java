package jeus.servlet.sessionmanager.impl.distributed;

import static jeus.servlet.sessionmanager.JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
import static jeus.util.message.JeusMessage_Session_Distributed.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import jeus.server.JeusEnvironment;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.session.MonitorableSession;
import jeus.servlet.sessionmanager.session.SessionLastAccessTimeComparator;
import jeus.servlet.sessionmanager.util.JeusSessionManagerUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;

/**
 * This class is responsible for a file DB which has the following structure.
 * <p><BR>
 * [....][....][....][....][....][....][....][....]....[...][....][....][....] <BR>
 * Logically, the file DB does not guarantee an contiguous free fragment.
 * <p><BR>
 * Terminology<br>
 * FileDBEntry : MetaData(key, length, startAdd) + body(byte stream of an object)<br>
 * MetaData : header info<br>
 * Body : body info<br>
 * packing : eliminate holes<br>
 * recover : build hash table using DB file<br>
 */

final class FileDB {

    private static final JeusLogger logger = DISTRIBUTED_SESSION_LOGGER;

    // marker written over the id length of a purged entry
    private static final int INVALID_SESSION = -1;

    //table from sessionId to FileDBEntry.
    private Map table = new ConcurrentHashMap();
    /**
     * Record layout, as read by recover(): a 4-byte total record length that counts these 4 bytes
     * too, a 4-byte id length, the id bytes, then optionally last access time (8), creation time
     * (8) and inactive interval in seconds (4), then the rest of the body. Every method that seeks
     * elsewhere seeks back afterwards, so the file pointer stays at the end of written data;
     * appends and fileSize() depend on that.
     */
    private RandomAccessFile DBfile ;
    public String DEFAULT_SESSION_DB_PATH; // default session DB file path
    private File file1;
    private File file2;
    /**
     * Dead records still occupying the current file: purged, migrated, expired or superseded ones.
     * Only packing() resets it.
     */
    private int numHole = 0;

    private DistributedSessionManagerConfig desc;

    //The file DB is made up of 2 files to handle packing.
    private int currentFileNumber;
    private String serverName;
    private String domainName;
    private String fileDBName; // server name + "_" + DB name
    private String fileDBPath; // path of File DB.

    public FileDB(String dbName, DistributedSessionManagerConfig managerConfig) throws IOException {
        serverName = JeusEnvironment.currentServerContext().getServerName();
        domainName = JeusEnvironment.currentServerContext().getDomainName();
        fileDBName = serverName + "_" + dbName;
        DEFAULT_SESSION_DB_PATH = JeusEnvironment.currentServerContext().getSessionDirPath() + File.separator + "distributed";
        desc = managerConfig;
        initFileDbPath();
        makeDBFile();
    }

    /**
     * Closes the file but leaves its contents on disk.
     */
    public void destroy() {
        if (table != null) {
            table.clear();
        }

        if (DBfile != null) {
            try {
                DBfile.close();
            } catch (IOException ignored) {}
        }
    }

    public String getFileDbPath() {
        return fileDBPath;
    }

    /**
     * A configured path gets the domain name appended, the default path does not. If the directory
     * cannot be created, or the path is a plain file, the default path is used unchecked;
     * makeDBFile creates its directory.
     */
    private void initFileDbPath() {
        fileDBPath = desc.getFilePath();
        if (fileDBPath == null) {
            // if file path is not set, use default path directory
            fileDBPath = DEFAULT_SESSION_DB_PATH;
        } else {
            fileDBPath = fileDBPath + File.separator + domainName;
        }

        File pathTester = new File(fileDBPath);

        if (!pathTester.exists()) {
            // if the path of file DB does not exist, try to make its directory
            if (!pathTester.mkdirs()) {
                // If a fail to make directory, change to use default path directory and
                // log warning level message
                if (logger.isLoggable(_37025_LEVEL))
                    logger.log(_37025_LEVEL, _37025, fileDBPath);
                fileDBPath = DEFAULT_SESSION_DB_PATH;
            }
        }
        else if(pathTester.isFile()) {
            // If the path of file DB is an existing file,
            // change to use default path directory and log warning level message
            if (logger.isLoggable(_37026_LEVEL))
                logger.log(_37026_LEVEL, _37026, fileDBPath);
            fileDBPath = DEFAULT_SESSION_DB_PATH;
        }
    }

    /**
     * Make or open(in case that DB exists) a file DB.
     */
    private void makeDBFile() throws IOException {
        File cfile;
        long time1 = -1;
        long time2 = -1;
        String fileName = fileDBPath + File.separator + fileDBName + "_1" + ".fdb";
        file1 = new File(fileName);
        if( !file1.exists() && file1.getParent() != null) {
            new File(file1.getParent()).mkdirs();
        }

        fileName = fileDBPath + File.separator + fileDBName + "_2" + ".fdb";
        file2 = new File(fileName);
        if( !file2.exists() && file2.getParent() != null) {
            new File(file1.getParent()).mkdirs();
        }

        // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). Only a non-empty file modified within
        // that window gets a positive remaining time and can be recovered.
        long timeOut = 86400000L;
        long curTime = System.currentTimeMillis();

        if (file1.exists() && file1.length() > 0) {
            time1 = file1.lastModified();
            time1 = time1 + timeOut - curTime;
        }

        if (file2.exists() && file2.length() > 0) {
            time2 = file2.lastModified();
            time2 = time2 + timeOut - curTime;
        }

        boolean doRecover = (time1 > 0 || time2 > 0) ? true : false;

        // More time left means more recently modified; a tie goes to file1.
        if (doRecover) {
            //find latest file
            if (time1 >= time2) {
                currentFileNumber = 1;
                cfile = file1;
                DBfile = new RandomAccessFile(cfile,"rw");
            } else {
                currentFileNumber = 2;
                cfile = file2;
                DBfile = new RandomAccessFile(cfile,"rw");
            }
            
            if (logger.isLoggable(_37027_LEVEL))
                logger.log(_37027_LEVEL, _37027, new String[]{getDBFileName(), String.valueOf(DBfile.length())});

        } else {
            // Neither file is recent enough, so both are discarded and the DB starts empty in
            // file1.
            file1.delete();
            file2.delete();

            currentFileNumber = 1;
            cfile = file1;
            DBfile = new RandomAccessFile(cfile,"rw");
        }
    }

    public int size() {
        return table.size();
    }

    /**
     * Because the pointer rests at the end of written data it serves as the size; -1 means it
     * could not be read.
     */
    public long fileSize() {
        long size = -1;
        try {
            size = DBfile.getFilePointer();
        } catch (IOException ex) {
            //ignore
        }
        return size;
    }

    private String getDBFileName() {
        File cfile = null;

        if (currentFileNumber == 1)
            cfile = file1;
        else
            cfile = file2;

        return cfile == null ? "null" : cfile.getAbsolutePath();
    }

    /**
     * Load the bytes of the specified file DB entry.
     * @param entry FileDBEntry object represents the file DB entry which will be loaded
     */
    public synchronized byte[] load(FileDBEntry entry) throws IOException {
        // Reads the whole record, header included, then restores the pointer so the next append
        // still lands at the end.
        byte[] obj = new byte[JeusSessionManagerUtil.safeCasting(entry.length)];
        long originalPointer = DBfile.getFilePointer();

        DBfile.seek(entry.startAdd);
        DBfile.readFully(obj);

        DBfile.seek(originalPointer);
        return obj;
    }

    /**
     * Get expired sessions from this file DB.<br>
     */
    public List<String> getExpiredSessions() {
        LinkedList<String> list = new LinkedList<String>();

        // The cast needs table to stay a ConcurrentHashMap, whose enumeration does not fail when
        // entries change concurrently.
        Enumeration e = ((ConcurrentHashMap)table).elements();
        FileDBEntry entry;
        while (e.hasMoreElements()) {
            entry = (FileDBEntry) e.nextElement();
            if (!entry.isValid()) {
                list.add(entry.key);
            }
        }

        return list;
    }
    
    /**
     * Get expired sessions from this file DB.<br>
     * @param timeMin extra time (minute unit) to be considered in calculation of inactive status for sessions.
     */
    public List<String> getExpiredSessions(int timeMin) {
        ArrayList<String> list = new ArrayList<String>();
        Enumeration e = ((ConcurrentHashMap)table).elements();
        FileDBEntry entry;
        // timeMin is in minutes; 5 gives 300 extra seconds before a session counts as expired.
        int intervalSec = timeMin * 60;
        while (e.hasMoreElements()) {
            entry = (FileDBEntry) e.nextElement();
            if ( !entry.isValid(intervalSec) ) {
                list.add(entry.key);
            }
        }

        return list;
    }

    /**
     * <p>
     * Return a fileDB session entry with the specified key.
     * </p>
     *
     * @param key key of session to load
     * @param migrate if true, remove session from DB file.
     * @return ByteArraySessionImpl session (FileDB)
     * @throws java.io.IOException may occur in case of IO error
     */
    public ByteArraySessionImpl load(String key, boolean migrate) throws IOException {
        byte[] obj;

        // Only the file access is locked; the bytes are deserialized after the lock is released.
        synchronized (this) {
            FileDBEntry entry = (FileDBEntry) table.get(key);

            if (entry == null) {
                return null;
            }

            obj = new byte[JeusSessionManagerUtil.safeCasting(entry.length)];
            long originalPointer = DBfile.getFilePointer();

            DBfile.seek(entry.startAdd);

            DBfile.readFully(obj);

            // Migration drops the session from this DB and marks its record dead the same way
            // purge() does.
            if(migrate) {
                table.remove(key);
                DBfile.seek(entry.startAdd + 4);
                DBfile.writeInt(INVALID_SESSION);
                numHole++;
            }

            DBfile.seek(originalPointer);
        }

        ByteArraySessionImpl fileDBSession = new ByteArraySessionImpl();

        try {
            fileDBSession.readSession(obj);
            return fileDBSession;
        } catch (Exception e) {
            if(e instanceof IOException) {
                throw (IOException)e;
            }
            // Any other failure is rethrown as an IOException carrying the same message.
            throw new IOException(e.getMessage());
        }
    }

    
    /**
     * <p>
     * Store a set of FileDBEntries in DB file logically.
     * </p>
     */
    public synchronized void storeEntries(List entries, byte[] buf, int buflen) throws IOException {
        // Packing runs first because it swaps files and moves the pointer; the new bytes must go
        // at the end of whichever file is current afterwards.
        packing();

        long filePointer = DBfile.getFilePointer();
        DBfile.write(buf, 0, buflen);
        
        FileDBEntry entry;
        for(Iterator it = entries.iterator(); it.hasNext(); ) {
            entry = (FileDBEntry)it.next();
            // Marks any older record for the same key dead before the new one is indexed; this
            // happens even when the new entry is then skipped for a negative length.
            purge(entry.key);
            if(entry.length >= 0) {
                // Entry offsets arrive relative to buf; adding where buf was written makes them
                // absolute. Example: offset 120 in a buf written at 4096 becomes 4216.
                entry.startAdd += filePointer;
                table.put(entry.key, entry);
            } else {
                if (logger.isLoggable(_37085_LEVEL))
                    logger.log(_37085_LEVEL, _37085, entry.key);
            }
        }
    }
    
    /**
     * <p>
     * Store a FileDBEntry in DB file logically.
     * The DB file is packed first when the number of holes
     * and their rate exceed the configured limits.
     * </p>
     *
     * @param entry the FileDBEntry object represents a file DB entry to store
     * @throws java.io.IOException may occur in case of IO error
     */
    public synchronized void storeEntry(FileDBEntry entry, byte[] buf, int buflen) throws IOException {
        packing();
        long filePointer = DBfile.getFilePointer();
        DBfile.write(buf, 0, buflen);
        // As in storeEntries, the older record for this key is marked dead only after the new
        // bytes are written.
        purge(entry.key);

        if(entry.length >= 0) {
            entry.startAdd += filePointer;
            table.put(entry.key, entry);
        } else {
            if (logger.isLoggable(_37085_LEVEL))
                logger.log(_37085_LEVEL, _37085, entry.key);
        }

    }
    /**
     * <p>Purge file DB entry with the specified key.</p>
     * @param key key of a entry to purge
     * @return true if a entry with the specified key exists and is purged successfully. Otherwise
     * false
     * @throws java.io.IOException
     */
    public synchronized boolean purge(Object key) throws IOException {
        FileDBEntry entry = (FileDBEntry) table.remove(key);
        if (entry == null) {
            return false;
        }

        //Make the object's id length a negative number so that
        //the sequential search can easily tell if the object is alive or not without
        //looking up the table.

        numHole++;

        long filePointer = DBfile.getFilePointer();
        // Offset 4 is the id length field. recover() skips any record whose id length is not
        // positive, so -1 here marks the record dead on disk as well as in the table.
        DBfile.seek(entry.startAdd + 4);
        DBfile.writeInt(INVALID_SESSION);

        DBfile.seek(filePointer);
        return true;
    }

    /**
     * <p>
     * Do packing.
     * Elimiante holes.
     * </p>
     * @throws java.io.IOException may occur in case of IO error
     */
    public synchronized void packing() throws IOException {
        int minHole = desc.getFileMinHole();
        float packingRate = desc.getFilePackingRate();

        //if numHole is not more than minHole or the hole rate is less than packingRate,
        //we don't do packing because old DB file overhead is not very severe.
        if (!(numHole > minHole && !(((float) numHole) / table.size() < packingRate))) {
            return;
        }

        RandomAccessFile newDBfile;

        // The other file is written from offset 0 over whatever it held before and trimmed after
        // the copy.
        if (currentFileNumber == 1)
            newDBfile = new RandomAccessFile(file2,"rw");
        else
            newDBfile = new RandomAccessFile(file1,"rw");

        //copy from old DB file to new DB file.
        FileDBEntry entry;

        byte[] buffer;

        Iterator itr = table.values().iterator();

        while (itr.hasNext()) {

            entry = (FileDBEntry) itr.next();

            buffer = new byte[JeusSessionManagerUtil.safeCasting(entry.length)];

            //go to that address
            DBfile.seek(entry.startAdd);
            //read the byte stream to buffer.
            DBfile.readFully(buffer);
            //update to new address for the new DB file
            entry.startAdd = newDBfile.getFilePointer();
            //write to the new DB file.
            newDBfile.write(buffer);
        }
        //drop what an earlier use of the new DB file left after the copied entries
        newDBfile.setLength(newDBfile.getFilePointer());

        //make old DB CLOSE
        // release memory
        DBfile.setLength(0);
        // The old file was truncated just before this, so on restart makeDBFile() only finds the
        // new file non-empty.
        DBfile.close();

        DBfile = newDBfile;

        if (currentFileNumber == 1)
            currentFileNumber = 2;
        else
            currentFileNumber = 1;

        this.numHole = 0;
    }

    /**
     * <p>
     * heuristic recovery. It builds hash table using DB file.
     * This is done by sequential search
     * from the starting point to the end of the DB file
     * to hunt for holes and build the hash table.
     * A FileDBEntry starts with its 4 bytes length followed by
     * the 4 bytes length of the session id.
     * The INVALID_SESSION flag is written over the session id length
     * to indicate a disregardable entry.
     * Hence, the sequential search must know
     * how much to skip to go to the next FileDBEntry.
     *
     * It is deemed that
     * the DB file is corrupted if it can't figure out how many bytes
     * to continue to skip or if there is a discrepancy between designated
     * number of bytes to be skipped and skipped bytes.
     * If the DB file is not corrupted, recover the table.
     * If not, delete all the entries.
     * </p>
     */
    public synchronized void recover() {
        try {
            if (DBfile.length() <= 0) {
                return;
            }
        } catch (IOException ioe) {
            return;
        }


        try {
            long currentPosition = 0;
            long length = DBfile.length();

            if (length <= 0) {
                return;
            }

            if (logger.isLoggable(_37028_LEVEL))
                logger.log(_37028_LEVEL, _37028, DBfile.toString());
            byte[] bid;
            String sessionId;
            int slen;
            int idlen;
            int count;

            while (DBfile.getFilePointer() < length) {
                currentPosition = DBfile.getFilePointer();

                count = 0;

                slen = DBfile.readInt();

                count += 4;

                // The designated byte length should be a positive number.
                // Otherwise, it means that you can't figure out how much to skip.
                // In other words, there is an severe integrity breach, in which case
                // just throw IOException and delete all.
                if (slen <= 0) {
                    throw new IOException(ErrorMsgManager.getLocalizedString(_37029, new String[]{getDBFileName(), String.valueOf(slen)}
                            ));
                }

                idlen = DBfile.readInt();

                count += 4;

                // read the byte stream to a byte array.
                if (idlen <= 0) {
                    // Dead record: jump by its total length from its start. Example: a 512-byte
                    // record at offset 1000 resumes at 1512.
                    DBfile.seek(currentPosition + slen); // skip this file DB entry
                    continue;
                }

                bid = new byte[idlen];
                DBfile.readFully(bid);

                count += idlen;

                sessionId = new String(bid);

                boolean valid = true;
                long thisAccessTime = 0L;
                int inactiveIntval = 0;
                long creationTime = 0L;

                //for compatibility
                if (count < slen) {
                    thisAccessTime = DBfile.readLong();
                    count += 8;

                    creationTime = DBfile.readLong();
                    count += 8;

                    inactiveIntval = DBfile.readInt();
                    count += 4;

                    long intervalInSec = (System.currentTimeMillis() - thisAccessTime) / 1000;
                    int thisInterval = JeusSessionManagerUtil.safeCasting(intervalInSec);

                    // Compares seconds since last access with the inactive interval in seconds.
                    // Example: accessed 1800 s ago with an interval of 1200, the record is not
                    // indexed and counts as a hole.
                    if (thisInterval > inactiveIntval) {
                        valid = false;
                        numHole++;

                        if (logger.isLoggable(_37095_LEVEL))
                            logger.log(_37095_LEVEL, _37095, sessionId);
                    }

                }

                if (valid) {
                    // The FileDBEntry is alive.
                    //Put a piece of entry info to a hash table.

                    FileDBEntry entry = new FileDBEntry(sessionId, currentPosition, slen);

                    entry.setTimeout(inactiveIntval);
                    entry.setLastAccessedTime(thisAccessTime);
                    entry.setCreationTime(creationTime);

                    // A later record for the same id replaces the earlier one, which is counted as
                    // a hole.
                    if (table.put(sessionId, entry) != null)
                        numHole++;
                }

                // slen counts every header byte read so far, so this skip lands on the next
                // record. Example: a 3-byte id with the time fields makes count 31, so a 100-byte
                // record skips 69 more.
                int skip = slen - count;

                if (skip != DBfile.skipBytes(skip)) {
                    throw new IOException(ErrorMsgManager.getLocalizedString(_37032, getDBFileName()));
                }
            }
        } catch (IOException ioe) {
            // clear up table, keep going.
            table.clear();
            // try to reset table, but it is probably already corrupt
            try {
                // setLength(0) also moves the pointer to 0, so later appends start in an empty
                // file.
                DBfile.setLength(0);
            } catch(Exception e) {
                // ignore;
            }

            if (logger.isLoggable(_37034_LEVEL))
                logger.log(_37034_LEVEL, _37034, ioe);

        } catch (Throwable t) {
            if (logger.isLoggable(_37900_LEVEL))
                logger.log(_37900_LEVEL, _37900, t);

            // Unexpected errors keep a copy of the file before it is truncated.
            copyFileDB();
            table.clear();
            // try to reset table, but it is probably already corrupt
            try {
                DBfile.setLength(0);
            } catch(Exception e) {
                // ignore;
            }
        }

        if (logger.isLoggable(_37033_LEVEL))
            logger.log(_37033_LEVEL, _37033, new String[]{getDBFileName(), String.valueOf(table.size()), String.valueOf(numHole)});
    }

    /**
     * If the recover method hits an unexpected error,
     * copies the current DB file to a timestamped file in the file DB path.
     */
    private void copyFileDB() {
        // The copy is named fileDBName, a dash, the current millis and .fdb, in the file DB path.
        // It reads from offset 0 and leaves the pointer where copying stopped; recover() truncates
        // the file right after.
        final int BUFFER_SIZE = 2048;
        FileOutputStream fos = null;
        String newDirPath = fileDBPath;

        String badFileName = newDirPath + File.separator + fileDBName +
                "-" + System.currentTimeMillis() + ".fdb";
        byte[] tempBuffer = new byte[BUFFER_SIZE];
        long totalLen;
        int readBytes = 0;

        try {
            fos = new FileOutputStream(badFileName);
            DBfile.seek(0);
            totalLen = DBfile.length();

            while (totalLen > 0) {
                readBytes = DBfile.read(tempBuffer, 0, BUFFER_SIZE);
                if(readBytes < 0) {
                    break; // never happen.
                }
                fos.write(tempBuffer, 0, readBytes);
                totalLen -= readBytes;
            }
        } catch (Exception ex) {
            if (logger.isLoggable(_37901_LEVEL))
                logger.log(_37901_LEVEL, _37901, new Object[]{DBfile, badFileName}, ex);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch(IOException ignore) {/* ignore */};
            }
        }

        if (logger.isLoggable(_37902_LEVEL))
            logger.log(_37902_LEVEL, _37902, new Object[]{DBfile, badFileName});
    }

    public Set getSessionKeys() {
        if (table != null) {
            // Returns the table's live key view, not a copy.
            return table.keySet();
        }
        return new HashSet();
    }

    public void clear() {
        table.clear();
        try {
            // setLength(0) also moves the file pointer back to 0, so the next store writes from
            // the start.
            DBfile.setLength(0);
        } catch(Exception e) {
            // ignore;
        }
    }

    /**
     * Sorted by SessionLastAccessTimeComparator and cut to at most count; count must not be
     * negative, since subList(0, count) would then throw.
     */
    public List<HttpSession> getMonitorableSessions(int count) {
        List<HttpSession> monitorableSessions = new ArrayList<HttpSession>();
        Enumeration e = ((ConcurrentHashMap)table).elements();
        FileDBEntry entry;
        while(e.hasMoreElements()) {
            entry = (FileDBEntry)e.nextElement();
            monitorableSessions.add(new MonitorableSession(entry));
        }

        Collections.sort(monitorableSessions,
                SessionLastAccessTimeComparator.getInstance());

        if(monitorableSessions.size() > count) {
            return new ArrayList<HttpSession>(monitorableSessions.subList(0, count));
        }
        return monitorableSessions;

    }
}
