/*
 * Counts frames per IP address and cursor OID: for each cursor in a frame's chain, the destination
 * address's record gains one frame in element 0 and the frame length in element 2, and the source
 * address's record the same in elements 1 and 3. Records are found or created on demand, keyed by
 * the packed address and the packed OID.
 */
package cache;

import walk.Frame;
import walk.OidCursor;

public class FlowStatsCache extends AbstractIntervalCache {

	public FlowStatsCache(int intervalHours, int intervalMinutes) {		
		// Four elements per record, and padding of 10000 longs whenever stats grows.
		super(4, 10000, intervalHours, intervalMinutes);
	}

	
	public final void record(Frame frame) {
					
		if (frame == null)
			return;	
		
		OidCursor c = frame.getCursor();
		if (c != null) {
								
			byte[] srcAddr = c.getSrcAddr();
			byte[] dstAddr = c.getDstAddr();
			
			for (OidCursor i = c; i != null; i = i.next()) {
				
				int[] arcs = i.getOid();		
				StandardRecord flow = findOrAdd(dstAddr, arcs);			
				if (flow != null) {
					flow.add(0, 1);
					flow.add(2, frame.getLength());
					flow.setTime(OidCursor.now());					
				}				
								
				flow = findOrAdd(srcAddr, arcs);				
				if (flow != null) {
					flow.add(1, 1);
					flow.add(3, frame.getLength());						
					flow.setTime(OidCursor.now());				
				}		
			}				 
		}
	}
			
	
	private StandardRecord findOrAdd(byte[] addr, int[] arcs) {
		
		// Only 4-byte addresses are recorded; any other yields null, and record skips that side.
		if (addr == null || addr.length != 4 || arcs == null)
			return null;
		
		long address = AbstractIntervalCache.bytesToLong(addr);
		long oid = AbstractIntervalCache.intsToLong(arcs) ;
		
		StandardRecord entry = (StandardRecord)find(address, 0, oid);		
		if (entry == null) {
			entry = new StandardRecord((int) address, oid);
			insert(entry);				
		}
		if (entry != null)
			entry.setSequence(++clock);
		return entry;
	}
}
