/*
 * Maps long keys to int values in chained buckets indexed by the key's low 31 bits modulo the
 * table length. put replaces the value of an existing key or links a new node at the chain head,
 * and grows the table to 2n+1 once the size reaches its length.
 */
package cache;

/**
 * A Long/Integer hash map. The integer value can be seen as an index into a parallel array.
 */
public class LongIntMap {
			
	/* hash table of nodes
	 */
	private CacheNode[] buckets;
	
	/* map size
	 */
	private int size;

	
	public LongIntMap() {
		this(101);		
	}
	
	
	/**
	 * Creates a new map with a hash table size of at least 101 entries.
	 */
	public LongIntMap(int initialSize) {
		buckets = new CacheNode[Math.max(101, initialSize)];
	}
	
	
	/**
	 * Puts the key value into this map.
	 */
	public final void put(long key, int value) {
				
	    int index = (int)(key & 0x7fffffff) % buckets.length;
	    CacheNode h;
	    
	    /*
		 * Try to replace
		 */
	    for (h = buckets[index]; h != null; h = h.next) {	    	
	        // An existing key only has its value replaced; size stays the same.
	        if (h.key == key) {		    
				h.index = value;
				return;			
			}
		}
	    
	    // When full, the table grows first and put is called again so the bucket index is
	    // recomputed for the new length, e.g. 101 buckets become 203.
	    if (size >= buckets.length) {
			
			rehash();		
				
			/*
			 * Restart and adjust index
			 */
			put(key, value);
			
	    } else {
	    	
		    h = new CacheNode();	    
		    h.key = key;
			h.index = value;
			h.next = buckets[index];
			buckets[index] = h;
		    size++;
	    }
	}
		  

	/**
	 * Returns the value associated to the key, or -1 if there is none.
	 */
	public final int get(long key) {

		int index = (int)(key & 0x7fffffff) % buckets.length;
		CacheNode h;
		
		for (h = buckets[index]; h != null; h = h.next)
			if (h.key == key)
				return h.index;
		// A stored -1 reads the same as a missing key.
		return -1;		
	}


	/**
	 * Grows the hash array to twice its size plus one and rearranges the nodes in their
	 * new bucket (as the bucket number depends on the array size).
	 */
	private void rehash() {

		int oldCapacity = buckets.length;
		int newCapacity = (oldCapacity * 2) + 1;
		CacheNode newTable[] = new CacheNode[newCapacity];						
	
		for (int i = oldCapacity; i-- > 0;) {
		
			for (CacheNode old = buckets[i]; old != null;) {
			
				CacheNode e = old;
				old = old.next;
	
				int index = (int) (e.key & 0x7fffffff) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;				
			}
		}
		buckets = newTable;		
	}
			
}
