/**
 * Keeps a ten-place score table, highest first, with a 16-byte name slot per place, and stores it
 * as one 160-byte record named "HighScores" through RecordStorage. The constructor loads the table
 * at once, and loadScores fills in default names and scores when no record exists yet. insertScore
 * finds the first place the new score beats, shifts the lower places down so the last one drops
 * off, writes the name, and then saves. Each stored 16-byte slice holds the first 12 name bytes
 * followed by the score as four big-endian bytes.
 */
public final class HighScoreTable {
  /**
   * Bytes per place. On disk the first 12 bytes of each place are the name and the last 4 are the
   * score.
   */
  private static final int RECORD_SIZE = 16;
  
  public int count = 10;
  /**
   * Both arrays are sized from count, but loadScores and saveScores loop over a literal 10, so
   * they must keep at least ten rows.
   */
  public byte[][] entries = new byte[count][RECORD_SIZE];
  public int[] scores = new int[count];

  public HighScoreTable() {
    // Reads storage straight away, so a new table already holds either the saved places or the
    // defaults.
    loadScores();
  }

  public final int insertScore(byte[] name, int score) {
    // Determine slot
    int insertion = -1;
    // Scans from the top and uses strictly greater, so a score equal to an existing one goes below
    // it. For example, with 10000, 9000, … and a new score of 9500, insertion becomes 1; a score
    // of 0 or less never places.
    for(int i = 0; i < scores.length; i++) {
      if(score > scores[i]) {
        insertion = i;
        break;
      }
    }

    // Shift scores down to free up entry
    if(insertion >= 0) {
      // Copies from the bottom up so each row is moved before it is overwritten; the old last
      // place is lost.
      for(int i = scores.length - 1; i > insertion; i--) {
        scores[i] = scores[i - 1];
        System.arraycopy(entries[i - 1], 0, entries[i], 0, RECORD_SIZE);
      }

      // Insert score
      scores[insertion] = score;
      // Copies RECORD_SIZE bytes, so name needs at least 16 bytes or arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(name, 0, entries[insertion], 0, RECORD_SIZE);
    }

    // Saves even when the score did not place.
    saveScores();
    // Returns the place index 0–9, or -1 when the score beat no entry.
    return insertion;
  }

  public final void loadScores() {
	// 10 entries x 16 bytes record = 160 bytes
    byte[] buf = new byte[10 * RECORD_SIZE];
    // Returns false when no stored record exists; buf then stays all zeros and is not used.
    boolean exists = RecordStorage.readRecord("HighScores", buf);
    
    // Read scores
    for(int i = 0; i < 10; i++) {
      // This is the start of place i's slice in buf. For example, place 2 starts at 32 and its
      // score is in bytes 44–47.
      int offset = i * RECORD_SIZE;

      // Initialize default data
      if(!exists) {
		// For defaults, copies a font string minus its final byte as the base name, then
		// overwrites the leading bytes with characters from charMap and ends them with a 0.
		byte[] noname = GameCanvas.fontSmall.getString(29);
		System.arraycopy(noname, 0, entries[i], 0, noname.length - 1);
		switch(i) {
		  case 0:
			entries[i][0] = GameCanvas.fontSmall.charMap[77];
			entries[i][1] = GameCanvas.fontSmall.charMap[65];
			entries[i][2] = GameCanvas.fontSmall.charMap[88];
			entries[i][3] = 0;
			break;
		  case 1:
			entries[i][0] = GameCanvas.fontSmall.charMap[77];
			entries[i][1] = GameCanvas.fontSmall.charMap[69];
			entries[i][2] = GameCanvas.fontSmall.charMap[76];
			entries[i][3] = 0;
			break;
		  case 2:
			entries[i][0] = GameCanvas.fontSmall.charMap[65];
			entries[i][1] = GameCanvas.fontSmall.charMap[68];
			entries[i][2] = GameCanvas.fontSmall.charMap[77];
			entries[i][3] = 0;
			break;
		  case 3:
			entries[i][0] = GameCanvas.fontSmall.charMap[73];
			entries[i][1] = GameCanvas.fontSmall.charMap[84];
			entries[i][2] = 0;
			entries[i][3] = 0;
			break;
		  case 4:
			entries[i][0] = GameCanvas.fontSmall.charMap[75];
			entries[i][1] = GameCanvas.fontSmall.charMap[76];
			entries[i][2] = GameCanvas.fontSmall.charMap[82];
			entries[i][3] = 0;
			break;
		  case 5:
			entries[i][0] = GameCanvas.fontSmall.charMap[69];
			entries[i][1] = GameCanvas.fontSmall.charMap[77];
			entries[i][2] = GameCanvas.fontSmall.charMap[65];
			entries[i][3] = 0;
			break;
		  case 6:
			entries[i][0] = GameCanvas.fontSmall.charMap[65];
			entries[i][1] = GameCanvas.fontSmall.charMap[71];
			entries[i][2] = GameCanvas.fontSmall.charMap[73];
			entries[i][3] = 0;
			break;
		  case 7:
			entries[i][0] = GameCanvas.fontSmall.charMap[84];
			entries[i][1] = GameCanvas.fontSmall.charMap[69];
			entries[i][2] = GameCanvas.fontSmall.charMap[72];
			entries[i][3] = 0;
			break;
		  case 8:
			entries[i][0] = GameCanvas.fontSmall.charMap[77];
			entries[i][1] = GameCanvas.fontSmall.charMap[74];
			entries[i][2] = GameCanvas.fontSmall.charMap[76];
			entries[i][3] = 0;
			break;
		  case 9:
			entries[i][0] = GameCanvas.fontSmall.charMap[67];
			entries[i][1] = GameCanvas.fontSmall.charMap[68];
			entries[i][2] = GameCanvas.fontSmall.charMap[68];
			entries[i][3] = 0;
			break;
		  case 10:
			entries[i][0] = GameCanvas.fontSmall.charMap[67];
			entries[i][1] = GameCanvas.fontSmall.charMap[87];
			entries[i][2] = GameCanvas.fontSmall.charMap[74];
			entries[i][3] = 0;
			break;
		}
		// Initialize default score
		scores[i] = 10000 - 1000 * i;
		// Default scores step down by 1000, so place 0 gets 10000 and place 3 gets 7000; continue
		// skips parsing buf.
		continue;
      }
      
	  // Read in data
	  for(int j = 0; j < RECORD_SIZE - 4; j++)
		entries[i][j] = buf[j + offset];

	  // Read score
	  scores[i]  = (buf[offset + RECORD_SIZE - 4] & 0xff) << 24;
	  // Each & 0xff turns a signed byte into 0–255 before shifting, so a byte such as 0x90 does
	  // not spread sign bits into the higher bytes.
	  scores[i] |= (buf[offset + RECORD_SIZE - 3] & 0xff) << 16;
	  scores[i] |= (buf[offset + RECORD_SIZE - 2] & 0xff) << 8;
	  scores[i] |=  buf[offset + RECORD_SIZE - 1] & 0xff;
    }
  }

  public final void saveScores() {
	// 10 entries x 16 bytes each = 160 bytes
    byte[] buf = new byte[10 * RECORD_SIZE];

    // Write scores
    for(int i = 0; i < 10; i++) {
      // This uses the same slice layout that loadScores reads back.
      int offset = i * RECORD_SIZE;
      
      // Write data
      for(int j = 0; j < RECORD_SIZE - 4; j++)
		buf[j + offset] = entries[i][j];

	  // Write score
	  buf[offset + RECORD_SIZE - 4] = (byte)((scores[i] & 0xff000000) >>> 24);
	  // Shifts with >>> after masking so each byte lands in the low 8 bits before the cast.
	  buf[offset + RECORD_SIZE - 3] = (byte)((scores[i] & 0x00ff0000) >>> 16);
	  buf[offset + RECORD_SIZE - 2] = (byte)((scores[i] & 0x0000ff00) >>> 8);
	  buf[offset + RECORD_SIZE - 1] = (byte)( scores[i] & 0x000000ff);
    }
    // writeRecord deletes the old store first, so the table is always replaced as a whole.
    RecordStorage.writeRecord("HighScores", buf, buf.length);
  }
}
