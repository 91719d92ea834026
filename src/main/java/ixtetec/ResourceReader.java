/*
 * Reads a whole class-path resource into a byte array, returning null on any failure.
 */
package ixtetec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceReader {
	private ResourceReader() {}

	private static byte[] readFully( InputStream in ) throws IOException {
		// Input is gathered in 4096-byte chunks; total is how far the current chunk is filled.
		final int BUFFER_SIZE = 4096;
		Vector vector = new Vector();
		byte[] buffer = new byte[ BUFFER_SIZE ];
		int total = 0;
		int read = 0;
		do {
			// Each read is counted before the next one; a full chunk is set aside and a fresh one
			// started. Example: 5000 bytes give one stored chunk plus 904 bytes in the current
			// buffer, so the result is 5000 bytes long.
			total += read;
			if ( total == BUFFER_SIZE ) {
				vector.addElement( buffer );
				buffer = new byte[ BUFFER_SIZE ];
				total = 0;
			}
		} while ( ( read = in.read( buffer, total, BUFFER_SIZE - total ) ) != -1 );
		int count = vector.size();
		byte[] result = new byte[ count * BUFFER_SIZE + total ];
		for ( int a = 0; a < count; ++ a ) {
			byte[] temp = (byte[])vector.elementAt( a );
			System.arraycopy( temp, 0, result, a * BUFFER_SIZE, BUFFER_SIZE );
		}
		if ( total > 0 ) {
			System.arraycopy( buffer, 0, result, count * BUFFER_SIZE, total );
		}
		return result;
	}

	public static byte[] readResource( String path ) {
		byte[] result = null;
		try {
			// A missing resource makes a read on the wrapped null throw, which lands in the catch
			// and returns null.
			DataInputStream in = openResource( path );
			try {
				result = readFully( in );
			} finally {
				in.close();
			}
		} catch ( Exception e ) {
			/* ignore */
		}
		return result;
	}

	private static DataInputStream openResource( String path ) {
		InputStream in = ResourceReader.class.getResourceAsStream( path ); // String.class finds no suite resources on a Java 9+ host
		return new DataInputStream( in );
	}
}
