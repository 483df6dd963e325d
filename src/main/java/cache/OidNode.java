/*
 * Holds one tree node whose label and value are stored as length-prefixed bytes in a single static
 * buffer shared by every node; each node keeps only its start offset. Nodes form a tree through a
 * parent link and, in the parent, a BitSet of child arcs set by setParent. They also chain through
 * next inside OidTree's hash buckets. The getters decode text from the buffer, the write methods
 * copy the same bytes straight to a stream, and ids are rendered by splitting the long into 16-bit
 * arcs.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

public class OidNode
{
	/**
	 * Grows by 10000 bytes when a new record would not fit. Records are never removed, so it only
	 * grows.
	 */
	private static byte[] buffer;

	/**
	 * Offset of the next free byte in buffer.
	 */
	private static int used;

	static
	{
		buffer = new byte[10000];
		used = 0;
	}

	private int offset;

	protected long key;

	private BitSet childIndices;

	private OidNode parent;

	protected OidNode next;

	public OidNode(long id, String label, String value)
	{
		key = id;

		byte[] lb = label != null ? label.getBytes() : null;
		byte[] vb = value != null ? value.getBytes() : null;
		int ll = lb != null ? lb.length : 0;
		int vl = vb != null ? vb.length : 0;

		if(used + ll + vl + 4 >= buffer.length)
		{
			byte[] tmp = new byte[buffer.length + 10000];
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			buffer = tmp;
		}

		// Record layout is a two-byte label length, the label, a two-byte value length, then the
		// value. Label ab and value xyz take 9 bytes: 0, 2, a, b, 0, 3, x, y, z.
		offset = used;
		used += ll + vl + 4;

		// label and value share one buffer, each preceded by a two-byte length
		int pos = offset;

		buffer[pos++] = (byte)((ll >> 8) & 0xFF);
		buffer[pos++] = (byte)(ll & 0xFF);

		if(ll > 0)
		{
			System.arraycopy(lb, 0, buffer, pos, ll);
			pos += ll;
		}

		buffer[pos++] = (byte)((vl >> 8) & 0xFF);
		buffer[pos++] = (byte)(vl & 0xFF);

		if(vl > 0)
			System.arraycopy(vb, 0, buffer, pos, vl);
	}

	public static final String formatId(long id)
	{
		String formatted = "";

		// Peels arcs from the low end and prepends each one, writing 0xFFFF as -1. Id 65539 gives
		// 1, the separator, then 3, and an id of zero or less gives an empty string.
		while(id > 0)
		{
			int val = (int)(id & 0xFFFF);

			if(val == 0xFFFF)
				val = -1;

			id >>= 16;

			if(id > 0)
			{
				formatted = StringTable.get(901) + val + formatted;
			}
			else
				formatted = val + formatted;
		}

		return(formatted);
	}

	protected final void writeId(OutputStream target) throws IOException
	{
		if(target == null)
			return;

		// The key's magnitude picks how many arcs to write, from one to four. Only the last arc
		// maps 0xFFFF to -1, and arcs are joined by a literal dot.
		if((key & Long.MAX_VALUE) <= 0xFFFFL)
		{
			CacheEntry2.writeNumber(key & 0xFFFFL, target);
		}
		else if((key & Long.MAX_VALUE) <= 0xFFFFFFFFL)
		{
			CacheEntry2.writeNumber(key >> 16 & 0xFFFFL, target);
			target.write('.');

			if((key & 0xFFFFL) == 0xFFFFL)
				CacheEntry2.writeNumber(-1, target);
			else
				CacheEntry2.writeNumber(key & 0xFFFFL, target);
		}
		else if((key & Long.MAX_VALUE) <= 0xFFFFFFFFFFFFL)
		{
			CacheEntry2.writeNumber(key >> 32 & 0xFFFFL, target);
			target.write('.');
			CacheEntry2.writeNumber(key >> 16 & 0xFFFFL, target);
			target.write('.');

			if((key & 0xFFFFL) == 0xFFFFL)
				CacheEntry2.writeNumber(-1, target);
			else
				CacheEntry2.writeNumber(key & 0xFFFFL, target);
		}
		else if((key & Long.MAX_VALUE) <= Long.MAX_VALUE)
		{
			CacheEntry2.writeNumber(key >> 48 & 0xFFFFL, target);
			target.write('.');
			CacheEntry2.writeNumber(key >> 32 & 0xFFFFL, target);
			target.write('.');
			CacheEntry2.writeNumber(key >> 16 & 0xFFFFL, target);
			target.write('.');

			if((key & 0xFFFFL) == 0xFFFFL)
				CacheEntry2.writeNumber(-1, target);
			else
				CacheEntry2.writeNumber(key & 0xFFFFL, target);
		}
	}

	public final String getLabel()
	{
		int pos = offset;
		int ll = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);
		return(new String(buffer, pos, ll));
	}

	protected final void writeLabel(OutputStream target) throws IOException
	{
		if(target == null)
			return;

		int pos = offset;
		int ll = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);

		target.write(buffer, pos, ll);
	}

	/**
	 * Joins labels from the root down, recursing once per ancestor.
	 */
	public final String getPath()
	{
		if(parent != null)
		{
			String path = parent.getPath();

			if(path != null && path.length() > 0)
				return(path + StringTable.get(901) + getLabel());
			else
				return(getLabel());
		}
		else
			return(getLabel());
	}

	protected final void writePath(OutputStream target) throws IOException
	{
		if(target == null)
			return;

		if(parent != null)
		{
			parent.writePath(target);
			target.write('.');
			writeLabel(target);
		}
		else
			writeLabel(target);
	}

	public final String getValue()
	{
		int pos = offset;
		int ll = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);
		pos += ll;
		int vl = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);
		return(new String(buffer, pos, vl));
	}

	protected final void writeValue(OutputStream target) throws IOException
	{
		if(target == null)
			return;

		int pos = offset;
		int ll = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);
		pos += ll;
		int vl = (0 << 8) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 0);

		target.write(buffer, pos, vl);
	}

	public final void setParent(OidNode node)
	{
		parent = node;

		if(parent.childIndices == null)
			parent.childIndices = new BitSet();

		// Masking leaves 0 to 65535, so the child bit is always set, and the parent stops being a
		// leaf once its first child links.
		int idx = (int)(key & 0xFFFF);

		if(idx >= 0)
			parent.childIndices.set(idx);
	}

	public final BitSet getChildIndices()
	{
		return(childIndices);
	}

	public final boolean isLeaf()
	{
		return(childIndices == null);
	}

	public final String toString()
	{
		return(formatId(key) + StringTable.get(715) + getPath() + StringTable.get(715) + getValue());		
	}
}
