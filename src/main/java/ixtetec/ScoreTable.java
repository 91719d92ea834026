/*
 * Holds one score list as four parallel arrays filled from a server response stream. load reads a
 * header, validates it, grows the arrays as entries arrive, always closes the stream, and returns
 * the entry count or -1.
 */
package ixtetec;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScoreTable {
	public int mode;

	public int limit;

	public int count;

	public int[] ids;

	public String[] names;

	public int[] scores;

	public String[] players;

	public final int load( DataInputStream in ) {
		int result = 0;
		try {
			in.readUTF();
			in.readInt();
			mode = in.readInt();
			int last = in.readInt();
			result = in.readInt();
			// The count must not be negative, and when non-zero, last must be -1 or a valid entry
			// index.
			if ( result < 0 || ( result > 0 && ( last < -1 || last >= result ) ) ) {
				throw new IOException();
			}
			limit = -1;
			count = 0;
			for ( int a = 0; a < result; a ++ ) {
				if ( ids == null || names == null || scores == null || players == null || a >= ids.length || a >= names.length || a >= scores.length || a >= players.length ) {
					// Capacity starts at 16, then doubles, capped at the count: a count of 40
					// grows to 16, 32, then 40.
					grow( Math.min( result, a < 8 ? 16 : a * 2 ) );
				}
				ids[ a ] = in.readInt();
				names[ a ] = in.readUTF();
				scores[ a ] = in.readInt();
				players[ a ] = null;
				players[ a ] = in.readUTF();
				count = a + 1;
			}
			// limit is set only after every entry is read, so a failed read leaves it at -1 with
			// count showing how many entries arrived.
			limit = last;
		} catch ( IOException e ) {
			result = -1;
		} finally {
			try {
				in.close();
			} catch ( IOException e ) {
			}
		}
		return result;
	}

	private void grow( int size ) {
		int[] newIds = new int[ size ];
		String[] newNames = new String[ size ];
		int[] newScores = new int[ size ];
		String[] newPlayers = new String[ size ];
		// Only the first count entries are kept when the arrays are replaced.
		if ( count > 0 ) {
			System.arraycopy( ids, 0, newIds, 0, count );
			System.arraycopy( names, 0, newNames, 0, count );
			System.arraycopy( scores, 0, newScores, 0, count );
			System.arraycopy( players, 0, newPlayers, 0, count );
		}
		ids = newIds;
		names = newNames;
		scores = newScores;
		players = newPlayers;
	}
}
