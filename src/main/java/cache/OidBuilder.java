/*
 * Records activity from a chain of cursors: each cursor with arcs has its packed id found or
 * created as an OidRef, then gets its counters and timestamp set.
 */
package cache;

import walk.Frame;
import walk.OidCursor;

public class OidBuilder extends OidIndex
{
	public OidBuilder(int slot0, int slot1)
	{
		super(2, 1000, slot0, slot1);
	}

	public final void build(Frame frame)
	{
		if(frame == null)
			return;
		
		for(OidCursor crs = frame; crs != null; crs = crs.next())
		{
			int[] arcs = crs.getArcs();

			if(arcs == null)
				continue;

			OidBase base = lookupRef(arcs);

			if(base != null)
			{
				base.setCounter(0, 1L);
				base.setCounter(1, crs.getCount());
				base.setTimestamp(OidCursor.now());
			}
		}
	}

	private OidRef lookupRef(int[] arcs)
	{
		if(arcs == null || arcs.length == 0)
			return(null);

		long raw = OidIndex.intsToLong(arcs);

		// A miss inserts a new entry, and every hit or insert takes the next value of the shared
		// clock as its stamp.
		OidRef ref = (OidRef)find(0L, 0L, raw);

		if(ref == null)
		{
			ref = new OidRef(raw);
			insert(ref);
		}

		if(ref != null)
			ref.setStamp(++OidIndex.clock);
		
		return(ref);
	}
}
