/*
 * Discards everything written to it. Unlike MethodOutputStream, its flush does nothing and its
 * methodClose writes no zero-length end marker.
 */
package com.seldevia.mthdservlet;

import java.io.IOException;

public class SinkOutputStream extends AMethodOutputStream
{
    public SinkOutputStream( )
    {
    }

    @Override
    public synchronized void write( int b )
            throws IOException
    {
    }

    @Override
    public synchronized void write( byte[] b )
            throws IOException
    {
    }

    @Override
    public synchronized void write( byte[] b, int off, int len )
            throws IOException
    {
    }

    @Override
    public synchronized void flush()
            throws IOException
    {
    }

    @Override
    synchronized void methodClose()
            throws IOException
    {
    }
}
