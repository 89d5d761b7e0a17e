/* Stand-in for the JEUS lazily allocated hashtable: a plain Hashtable here. */
package jeus.util.collections;

import java.util.Hashtable;

public class LazyAllocHashtable<K, V> extends Hashtable<K, V> {
}
