/*
 * Sends requests to the score server through ServerLink. Each method opens a connection, writes an
 * operation name and its arguments, then reads an int status from the response. submitHighScore
 * and lookupUserProperty close everything and return that status. fetchHighScores instead hands
 * back the open response stream for the caller to parse.
 */
package ixtetec;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreClient extends ServerLink {
	public static int submitHighScore( int level, String name, String personID, StringBuffer message ) {
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		// Stays -1 when any step throws before the status is read.
		int status = -1;
		try {
			connection = ServerLink.openConnection();
			out = ServerLink.openRequestStream( connection, 1 );
			out.writeUTF( "addHighScore" );
			out.writeInt( level );
			// Null name and ID are sent as empty strings, since writeUTF rejects null.
			out.writeUTF( name == null ? "" : name );
			out.writeUTF( personID == null ? "" : personID );
			in = ServerLink.openResponseStream( connection );
			status = in.readInt();
			if ( message != null ) {
				message.append( in.readUTF() );
			}
		} catch ( Exception e ) {
		} finally {
			ServerLink.closeAll( in, out, connection );
		}
		return status;
	}

	public static DataInputStream fetchHighScores( int category, int limit, String personId ) {
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			connection = ServerLink.openConnection();
			out = ServerLink.openRequestStream( connection, 1 );
			out.writeUTF( "getHighScore" );
			out.writeInt( category );
			out.writeInt( limit );
			out.writeUTF( personId == null ? "" : personId );
			in = ServerLink.openResponseStream( connection );
			int status = in.readInt();
			// A negative status yields null instead of a stream.
			if ( status < 0 ) {
				in.close(); in = null;
			}
		} catch ( Exception e ) {
			ServerLink.closeAll( in, out, connection );
			in = null;
			out = null;
			connection = null;
		} finally {
			// the response stream stays open for the caller (and closes the connection with it: on this host
			// HttpConnection.close() ends an open stream at once, which MIDP says it must not)
			ServerLink.closeAll( null, out, null );
		}
		return in;
	}

	public static int lookupUserProperty( String personID, StringBuffer profile ) {
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		// This method returns 0 on failure, where submitHighScore returns -1.
		int status = 0;
		try {
			connection = ServerLink.openConnection();
			out = ServerLink.openRequestStream( connection, 1 );
			out.writeUTF( "LookupUserProp" );
			// A null personID makes writeUTF throw; the catch then leaves status at 0.
			out.writeUTF( personID );
			in = ServerLink.openResponseStream( connection );
			status = in.readInt();
			if ( profile != null ) {
				profile.append( in.readUTF() );
			}
		} catch ( Exception e ) {
		} finally {
			ServerLink.closeAll( in, out, connection );
		}
		return status;
	}
}
