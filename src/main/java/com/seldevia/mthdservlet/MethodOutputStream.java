/*
 * Buffers method output and writes it to the underlying stream as length-prefixed blocks, with
 * each prefix written by Utils.writeDotIntDot. Bytes collect in a 4096-byte buffer until it fills
 * or flush is called. methodClose flushes and then writes a zero length to mark the end. All
 * public writes are synchronized on the stream.
 */
package com.seldevia.mthdservlet;

import java.io.IOException;
import java.io.OutputStream;

public class MethodOutputStream extends AMethodOutputStream
{
    // Output buffer.
    private final byte[]        m_buf         = new byte[4096];

    // Index in m_buf of next free place.
    private int                 m_nextIx      = 0;

    private boolean             isClosed      = false;

    // Underlying output stream
    private final OutputStream  m_s;


    public MethodOutputStream( OutputStream s )
    {
        m_s = s;
    }

    /**
     * Flushes only when the buffer is already full, so a full buffer goes out as one 4096-byte
     * block before the new byte is stored.
     */
    public synchronized void write( int b )
            throws IOException
    {
        if ( m_nextIx >= m_buf.length )
            flush( );

        m_buf[ m_nextIx++ ] = ( byte ) b;
    }

    public synchronized void write( byte[] b )
            throws IOException
    {
        write( b, 0, b.length );
    }

    /**
     * Copies into the buffer only if at least one slot stays free; otherwise it sends the buffered
     * and new bytes as one block without copying. Example: 4000 buffered plus 200 new gives a
     * block of length 4200, and 4000 plus 96 also flushes because 4096 is not below 4096.
     */
    public synchronized void write( byte[] b, int off, int len )
            throws IOException
    {
        if ( m_nextIx + len < m_buf.length )
        {
            System.arraycopy( b, off, m_buf, m_nextIx, len );
            m_nextIx += len;
        }
        else
            flush( b, off, len );
    }

    /**
     * With nothing buffered, no block header is written, but the underlying stream is still
     * flushed.
     */
    public synchronized void flush()
            throws IOException
    {
        flush( EMPTY_BUF, 0, 0 );
    }


    /**
     * The prefix counts both parts, so the receiver reads m_nextIx + len bytes as a single block.
     */
    private void flush( byte[] b, int off, int len )
            throws IOException
    {
        int ix;
        if ( ( ix = m_nextIx + len ) > 0 )
        {
            Utils.writeDotIntDot(m_s, ix );
            m_s.write( m_buf, 0, m_nextIx );
            m_s.write( b, off, len );
            m_nextIx = 0;
        }
        m_s.flush( );
    }

    // Terminate method output with zero-length block.
    synchronized void methodClose()
            throws IOException
    {
        // Flushing first places the zero-length terminator after all data.
        flush( );
        Utils.writeDotIntDot(m_s, 0 );
    }

    /**
     * An empty array that lets flush() reuse the three-argument path with no extra bytes.
     */
    private static final byte[] EMPTY_BUF = new byte[0];

}
