/*
 * Checked exception that carries the message for a flash staging or device failure.
 */
package com.torrazo.memory;

public class FlashBlockMemoryException  extends  Exception
{
    public  FlashBlockMemoryException( String  detail)
    { super( detail); }
}
