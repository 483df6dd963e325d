/*
 * Counts frames per MAC address and cursor OID: for each cursor in a frame's chain, the
 * destination MAC's record gains one frame in element 0 and the frame length in element 2, and the
 * source MAC's record the same in elements 1 and 3. Records are found or created on demand, keyed
 * by the packed MAC and the packed OID.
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
								
			byte[] sourceMAC = c.getSrcAddr();
			byte[] destMAC = c.getDstAddr();
			
			for (OidCursor i = c; i != null; i = i.next()) {
				
				int[] audience = i.getOid();		
				StandardRecord flow = (StandardRecord)findOrAdd(destMAC, audience);			
				if (flow != null) {
					flow.add(0, 1);
					flow.add(2, frame.getLength());
					flow.setTime(OidCursor.now());					
				}				
								
				flow = (StandardRecord)findOrAdd(sourceMAC, audience);				
				if (flow != null) {
					flow.add(1, 1);
					flow.add(3, frame.getLength());						
					flow.setTime(OidCursor.now());				
				}		
			}				 
		}
	}
			
	
	private StandardRecord findOrAdd(byte[] mac, int[] audience) {
		
		// Only 4-byte MACs are recorded; any other MAC yields null, and record skips that side.
		if (mac == null || mac.length != 4 || audience == null)
			return null;
		
		long serverGroup = AbstractIntervalCache.bytesToLong(mac);
		long oidc = AbstractIntervalCache.intsToLong(audience) ;
		
		StandardRecord entry = (StandardRecord)find(serverGroup, 0, oidc);		
		if (entry == null) {
			entry = new StandardRecord((int)(serverGroup & 0xffffffff), oidc);
			insert(entry);				
		}
		if (entry != null)
			entry.setSequence(++clock);
		return entry;
	}
}
