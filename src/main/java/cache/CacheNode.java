package cache;

/**
 * Chained hashtable node mapping a long key to an int value.
 *
 */
class CacheNode {

  // Key of the node.
  long key;
  // The 32-bit index.
  int index;
  // The node whom this node is chained to.
  CacheNode next;
}
