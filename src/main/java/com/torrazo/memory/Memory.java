package com.torrazo.memory;

import java.util.Iterator;

/**
 * A memory walked segment by segment: iterator() gives the segment keys in address order.
 */
public interface Memory
{
	Iterator iterator();

	long getAddr( Object sgmt);

	byte[] get( Object sgmt);
}
