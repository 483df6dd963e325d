/*
 * Records activity from a chain of cursors: each cursor with arcs has its packed id found or
 * created as an OidRef, then gets its counters and timestamp set.
 */
package cache;

import walk.Frame;
import walk.OidCursor;

public class OidBuilder extends AbstractIntervalCache
{
	public OidBuilder(int intervalHours, int intervalMinutes)
	{
		super(2, 1000, intervalHours, intervalMinutes);
	}

	public final void record(Frame frame)
	{
		if(frame == null)
			return;
		
		for(OidCursor crs = frame; crs != null; crs = crs.next())
		{
			int[] arcs = crs.getOid();

			if(arcs == null)
				continue;

			CacheEntry2 base = lookupRef(arcs);

			if(base != null)
			{
				base.add(0, 1L);
				base.add(1, crs.getLength());
				base.setTime(OidCursor.now());
			}
		}
	}

	private OidRef lookupRef(int[] arcs)
	{
		if(arcs == null || arcs.length == 0)
			return(null);

		long raw = AbstractIntervalCache.intsToLong(arcs);

		// A miss inserts a new entry, and every hit or insert takes the next value of the shared
		// clock as its stamp.
		OidRef ref = (OidRef)find(0L, 0L, raw);

		if(ref == null)
		{
			ref = new OidRef(raw);
			insert(ref);
		}

		if(ref != null)
			ref.setSequence(++AbstractIntervalCache.clock);
		
		return(ref);
	}
}
