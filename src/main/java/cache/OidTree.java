/*
 * Keeps a table of nodes keyed by a packed id, where each 16-bit group of the long is one arc and
 * the lowest group is the last arc, so a node's parent id is its id shifted right by 16. Nodes sit
 * in a fixed 1001-bucket hash table chained through each node's next field. addNode links a new
 * node to its parent only if that parent is already present. loadDefaults fills the table from
 * files under basePath in a fixed order, getNode creates any node that is asked for but missing,
 * and a separate BitSet collects numbers read from the marked file.
 */
package cache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.BitSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

public class OidTree
{
	private OidNode[] nodes;

	private BitSet marked;

	private String basePath;

	/**
	 * Rejects a null or blank base path. The root node with id 1 is added here so that nodes
	 * loaded later under it can find their parent.
	 */
	public OidTree(String basePath)
	{
		if(basePath == null || basePath.trim().length() == 0)
			throw(new IllegalArgumentException(StringTable.get(3050)));
		
		this.basePath = basePath;
		
		nodes = new OidNode[1001];
		marked = new BitSet();
		addNode(1L, StringTable.get(18426), StringTable.get(18432));
	}

	public final OidNode addNode(long id, String label, String value)
	{
		// A missing or blank value falls back to the label, so every named node has a value to
		// show.
		if(label != null && (value == null || value.trim().length() == 0))
			value = label;
		
		OidNode node = new OidNode(id, label, value);

		// Masking to 31 bits keeps the bucket index non-negative for any id; id 65539, arcs 1 and
		// 3, lands in bucket 65539 % 1001 = 474.
		int idx = (int)(id & 0x7FFFFFFFL) % nodes.length;

		// An id already present wins: the existing node is returned, and the new label and value
		// never enter the table.
		for(OidNode n = nodes[idx]; n != null; n = n.next)
		{
			if(n.key == id)
				return(n);
		}
		
		node.key = id;
		node.next = nodes[idx];
		nodes[idx] = node;
		
		// the parent id is the id without its last 16-bit arc
		OidNode parent = findNode(id >> 16, false);

		// A node added before its parent stays unlinked even after the parent arrives, so parents
		// must be loaded first.
		if(parent != null)
			node.setParent(parent);

		return(node);
	}
	
	public final OidNode getNode(long id)
	{
		// Never returns null, since a missing node is created on demand.
		return(findNode(id, true));
	}

	private OidNode findNode(long id, boolean refill)
	{
		int idx = (int)(id & 0x7FFFFFFFL) % nodes.length;
		
		for(OidNode n = nodes[idx]; n != null; n = n.next)
		{
			if(n.key == id)
				return(n);
		}

		// With refill, a missing node gets its last arc in decimal as its label, and a value made
		// of the parent's value, a separator and that arc. For id 65539 with node 1 present, the
		// label is 3.
		if(refill)
		{
			if(findNode(id >> 16, false) != null)
			{
				String value = findNode(id >> 16, false).getValue() + StringTable.get(9591) + (id & 0xFFFFL);
				return(addNode(id, (id & 0xFFFFL) + "", value));
			}
			else
				return(addNode(id, (id & 0xFFFFL) + "", StringTable.get(9591) + (id & 0xFFFFL)));
		}
		else
			return(null);
	}
	
	/**
	 * Returns the node's own BitSet, so the caller sees later changes. Null means the id is absent
	 * or has no children.
	 */
	public final BitSet getChildren(long id)
	{
		OidNode node = findNode(id, false);

		if(node != null)
			return(node.getChildIndices());
		else
			return(null);
	}

	public final BitSet getMarked()
	{
		return(marked);
	}

	/**
	 * Order matters, because each load relies on parents already being in the table. The suffix
	 * file is read twice, once per accepted suffix.
	 */
	public final void loadDefaults()
	{
		loadFile(basePath + StringTable.get(15958), 1L, 2, 16);
		loadFile(basePath + StringTable.get(15988), 67584L, 3, 10);
		loadSuffixFile(basePath + StringTable.get(16012), StringTable.get(16041));
		loadSuffixFile(basePath + StringTable.get(16012), StringTable.get(16045));
		loadMarkedFile(basePath + StringTable.get(16049));
	}
	
	/**
	 * Reads one arc per line in the given radix and adds it under prefix. Type 2 takes the rest of
	 * the line as both label and value, other types take one word as label and the rest as value.
	 */
	private void loadFile(String fileName, long prefix, int type, int radix)
	{
		if(fileName == null || fileName.trim().length() == 0)
			throw(new IllegalArgumentException(StringTable.get(16087)));
		
		if(radix != 8 && radix != 10 && radix != 16)
			throw(new IllegalArgumentException(StringTable.get(16257) + radix));

		try(FileInputStream fis = new FileInputStream(fileName))
		{
			BufferedReader breader = new BufferedReader(new InputStreamReader(fis));

			if(breader != null)
			{
				String line = null;

				while((line = breader.readLine()) != null)
				{
					if(line.trim().length() == 0)
						continue;

					if(line.startsWith(StringTable.get(1496)))
						continue;

					try
					{
						StringTokenizer tokenizer = new StringTokenizer(line);
						int subId = Integer.parseInt(tokenizer.nextToken().trim(), radix);
						String name = "";
						String value = name;
						
						if(tokenizer.hasMoreTokens())
						{
							if(type == 2)
							{
								name = tokenizer.nextToken(StringTable.get(1498)).trim();
								value = name;
							}
							else
							{
								name = tokenizer.nextToken();

								if(tokenizer.hasMoreTokens())
									value = tokenizer.nextToken(StringTable.get(1498)).trim();
							}
						}
						
						// Only the low 16 bits of the arc are kept; with prefix 1 and radix 16, a
						// first token 1f gives arc 31 and id 65567.
						addNode(prefix << 16 | (subId & 0xFFFF), name, value);
					}
					catch(NumberFormatException e)
					{
						// A line whose first token does not parse is logged and skipped, and the
						// rest of the file still loads.
						Log.getInstance().log(StringTable.get(16282) + line);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// A missing or unreadable file is only logged, so loading moves on to the next file.
			Log.getInstance().log(StringTable.get(16136) + fileName);
		}
		catch(IOException e)
		{
			Log.getInstance().log(StringTable.get(16158) + fileName);
		}
		
		// Except under the root prefix, a catch-all node at arc 0xFFFF, shown as -1 by OidNode, is
		// added even when the file could not be read.
		if(prefix != 1L)
			addNode(prefix << 16 | 0xFFFF, StringTable.get(16249), StringTable.get(835));
	}

	/**
	 * Adds named arc ranges whose entries end with the given suffix, under one of two fixed
	 * prefixes chosen by that suffix; entries with the other suffix are skipped.
	 */
	private void loadSuffixFile(String fileName, String suffix)
	{
		if(fileName == null || fileName.trim().length() == 0)
			throw(new IllegalArgumentException(StringTable.get(16087)));

		if(suffix == null)
			throw(new IllegalArgumentException(StringTable.get(16175)));

		suffix = suffix.toLowerCase().trim();

		if(!suffix.equals(StringTable.get(16041)) && !suffix.equals(StringTable.get(16045)))
			throw(new IllegalArgumentException(StringTable.get(16192) + suffix));
		
		try(FileInputStream fis = new FileInputStream(fileName))
		{
			BufferedReader breader = new BufferedReader(new InputStreamReader(fis));

			if(breader != null)
			{
				String line = null;

				while((line = breader.readLine()) != null)
				{
					if(line.trim().length() == 0)
						continue;

					if(line.startsWith(StringTable.get(1496)))
						continue;

					try
					{
						StringTokenizer tokenizer = new StringTokenizer(line);
						String name = "";
						
						// Lines with the no-name marker carry no name token, so the range is the
						// first token.
						if(!line.startsWith(StringTable.get(226)))
							name = tokenizer.nextToken();

						String rangeText = tokenizer.nextToken().trim().toLowerCase();
						
						if(!rangeText.endsWith(suffix))
							continue;

						// Without the marker both bounds stay -1, so the loop runs once and adds
						// arc -1 & 0xFFFF, the catch-all 0xFFFF.
						int rangeStart = -1;
						int rangeEnd = -1;
						
						int markerIdx = rangeText.indexOf(StringTable.get(186));
						
						if(markerIdx >= 0)
						{
							String rangeToken = rangeText.substring(0, markerIdx);

							// A single number gives a one-arc range; with the separator, bounds 10
							// and 12 add arcs 10, 11 and 12.
							int rangeSep = rangeToken.indexOf(StringTable.get(6572));
							
							if(rangeSep == -1)
								rangeStart = rangeEnd = Integer.parseInt(rangeToken);
							else
							{
								rangeStart = Integer.parseInt(rangeToken.substring(0, rangeSep));
								rangeEnd = Integer.parseInt(rangeToken.substring(rangeSep + 1));
							}
						}
						
						String text = name;
						
						if(tokenizer.hasMoreTokens())
							text = tokenizer.nextToken(StringTable.get(1498)).trim();
						
						long prefix = 0L;
						
						if(suffix.equals(StringTable.get(16045)))
							prefix = 4429185041L;
						else
							prefix = 4429185030L;
						
						for(int i = rangeStart; i <= rangeEnd; i++)
							addNode(prefix << 16 | (i & 0xFFFF), name, text);
					}
					catch(NumberFormatException e)
					{
						Log.getInstance().log(StringTable.get(5666) + line);
					}
					catch(NoSuchElementException e)
					{
						Log.getInstance().log(StringTable.get(16211) + line);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			Log.getInstance().log(StringTable.get(16136) + fileName);
		}
		catch(IOException e)
		{
			Log.getInstance().log(StringTable.get(16158) + fileName);
		}
		
		// A fixed catch-all node for the chosen suffix is added after every load, even a failed
		// one.
		if(suffix.equals(StringTable.get(16045)))
			addNode(290271070912511L, StringTable.get(16249), StringTable.get(835));
		else
			addNode(290271070191615L, StringTable.get(16249), StringTable.get(835));
	}

	/**
	 * Sets one bit per line from the number between the first space and the first slash. A line
	 * lacking either character throws IndexOutOfBoundsException and is only logged. Bits are never
	 * cleared.
	 */
	private void loadMarkedFile(String fileName)
	{
		if(fileName == null || fileName.trim().length() == 0)
			throw(new IllegalArgumentException(StringTable.get(16087)));

		try(FileInputStream fis = new FileInputStream(fileName))
		{
			BufferedReader breader = new BufferedReader(new InputStreamReader(fis));

			if(breader == null)
				return;
			
			String line = null;

			while((line = breader.readLine()) != null)
			{
				if(line.trim().length() == 0)
					continue;

				if(line.startsWith(StringTable.get(1496)))
					continue;
				
				try
				{
					String branch = line.substring(line.indexOf(' '), line.indexOf('/')).trim();
					marked.set(Integer.parseInt(branch));
				}
				catch(NumberFormatException|IndexOutOfBoundsException|NullPointerException e)
				{
					Log.getInstance().log(StringTable.get(16106) + line);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			Log.getInstance().log(StringTable.get(16136) + fileName);
		}
		catch(IOException e)
		{
			Log.getInstance().log(StringTable.get(16158) + fileName);
		}
	}
}
