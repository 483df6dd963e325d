/*
 * Keeps keyed statistic records in a chained hash table whose entries point, through a slot
 * offset, into one shared long array, optionally with a rotating history per element. insert and
 * find hash the three key fields, and insert reserves a slot, reusing slots freed by remove first,
 * grows the array and marks new samples -1. Subclasses fill values through setStat and addStat
 * from record. configure restructures the array and restarts an ExpiryTimer, and rotate shifts
 * each element's samples and appends the growth since the last rotation. The static sequence clock
 * is bumped on insert and other changes, which lets select return only entries touched after a
 * caller's clock.
 */
package cache;

import com.bridalix.probe.server.ProbeRunner;

import walk.Frame;

/**
 *  Base class for caches that support historic data. A historic data cache holds
 *  statistics accumulated over several intervals. The object maintains an individual
 *  record for each entry and a time array attached to that record. 
 *  The length of the time array is configurable through splitting the history 
 *  period into n parts. 
 *  
 *  @see cache.CacheEntry2
 *  @see cache.ExpiryTimer
 */

public abstract class AbstractIntervalCache {                
    /**
     * Chains are linked through CacheEntry2.next; the length starts at 101 and becomes 2n+1 on
     * each rehash.
     */
    private CacheEntry2[] buckets;                   // hash table of entries
    /**
     * Counts the entries held; reaching the bucket count triggers a rehash, remove lowers it, and
     * reset(true) sets it back to 0.
     */
    private int count;                          // cache size
    
    /*
     *  Stats array layout, per element of a record when there is history:
     *  
     *  [0]           = current value
     *  [1]           = value at the last rotation
     *  [2] .. [n+1]  = sub interval samples, -1 when nothing was recorded
     *  
     *  Without history each element holds only the current value.
	 */
	protected long[] stats = new long[1000];	

    /* Length of the stats array is determined by the number of entries, the number of sub intervals
     * and the number of elements per entry.
     */
	private com.bridalix.probe.util.IntStack slots;        // list of free slot indexes
	/**
	 * Extra longs added whenever insert grows stats, and added to the size applyConfig allocates,
	 * so the array is not reallocated on every insert.
	 */
	private int padding;
	/**
	 * Offset in stats where the next never-used record starts; advanced by one record size per
	 * fresh insert and rebuilt by applyConfig.
	 */
	private int nextSlot;
	/**
	 * With history each element takes subIntervals + 2 longs, so one record takes width *
	 * (subIntervals + 2).
	 */
	private int width;					// number of elements per entry
	/**
	 * 0 means no history; applyConfig computes it as hours * 60 / minutes, e.g. 24 hours of 15
	 * minute intervals gives 96.
	 */
	private int subIntervals;           // number of sub intervals in the history
	/**
	 * Length of one sub interval in minutes; also the period given to the ExpiryTimer.
	 */
	private int intervalMinutes;

	/*
	 * Contains the system times at which the sub intervals were rotated.
	 */
	private long[] history;	

	/*
	 * Timer thread that is (re)started whenever the interval minutes are positive.
	 */
	private ExpiryTimer expiryTimer;

	/*
	 * Held while insert reserves a slot, grows the stats array or relinks the chains, and while
	 * rotate walks them.
	 */
	private final Object structure = new Object();
	
    /**
     * Static, so one sequence is shared by every cache instance; select compares entry sequences
     * with it.
     */
    protected static long clock;                // cache sequence clock
    private long clearedAt;                     // sequence clock val when last reset
    private String label;                       // cache label	
	/**
	 * Only read and written through isEnabled and setEnabled in this class.
	 */
	private boolean enabled = true;
	
	
	/**
	 * The third argument is handed to applyConfig as its hours argument, without a flush request;
	 * with only positive minutes the interval is stored but no timer is started, so history stays
	 * off until configure is called.
	 */
	public AbstractIntervalCache(int width, int padding, int intervalHours, int intervalMinutes) {		
		buckets = new CacheEntry2[101];
	    slots = new com.bridalix.probe.util.IntStack();	   

	    this.padding = padding;
		this.width = width;	

		/* The configuration is only done here if both intervalHours and 
		 * intervalMinutes are positive.
		 */
		if (intervalHours > 0 && intervalMinutes > 0)
			applyConfig(intervalHours, intervalMinutes, false);
		else if (intervalMinutes > 0)			
			this.intervalMinutes = intervalMinutes;		
	}

	
    /**
     *  Inserts the given entry into this cache if not already in it.
     */
    public final void insert(CacheEntry2 sre) {          
    	
    	if (sre == null) 
			return;
    	
        // Index and sequence are set before the duplicate check, so a rejected duplicate still
        // carries them and still advances clock.
        sre.setIndex(count);
        sre.setSequence(++clock);		
		
        // The hash subtracts the three key fields; masking clears the sign bit so the modulo
        // bucket is never negative. find, remove and the rehash repeat the same formula, and all
        // must stay identical.
        long hashcode = sre.firstAddress - sre.secondAddress - sre.oid;
        int bucket = (int)(hashcode & 0x7fffffff) % buckets.length;

        /* See if entry already there before inserting
         */
        for (CacheEntry2 e = buckets[bucket]; e != null; e = e.next)
            if (e.firstAddress == sre.firstAddress && e.secondAddress == sre.secondAddress && e.oid == sre.oid) 
                return;                                 
       
        /* Reserve space in the slot array if necessary
         */	  	
        int entrySize = width;
        // One record is width elements, each of current, previous and sample values; e.g. width 4
        // with 96 sub intervals takes 4 + 4 * 97 = 392 longs.
        if (subIntervals > 0)
        	entrySize += width * (subIntervals + 1);    	
        	        
        // Rotate walks the chains and writes the stats array from the timer thread, so reserving,
        // growing and relinking wait for it.
        synchronized (structure) {
            // Slots freed by remove are reused before nextSlot advances.
            int slot = nextSlot;        
            if (slots.size() > 0) {
				slot = slots.pop();	
				// A reused slot still holds the removed entry's values; the new entry starts from 0.
				java.util.Arrays.fill(stats, slot, slot + entrySize, 0);
		    } else
		    	nextSlot += entrySize;	    
	    	        
            // Grows to fit the record plus padding, e.g. slot 1000, size 392 and padding 10000 give
            // 11392 longs; old contents are copied across.
            if (slot + entrySize >= stats.length) {	        	
				long[] statsNew = new long[slot + entrySize + padding];			
				System.arraycopy(stats, 0, statsNew, 0, stats.length);
				if (stats != null) {				
					stats = statsNew;
				}
            }
			
            // The entry keeps its slot offset; every getStat, setStat and rotate access indexes from
            // it.
            sre.setCache(this);
            sre.setSlot(slot);
        
            /* Init new subintervals to -1 as these will be interpreted as "no data has
             * been recorded" marker rather than 0.
             */
            if (subIntervals > 0) 
            	for (int i = 0; i < width; i++)
            		for (int s = (sre.slot + i) + i*(subIntervals + 1) + 1, n = 1; n <= subIntervals; n++)
						stats[s + n] = -1;
        
            /* See if we must do a rehash
             */	
			if (count >= buckets.length) {
				// Rehash once entries reach the bucket count, e.g. 101 buckets become 203; every chain
				// is relinked because the bucket depends on the table length, and the new entry's
				// bucket is recomputed afterwards.
				int newLen = (buckets.length * 2) + 1;
				CacheEntry2[] newBuckets = new CacheEntry2[newLen];            
           			
				for (int b = buckets.length; b-- > 0;) {                
					for (CacheEntry2 e = buckets[b]; e != null;) {
						CacheEntry2 oe = e;
					    e = e.next;                    
					    int index = (int)(oe.firstAddress - oe.secondAddress - oe.oid & 0x7fffffff) % newLen;
					    oe.next = newBuckets[index];
					    newBuckets[index] = oe;
					}
				}
		  
			  	buckets = newBuckets;            
			  	bucket = (int)(hashcode & 0x7fffffff) % buckets.length;
            }
      
		  	/*
		  	 * Add the key to the hash
		  	 */
		  	sre.next = buckets[bucket];
		  	// New entries go to the head of their chain.
		  	buckets[bucket] = sre;
		  	count++;
        }
    }
    

    /**
     *  Finds the entry with the given key in this cache.
     */
    public final CacheEntry2 find(long firstAddress, long secondAddress, long oid) {
    	
        // Returns null when no entry matches all three key fields.
        long hashcode = firstAddress - secondAddress - oid;
        int bucket = (int)(hashcode & 0x7fffffff) % buckets.length;
        
        for (CacheEntry2 e = buckets[bucket]; e != null; e = e.next)
            if (e.firstAddress == firstAddress && e.secondAddress == secondAddress && e.oid == oid)
                return e;
        return null;
    }    
    

    /**
     *  Selects entries from this cache based on a time clock value and an optional filter string.
     *  The time is a sequence number created by the cache whenever something is inserted.
     *  This means that all the entries that have a sequence number higher than the
     *  given sequence number will be returned. If the sequence number is 0 all the
     *  entries in the cache will be returned. 
     * <p>
     *  A filter string may contain a ranking clause that limits the result to a
     *  maximum number of entries, sorted on a named column.
     * <p>
     *  The current sequence clock is set on the sequence clock argument.
     */    
    public final CacheEntry2[] select(long[] sequenceClock, String filter) {
    	// A one-element array is both input and output: it holds the caller's last clock and gets
    	// the current clock back, so passing it again returns only entries changed since. Null or
    	// any other length uses sequence 0.
    	long sequence = sequenceClock != null && sequenceClock.length == 1 ? sequenceClock[0] : 0;	
        if (sequenceClock != null && sequenceClock.length == 1)
        	sequenceClock[0] = clock;        

        // Two passes: the first counts matches to size the array, the second fills it, with the
        // length check keeping it inside the array.
        int count = 0;
        for (int b = 0; b < buckets.length; b++)
            for (CacheEntry2 e = buckets[b]; e != null; e = e.next)
            	if (e.getSequence() > sequence && e.isSelectable()) 
                    count++;
                
        CacheEntry2[] entries = new CacheEntry2[count];
        count = 0;
        for (int b = 0; b < buckets.length; b++)
            for (CacheEntry2 e = buckets[b]; e != null;  e = e.next)
                if (e.getSequence() > sequence && e.isSelectable() && count < entries.length)
                    entries[count++] = e;        
                
        // Only filters whose trimmed, lower-cased text starts with the StringTable 9526 text go to
        // applyFilter.
        if (filter != null && filter.trim().toLowerCase().startsWith(StringTable.get(9526)))
            return applyFilter(entries, filter);
        else
            return entries;
    }
       
  
    /**
     *  Returns the number of entries in this cache.
     */
    public final int size() {
        return count;    
    }
    

    /**
     *  Removes the given entry from this cache.
     */
    public final void remove(CacheEntry2 sre) {
    
    	if (sre == null) return;
        long hashcode = sre.firstAddress - sre.secondAddress - sre.oid;
        int bucket = (int)(hashcode & 0x7fffffff) % buckets.length;
		CacheEntry2 prev = null;
		
        // The matching entry is unlinked and its slot pushed onto the free stack for a later
        // insert; its stats values are left in place.
        for (CacheEntry2 e = buckets[bucket]; e != null; e = e.next) {
            if (e.firstAddress == sre.firstAddress && e.secondAddress == sre.secondAddress && e.oid == sre.oid) {
            	if (prev != null)
            		prev.next = e.next;
            	else
            		buckets[bucket] = e.next;
            	slots.push(e.slot);
            	count--;
                return;
		    }
		    prev = e;
		}
    }
    

    public final void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }

    	
	public final boolean isEnabled() {
		return enabled;
	}


    /**
     *  Resets this cache. The currentClock() will be set as a marker for the reset time.
     *  The net effect of this is that all cache elements will start with a registration
     *  count of 0.  
     * <p>
     *  When false is given as parameter the ProbeRunner must be flushed, otherwise
     *  an IllegalArgumentException is thrown.
     */
    public final void reset(boolean recreate) {

        if (!recreate) {	        
        	
	        // Rebuilding in place needs a flushed ProbeRunner; otherwise IllegalArgumentException
	        // is thrown before anything changes.
	        if (!ProbeRunner.getInstance().isFlushed()) 
	        	throw new java.lang.IllegalArgumentException(StringTable.get(8565));	        	        
	       	        
	        for (int b = 0; b < buckets.length; b++) {
	            for (CacheEntry2 e = buckets[b]; e != null; ) {
					// Permanent entries stay but have their current values zeroed and get a fresh
					// sequence so the next select reports them; other entries are unlinked and
					// their slots freed.
					if (e.isPermanent()) {
						// simply clear entry counts						
	            		for (int i = 0; i < this.width; i++) {	            			
                			setStat(e.slot, i, 0);	    					
                			e.setSequence(++clock);
						}
					} else {
						// remove entry	            		            		
	            		remove(e);
					}					
					e = e.next;		            	
				}	
			}				 
						
        } else {
        	// recreate arrays
        	buckets = new CacheEntry2[101];
        	// Recreating drops all entries and returns to the default table and array sizes;
        	// subIntervals and the timer are kept, so later inserts still reserve history.
        	stats = new long[1000];
        	slots = new com.bridalix.probe.util.IntStack();
        	nextSlot = 0;
        	count = 0;	        
	    }
	    
	    // clearedAt holds the sequence clock, not wall time.
	    clearedAt = currentClock();
	    System.gc();
    }
       
   
    /**
     *  Returns the time when this cache was last cleared. 
     */
    public final long getClearedAt() {
		return clearedAt;
    }
  
    
    /**
     *  Returns the current time of the sequence clock.
     */
    public final static long currentClock() {
    	return clock;
    }            
    
    
    /**
     *  Sets the label of this cache. Used for text output purposes.
     */
    public final void setLabel(String label) {
        this.label = label;
    }
    
    
    public final String toString() {
        // Falls back to Object.toString when no label is set.
        return label != null ? label : super.toString();
    }


	/**
	 * Returns the number of stat elements one record holds.
	 */
	public final int getWidth() {
		return width;
	}

	
	/**
	 * Without history elements are adjacent; with history element i starts at slot + i *
	 * (subIntervals + 2), current value first. E.g. with 96 sub intervals element 2 sits at slot +
	 * 196.
	 */
	public final void setStat(int slot, int element, long data) {
		if (subIntervals == 0)
			stats[slot + element] = data;		
		else
			stats[slot + element + element * (subIntervals + 1)] = data;
	}


	/**
	 * Adds to the current value only, at the same offset setStat uses; samples change only in
	 * rotate.
	 */
	public final void addStat(int slot, int element, long data) {
		if (subIntervals == 0)
			stats[slot + element] += data;		
		else
			stats[slot + element + element * (subIntervals + 1)] += data;
	}


	public final long getStat(int slot, int element) {		
		return subIntervals == 0
			? stats[slot + element]
			: stats[slot + element + element * (subIntervals + 1)];
	}

		
	/**
	 * Returns true if any current value of the record at the given slot is positive.
	 * With history each element holds the current value, the value at the last
	 * rotation and the sub interval samples (-1 when nothing was recorded).
	 */	
	public final boolean hasActivity(int slot) {
		boolean active = false;
		// The local width is the per-element stride, not the field; each element's current value
		// at slot + i * stride is tested, stopping at the first positive one.
		int width = subIntervals > 0 ? 2 + subIntervals : 1;
					
		for (int i = 0; i < this.width; i++) {
			if (stats[slot + i * width] > 0) {
				active = true;
				break;
			}
		}				
		return active;
	}


	/**
	 * Configures a rotating history array for the records. The intervalHours parameter
	 * determines the length of the history; set to 0 if no history is required.
	 * The intervalMinutes parameter determines the number of minutes of one sub interval.
	 * Set to -1 if this cache should use the current setting. Returns the number of
	 * sub intervals.
	 */
	public final synchronized int configure(int intervalHours, int intervalMinutes) {				
		// Unlike the constructor path, this asks ProbeRunner to flush around any restructuring.
		return applyConfig(intervalHours, intervalMinutes, true);		
	}
	
	
	private synchronized int applyConfig(int intervalHours, int intervalMinutes, boolean requestFlush) {
		
		/* Respect the current interval minutes if the caller did not override it
		 */
		if (intervalMinutes == -1)
			intervalMinutes = this.intervalMinutes;
		
		// Negative hours leave -1, which skips restructuring; e.g. 24 hours with 15 minutes gives
		// 1440 / 15 = 96.
		int subIntervals = -1;		
		if (intervalHours > 0) 
			subIntervals = (intervalHours * 60) / intervalMinutes;			
		else if (intervalHours == 0)
			subIntervals = 0;	
				
		// The array is rebuilt only when the sub interval count actually changes; a minutes-only
		// change goes straight to the timer block.
		if (subIntervals != this.subIntervals && subIntervals != -1) {
			
			/* A cache restructuring only occurs if the number of history intervals changed.
			 * If so, the probe runner is asked to flush around the change.
			 */
			if (requestFlush)
				ProbeRunner.getInstance().requestFlush(true);
						
			/* Prepare a new stats array and populate with any old records. Compute the
			 * width for the new array.
			 */
			int width = subIntervals > 0 ? 2 + subIntervals : 1;
			// Sized for count records at the new stride plus padding, e.g. 10 entries of width 4
			// with 96 sub intervals take 10 * 4 * 98 = 3920 longs plus padding.
			long[] statsNew = new long[count * this.width * width + padding];
			
			/* Copy old stats into the new cache. Existing history is kept, new history
			 * is initialized by all the values in the current slot element.
			 */
			this.nextSlot = 0;
			// Freed slots are offsets into the old layout.
			slots = new com.bridalix.probe.util.IntStack();
						
			int min = Math.min(this.subIntervals > 0 ? 2 + this.subIntervals : 1, width);
					
			// Entries are repacked back to back in bucket order; copyEntry returns the next free
			// offset and reassigns each entry's slot. History is carried over only when the
			// minutes are unchanged.
			for (int b = 0; b < buckets.length; b++) 
				for (CacheEntry2 e = buckets[b]; e != null; e = e.next) 	
					this.nextSlot = copyEntry(e, stats, statsNew, this.nextSlot, this.subIntervals, subIntervals, intervalMinutes == this.intervalMinutes);
					
			/* Replace old stats, set back the new number of subintervals.
			 */
			this.subIntervals 	= subIntervals;
			stats 				= statsNew;
			
			if (requestFlush)
				ProbeRunner.getInstance().requestFlush(false);
		}
		
		/* The following requires a stop/start of the expiry timer.
		 */
		if (intervalMinutes != this.intervalMinutes || expiryTimer == null || history == null || this.subIntervals != history.length) {
			
			// The running timer is interrupted before it is replaced.
			if (expiryTimer != null)
				expiryTimer.interrupt();
					
			if (history == null || this.subIntervals != history.length) {
				long[] historyNew = new long[this.subIntervals];
				/*
				 * Copy old system times into the new array. If intervalMinutes has changed set 0's
				 * instead.
				 */
				if (history != null && intervalMinutes == this.intervalMinutes) {
					// Old rotation times are copied aligned at the newest end, so shrinking keeps
					// the latest ones; with changed minutes the array stays all 0, which
					// getTimeUntilExpiry reads as no rotation yet.
					for (int i = history.length - 1, n = historyNew.length - 1; i >= 0 && n >=0; i--, n--)
						historyNew[n] = history[i];
				}
				
				history = historyNew;
			}
		
			/* Start the interval timer if there is to be any history
			 */
			this.intervalMinutes = intervalMinutes;
			if (this.intervalMinutes > 0) {
				// The period is passed in milliseconds, e.g. 15 minutes gives 900000.
				expiryTimer = new ExpiryTimer(this, this.intervalMinutes * 60 * 1000);
				expiryTimer.start();
			}
		}
		
		System.gc();
		// Returns the computed count, or -1 when the hours were negative.
		return subIntervals;
	}
	
	
		/*
		 * Copies an entry's data from an old stat array into a new stat array. Updates the
		 * entry to point into the new array. Takes into account a conversion strategy if
		 * the padding width and/or the padding history length need to be expanded or reduced.
		 */
	private int copyEntry(CacheEntry2 e, long[] stats, long[] statsNew, int slot, 
						  int subIntervalsOld, int subIntervalsNew, boolean copyHistory) {
		
		// width and widthNew are the per-element strides of the old and new sub interval counts.
		int width = subIntervalsOld > 0 ? 2 + subIntervalsOld : 1;
		int widthNew = subIntervalsNew > 0 ? 2 + subIntervalsNew : 1;			
		
		for (int i = 0; i < this.width; i++) {
			
			// Each element moves from its old stride position to its new one; the current value is
			// always copied and samples start as -1. Without usable history the previous value is
			// set to the current one, so the first rotation counts only growth after the change.
			int eOldSlot = e.slot + i * width;
			int eSlot = slot + i * widthNew;
			
			// current poll value
			statsNew[eSlot] = stats[eOldSlot];
			
			// no poll value (-1) marker for samples
			if (subIntervalsNew > 0)
				for (int n = 0; n < subIntervalsNew; n++)
					statsNew[eSlot + 2 + n] = -1;
			
			// previous sample
			if (copyHistory && subIntervalsNew > 0 && subIntervalsOld > 0)
				statsNew[eSlot + 1] = stats[eOldSlot + 1];
			else if (subIntervalsNew > 0)
				statsNew[eSlot + 1] = statsNew[eSlot];
					
			// copy samples
			if (copyHistory && subIntervalsNew > 0 && subIntervalsOld > 0) {
				// Samples are aligned at the newest end and the last min(old, new) are copied;
				// e.g. shrinking 96 to 48 keeps the newest 48, and growing 48 to 96 fills the last
				// 48 and leaves the rest -1.
				int anchor = eOldSlot + width;
				int eAnchor = eSlot + widthNew; 
				int toCopy = Math.min(subIntervalsOld, subIntervalsNew);
				System.arraycopy(stats, anchor - toCopy, statsNew, eAnchor - toCopy, toCopy);
			}
		}		
		
		// A fresh sequence makes every moved entry appear in the next select.
		e.setSequence(++clock);
		e.slot = slot;
		
		// The next offset is one record further at the new stride.
		return slot + widthNew * this.width;
	}

	
	/**
	 * The number of hours contained in the stats array.
	 */
	public final synchronized int getRate() {
		// E.g. 15 minutes times 96 sub intervals / 60 gives 24 hours; integer division truncates.
		return intervalMinutes * subIntervals / 60;
	}
	
	
	/** 
	 * The number of samples in the history (see history above).
	 */
	public final synchronized int getSubIntervals() {
		return subIntervals;
	}


	public final synchronized int getIntervalMinutes() {
		return intervalMinutes;
	}
		
			
	/**
	 * Rotates the sample slots and sets the next (current) to the current value.
	 */
	public final synchronized void rotate() {			

		// Without history there is nothing to rotate, and the rotation times are left alone too.
		if (subIntervals <= 0)
			return;
		
		// rotate timestamp
		if (history != null) {
			try			
			{
				// Times shift left like the samples, with the newest rotation time last.
				for (int i = 0; i < history.length - 1; i++)
					history[i] = history[i + 1]; 						
				history[history.length - 1] = System.currentTimeMillis();
			} catch (Exception e) {
			}
		}
		
		synchronized (structure) {
			for (int b = 0; b < buckets.length; b++) { 	                        
                for (CacheEntry2 e = buckets[b]; e != null; e = e.next) {
            	
                	int width = subIntervals + 2;
            		            	
                	for (int i = 0; i < this.width; i++) {
            		             		
                		// Start of element i of the record, at stride subIntervals + 2.
                		int slot = e.slot + width * i;
            		
						// shift samples, dropping the oldest
						for (int n = 0; n < subIntervals - 1; n++)
							stats[slot + 2 + n] = stats[slot + 3 + n];

						// add deltas
						long current = stats[slot + 0];
						// The newest sample is the growth since the previous rotation; when the
						// current value fell below it, e.g. after reset zeroed it, the current value
						// itself is taken. E.g. previous 100 and current 150 give 50, while current 30
						// gives 30.
						long previous = stats[slot + 1];
						if (current >= previous)
							stats[slot + subIntervals + 1] = current - previous;
						else
							stats[slot + subIntervals + 1] = current;						

						// set the current value in sampling slot
						stats[slot + 1] = current;	
					}
				    					
                	// Rotated entries get a fresh sequence so select reports the new samples.
                	e.setSequence(++clock);
                }
			}
		}
	}
	
	
	/**
	 * Returns the sample value at indicated offset for slot and element.
	 */
	public final synchronized long getSampleAt(int slot, int element, int sample) {				
		// Sample 0 is the oldest and subIntervals - 1 the newest; -1 comes back without history,
		// for an offset past the array, or for a sample never recorded.
		if (subIntervals > 0) {
			slot = slot + element * (subIntervals + 2);
			slot += 2;		
			return (slot + sample < stats.length) ? stats[slot + sample] : -1;
		}		
		return -1;		
	}	
	
	
	public final synchronized long[] getHistory() {
		// Returns the live array, which rotate changes in place.
		return history;
	}
	
	
	public final synchronized long getTimeUntilExpiry() {
		
		// Time left until the next rotation is the newest rotation time plus one interval minus
		// now; e.g. a rotation 60000 ms ago with 15 minutes leaves 840000. -1 before any rotation.
		if (history != null && history.length > 0 && history[history.length - 1] > 0) {
			return history[history.length - 1] + intervalMinutes * 60 * 1000 - System.currentTimeMillis();
		}
		return -1;
	}
	
	
	/**
	 *  Records the given frame into this cache.
	 */
	public abstract void record(Frame frame);
  

  	/**
  	 * Package methods to obtain internals of this and related cache classes.
  	 */
  	static final long[] getHistoryOf(AbstractIntervalCache c) {
  		// Give package classes direct access to the live history array and timer.
  		return c.history;
  	}

	
  	static final ExpiryTimer getExpiryTimerOf(AbstractIntervalCache c) {
  		return c.expiryTimer;
  	}
  	
  	/**
  	 * Packs bytes big-endian with the first byte highest; only lengths 4, 6 and 8 are handled, and
  	 * null or any other length gives 0. E.g. six bytes 0, 0, 0, 0, 1, 2 give 258.
  	 */
  	public static final long bytesToLong(byte[] bytes) {
		
		if (bytes == null)
			return 0;
		
		long result = 0;		
		switch (bytes.length) {
			case 4 :
				result = ((bytes[0]&0xff) << 24) | ((bytes[1]&0xff) << 16) | ((bytes[2]&0xff) << 8) | (bytes[3]&0xff);
				break;
			case 6 :
				result = ((bytes[0]&0xffL) << 40) | ((bytes[1]&0xffL) << 32) | ((bytes[2]&0xffL) << 24) 
					   | ((bytes[3]&0xffL) << 16) | ((bytes[4]&0xffL) << 8) | (bytes[5]&0xffL);
				break;
			case 8 :
				result = ((bytes[0]&0xffL) << 56) | ((bytes[1]&0xffL) << 48) | ((bytes[2]&0xffL) << 40) | ((bytes[3]&0xffL) << 32) | 
						 ((bytes[4]&0xffL) << 24) | ((bytes[5]&0xffL) << 16) | ((bytes[6]&0xffL) << 8)  |  (bytes[7]&0xffL);			
		}		
		return result;
	}	
  	
  	
	/**
	 * Keeps the low 16 bits of each int and packs up to four of them, first int highest; e.g. {1,
	 * 2} gives 65538, while null or five or more ints give 0.
	 */
	public static final long intsToLong(int[] ints) {
		
		if (ints == null)
			return 0;
		
		long result = 0;
		switch (ints.length) {
			case 1 :
				result = (ints[0]&0xffffL);
				break;
			case 2 :
				result = ((ints[0]&0xffffL) << 16) | (ints[1]&0xffffL);
				break;
			case 3 :
				result = ((ints[0]&0xffffL) << 32) | ((ints[1]&0xffffL) << 16) | (ints[2]&0xffffL);
				break;
			case 4 :
				result = ((ints[0]&0xffffL) << 48) | ((ints[1]&0xffffL) << 32) | ((ints[2]&0xffffL) << 16) | (ints[3]&0xffffL);			
		}		
		return result;
	}

	
    private CacheEntry2[] applyFilter(CacheEntry2[] entries, String filter)
    {
    	if (entries == null || filter == null || !filter.trim().toLowerCase().startsWith(StringTable.get(9526)))
    		return entries;

    	// extract select of entries on ranking limit
    	filter = filter.trim().toLowerCase();
    	int topx = -1;
    	
    	try {
    		// The text after the first three characters, up to the StringTable 5052 separator, is
    		// the row limit, capped at the entry count; the text after the separator names the
    		// ranking column.
    		String topxs = filter.substring(3);
    		if (topxs.indexOf(StringTable.get(5052)) >= 0) {
    			topx = Integer.parseInt(topxs.substring(0, topxs.indexOf(StringTable.get(5052))));	    			     
    			topx = Math.min(topx, entries.length);
    		}
    	} catch (NumberFormatException x) {
    		// A non-numeric limit is logged and leaves topx at -1, so no ranking is applied.
    		com.bridalix.probe.util.Log.getInstance().log(StringTable.get(9545) + filter);    		    
    	}
    		
    	// extract order columns
		int orderByIndex = -1;		
		if (filter.indexOf(StringTable.get(5052)) >= 0 && entries.length > 0) {	    		
			// The column is matched against the first entry's names, and its position is the value
			// index used for sorting.
			orderByIndex = indexOfName(filter.substring(filter.indexOf(StringTable.get(5052)) + 1), entries[0].getNames());	    			
			if (orderByIndex == -1)				
				com.bridalix.probe.util.Log.getInstance().log(StringTable.get(9570) + filter);
		}		
    		    	
		// Only a positive limit together with a known column sorts and truncates; otherwise all
		// entries come back unchanged.
		if (topx > 0 && orderByIndex >= 0) {
			
			sortBy(entries, 0, entries.length - 1, orderByIndex);
			CacheEntry2[] topxentries = new CacheEntry2[topx];
			System.arraycopy(entries, 0, topxentries, 0, topx); 			
			return topxentries;			
		}			
		return entries;
    }
    
    
    /**
     * Case-insensitive match; -1 when the name is absent or either argument is null.
     */
    private static int indexOfName(String name, String[] names) {
		
    	for (int i = 0; names != null && name != null && i < names.length; i++) {
			if (name.equalsIgnoreCase(names[i]))
				return i;			
		}		
		return -1; 
	}


	/**
	 * Quicksort on getValue(columnIndex) around the middle element, ordering largest first so the
	 * leading topx entries are the top ranked.
	 */
	private static void sortBy(CacheEntry2[] list, int left, int right, int columnIndex) {
		
		if (left < 0 || right < 0 || list == null || list.length <= 1)
			return;
		
		int i = left;
		int j = right;
		if (right > left) {
			CacheEntry2 axis = list[(left + right) / 2];
			while (i <= j) {
				while (i < right && list[i].getValue(columnIndex) > axis.getValue(columnIndex))
					++i;
				while (j > left && list[j].getValue(columnIndex) < axis.getValue(columnIndex))
					--j;
				if (i <= j) {
					CacheEntry2 temp = list[i];
					list[i] = list[j];
					list[j] = temp;
					++i;
					--j;
				}
			}
			if (left < j) {
				sortBy(list, left, j, columnIndex);
			}
			if (i < right) {
				sortBy(list, i, right, columnIndex);
			}
		}
	}

}
