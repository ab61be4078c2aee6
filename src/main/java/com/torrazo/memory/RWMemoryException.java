package com.torrazo.memory;

/**
 * A memory file that cannot be read or written.
 */
public class RWMemoryException  extends  Exception
{
    public  RWMemoryException( String  detail)
    { super( detail); }
}
