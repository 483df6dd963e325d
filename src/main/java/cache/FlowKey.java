/*
 * A cache entry for a pair of endpoints, keeping the source hash in firstAddress and the destination
 * hash in secondAddress; address values, display names and sequences come from looking those keys up
 * in the shared CacheEntry2.nameCache. parseFields turns a delimited list of field names into
 * codes 0 to 12, and writeFields writes the values for those codes into a stream, so the two must
 * agree on the numbering.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class FlowKey extends CacheEntry2 {


	/**
	 * Names of value columns 0 and 1; applyFilter matches a ranking column against this list, and
	 * parseFields maps the same two names to codes 9 and 10.
	 */
	private static final String[] names = {StringTable.get(17709), StringTable.get(17717)};
	
        
    public FlowKey(long sourceHash, long destHash) {    	
    	this.firstAddress = sourceHash;
    	this.secondAddress = destHash;
    }
    
       
    /**
     *  Returns the count of the source's address entry, or 0 if there is none.
     */
    public final int getSourceCount() {    	
    	// Gives the address value of the source's address cache entry.
    	CacheEntry cre = CacheEntry2.nameCache.findEntry(firstAddress);
    	return cre != null ? cre.getAddress() : 0;
    }
    
    
    /**
     *  Returns the count of the destination's address entry, or 0 if there is none.
     */
    public final int getDestCount() {    	
    	CacheEntry cre = CacheEntry2.nameCache.findEntry(secondAddress);
    	return cre != null ? cre.getAddress() : 0;
    }        
    
    
    /**
     *  Returns the max sequence number of this entry or its related address entries.
     */
    public final long getSequence() {    	    	
    	
    	// Taking the maximum makes a flow count as changed in select whenever either endpoint's
    	// address entry changes, even if the flow itself did not.
    	long sequence = super.getSequence();
    	CacheEntry sce = CacheEntry2.nameCache.findEntry(firstAddress);
    	CacheEntry dce = CacheEntry2.nameCache.findEntry(secondAddress);    	
    	
    	if (sce != null)
    		sequence = Math.max(sequence, sce.getSequence());
    	if (dce != null)
    		sequence = Math.max(sequence, dce.getSequence());
    	return sequence;
    }
	
	
	public final String[] getNames()
    {
		return names;		
	}        
	
	
	public final String toString()
    {
		return CacheEntry.macToString(firstAddress) + StringTable.get(919) + CacheEntry.macToString(secondAddress);        
    }
	
		
	public final int[] parseFields(String s) {
		
	    // Names match regardless of case; unrecognized tokens are logged and produce no code.
	    StringTokenizer tokenizer = new StringTokenizer(s, StringTable.get(1777));
		int[] fields = new int[tokenizer.countTokens()];
		String token;
		int t = 0;
		
	    while (tokenizer.hasMoreTokens()){
	    	
			if ((token = tokenizer.nextToken()).equalsIgnoreCase(StringTable.get(17724)))
			    fields[t++] = 0;
			else if (token.equalsIgnoreCase(StringTable.get(17852)))
			    fields[t++] = 1;
			else if (token.equalsIgnoreCase(StringTable.get(18172)))
			    fields[t++] = 2;
			else if (token.equalsIgnoreCase(StringTable.get(18185)))
			    fields[t++] = 3;
			else if (token.equalsIgnoreCase(StringTable.get(18193)))
			    fields[t++] = 4;
			else if (token.equalsIgnoreCase(StringTable.get(17863)))
			    fields[t++] = 5;
			else if (token.equalsIgnoreCase(StringTable.get(18203)))
			    fields[t++] = 6;
			else if (token.equalsIgnoreCase(StringTable.get(18216)))
			    fields[t++] = 7;
			else if (token.equalsIgnoreCase(StringTable.get(18224)))
			    fields[t++] = 8;
			else if (token.equalsIgnoreCase(StringTable.get(17709)))
			    fields[t++] = 9;
			else if (token.equalsIgnoreCase(StringTable.get(17717)))
			    fields[t++] = 10;
			else if (token.equalsIgnoreCase(StringTable.get(17774)))
			    fields[t++] = 11;
			else if (token.equalsIgnoreCase(StringTable.get(17784)))
			    fields[t++] = 12;
			else 
				com.bridalix.probe.util.Log.getInstance().log(StringTable.get(18234) + token);
	    }
	    
	    return java.util.Arrays.copyOf(fields, t);
	}
    
    
    /**
     *  Writes the requested fields of this record into the given output stream.
     */
    public final void writeFields(int[] fields, char delim, boolean verbose, OutputStream os) throws IOException
    {    	
    	if (fields == null || fields.length == 0 || os == null)
    		return;

    	// Fields are written in the requested order with the delimiter only between them; a code
    	// outside 0 to 12 writes nothing but still gets a delimiter.
    	for (int i = 0; i < fields.length; i++) {

    		switch(fields[i]) {
    			case 0:
    				// Code 0 writes the index insert assigned, which is the cache size at that
    				// moment.
    				CacheEntry2.writeNumber(getIndex(), os);
    				break; 		
    			case 1:
    				CacheEntry2.writeMacAddress(firstAddress, os);
    				break;	    					    				    			
	    		case 2:
    				CacheEntry2.writeIpAddress(getSourceCount(), os);
    				break; 		   		   					    			
	    		case 3:
					// The source is shown by host name when its address entry has one, else by its
					// address value, else by the StringTable 16249 text.
					CacheEntry cre = CacheEntry2.nameCache.findEntry(firstAddress);
					if (cre != null && cre.hasHostName())
						CacheEntry2.writeString(cre.getDisplayName(), os);
					else if (cre != null)
						CacheEntry2.writeIpAddress(cre.getAddress(), os);
					else
						CacheEntry2.writeString(StringTable.get(16249), os);
					break;
	    		case 4:
    				CacheEntry2.nameCache.writeName(firstAddress, os);
    				break; 		
    			case 5:
    				CacheEntry2.writeMacAddress(secondAddress, os);
    				break;	    					    				    			
	    		case 6:
    				CacheEntry2.writeIpAddress(getDestCount(), os);
    				break; 		   		   					    			
	    		case 7:
    				// Same fallback order as code 3, for the destination.
    				cre = CacheEntry2.nameCache.findEntry(secondAddress);
    				if (cre != null && cre.hasHostName())
    					CacheEntry2.writeString(cre.getDisplayName(), os);
        			else if (cre != null)
        				CacheEntry2.writeIpAddress(cre.getAddress(), os);
        			else
        				CacheEntry2.writeString(StringTable.get(16249), os);
       				break;
	    		case 8:
    				CacheEntry2.nameCache.writeName(secondAddress, os);
    				break; 		
    			case 9:
    				// Verbose output follows the value with that element's samples.
    				CacheEntry2.writeNumber(getValue(0), os);
    				if (verbose)
    					writeSessionStat(0, os);
    				break;
    			case 10:
    				CacheEntry2.writeNumber(getValue(1), os);
    				if (verbose)
    					writeSessionStat(1, os);
    				break;
	    		case 11 :
	    			CacheEntry2.writeNumber(getFirstTime(), os);
	    			break;
	    		case 12 :
	    			CacheEntry2.writeNumber(getLastTime(), os);
	    			break;			    		
    		}
    		
    		if (i < fields.length - 1)
    			os.write(delim);
    	}    	
	}
}
