/*
 * Wraps a packed id as a CacheEntry2 entry and formats its fields for output. parseFields turns a
 * delimited list of field keywords into numeric codes 0 to 7. writeFields then writes the matching
 * field for each code to a stream, using the fields inherited from CacheEntry2. toString shows the
 * tree node for the id when one is found.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

public class OidRef extends CacheEntry2
{
	private static final String[] aliases;

	static
	{
		aliases = new String[] { StringTable.get(17709), StringTable.get(17717) };
	}

	public OidRef(long value)
	{
		this.oid = value;
	}

	/**
	 * The same static array is returned on every call.
	 */
	public final String[] getNames()
	{
		return(aliases);
	}

	public final String toString()
	{
		OidNode node = oidTree.getNode(oid);

		if(node != null)
			return(node.toString());
		else
			return(OidNode.formatId(oid));
	}

	public final int[] parseFields(String text)
	{
		StringTokenizer tokenizer = new StringTokenizer(text, StringTable.get(1777));
		int[] types = new int[tokenizer.countTokens()];

		int idx = 0;

		while(tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();

			// Matching ignores case; an unknown keyword is logged and gets no code.
			if(token.equalsIgnoreCase(StringTable.get(17724)))
				types[idx++] = 0;
			else if(token.equalsIgnoreCase(StringTable.get(17730)))
				types[idx++] = 1;
			else if(token.equalsIgnoreCase(StringTable.get(17741)))
				types[idx++] = 2;
			else if(token.equalsIgnoreCase(StringTable.get(17754)))
				types[idx++] = 3;
			else if(token.equalsIgnoreCase(StringTable.get(17709)))
				types[idx++] = 4;
			else if(token.equalsIgnoreCase(StringTable.get(17717)))
				types[idx++] = 5;
			else if(token.equalsIgnoreCase(StringTable.get(17774)))
				types[idx++] = 6;
			else if(token.equalsIgnoreCase(StringTable.get(17784)))
				types[idx++] = 7;
			else
				Log.getInstance().log(StringTable.get(17793) + token);
		}

		return(java.util.Arrays.copyOf(types, idx));
	}

	public final void writeFields(int[] types, char delimiter, boolean addInfo, OutputStream stream)
		throws IOException
	{
		if(types == null || types.length == 0 || stream == null)
			return;

		for(int i = 0; i < types.length; i++)
		{
			// Codes 4 and 5 write the slot's number and, when addInfo is set, that slot's details.
			switch(types[i])
			{
				case 0:
					writeNumber(getIndex(), stream);
					break;

				case 1:
					writeType(stream);
					break;

				case 2:
					writeBranch(stream);
					break;

				case 3:
					writeSuffix(stream);
					break;

				case 4:
					writeNumber(getValue(0), stream);

					if(addInfo)
						writeSessionStat(0, stream);
					break;

				case 5:
					writeNumber(getValue(1), stream);

					if(addInfo)
						writeSessionStat(1, stream);
					break;

				case 6:
					writeNumber(getFirstTime(), stream);
					break;

				case 7:
					writeNumber(getLastTime(), stream);
					break;
			}

			// The delimiter goes only between entries. Codes {0, 6} with ',' write the index, a
			// comma, then the first time.
			if(i < types.length - 1)
				stream.write(delimiter);
		}
	}
}
