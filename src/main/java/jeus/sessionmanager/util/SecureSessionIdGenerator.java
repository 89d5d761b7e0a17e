package jeus.sessionmanager.util;

import java.security.SecureRandom;

/**
 * Generates session ids from a secure random source.
 */
public class SecureSessionIdGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
    private static final int ID_LENGTH = 32;

    /** an id of letters, digits and '_', free of the router's separators */
    public static String generateId() {
        char[] id = new char[ID_LENGTH];
        for (int i = 0; i < ID_LENGTH; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new String(id);
    }
}
