import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static persistence over RMS. Each named store holds a single record that is replaced whole on
 * every write.
 */
public final class RecordStorage {
  private static byte[][] nameSlots;

  private static int selectedGame = -1;

  public static byte[] gameData = new byte[3321];
  // 0	level
  // 1  -
  // 2  -
  // 3  temp time high
  // 4  temp time b2
  // 5  temp time b3
  // 6  temp time low
  // 7  pieces
  // 997  move log
  // 3302  move counter high
  // 3303  move counter low
  // 3304  last type a
  // 3305  last type b
  // 3306  last a index
  // 3307  last b index
  // 3308  temp score high
  // 3309  temp score b2
  // 3310  temp score b3
  // 3311  temp score low
  // 3312  -
  // 3313  lives
  // 3314  total score high
  // 3315  total score b2
  // 3316  total score b3
  // 3317  total score low
  // 3318  -
  // 3319  option A
  // 3320  option B
  // 3321  ---- total size

  private static byte[] gameOptions;
  // 0  option a
  // 1  option b

  public static boolean readRecord(String rec, byte[] buffer) {
    // Copies at most buffer.length bytes of the first record into buffer. A shorter record leaves
    // the rest of buffer as it was. Returns false when the store is missing or empty, or on any
    // error.
    RecordStore rs = null;
	boolean exists = false;
	ByteArrayInputStream byteIn;
	try {
	  rs = RecordStore.openRecordStore(rec, false);
	  RecordEnumeration selector = rs.enumerateRecords(null, null, false);
	  if(selector.hasNextElement()) {
		byte[] record = selector.nextRecord();
		byteIn = new ByteArrayInputStream(record);
		byteIn.read(buffer, 0, buffer.length);
		byteIn.close();
		exists = true;
	  }
	  selector.destroy();
	  rs.closeRecordStore();
	} catch(RecordStoreNotFoundException e) {
	} catch(Exception e) {
	  System.err.println(e);
	  if(rs != null) { try { rs.closeRecordStore(); } catch(Exception ex) {}}
	}

	return exists;
  }

  /**
   * The store is deleted and recreated so it holds exactly one record. If the add fails after the
   * delete, nothing is stored and the next read reports false.
   */
  public static void writeRecord(String rec, byte[] buffer, int length) {
	RecordStore rs = null;
	
	// Delete old record
	try { RecordStore.deleteRecordStore(rec); } catch(Exception e) {}
	try {
	  rs = RecordStore.openRecordStore(rec, true);
	  rs.addRecord(buffer, 0, length);
	} catch(Exception e) {
	  System.err.println(e);
	} finally {
	  if(rs != null) {
        try { rs.closeRecordStore(); } catch(Exception e) {}
	  }
	}
	
	System.gc();
  }

  /**
   * Loaded once. A missing name store leaves its slot all zero, which hasSavedNames treats as
   * empty.
   */
  public static byte[][] getNameSlots() {
    if(nameSlots == null) {
	  nameSlots = new byte[3][];
	  for(int i = 0; i < 3; i++)
		nameSlots[i] = new byte[16];
	  // Read stored data
      RecordStorage.readRecord("name0", nameSlots[0]);
      RecordStorage.readRecord("name1", nameSlots[1]);
      RecordStorage.readRecord("name2", nameSlots[2]);
	}
	return nameSlots;
  }

  /**
   * A slot counts as used when its first byte is non-zero.
   */
  public static boolean hasSavedNames() {
	getNameSlots();
    byte[][] data = getNameSlots();
	
	if(data[0][0] != 0) return true;
    if(data[1][0] != 0) return true;
	if(data[2][0] != 0) return true;

    return false;
  }

  /**
   * Always starts from a fresh zeroed buffer. -1 or an unknown number selects no slot, and
   * flushGameData then writes nothing.
   */
  public static void selectGame(int file) {
	selectedGame = file;
	gameData = new byte[3321];
	switch(file) {
	  case -1:
		break;
	  case 0:
		readRecord("game0", gameData);
		break;
	  case 1:
		readRecord("game1", gameData);
		break;
	  case 2:
		readRecord("game2", gameData);
		break;
	  default:
		selectedGame = -1;
		break;
	}
    // Minimum level
	if(gameData[0] == 0) gameData[0] = 1;
  }

  /**
   * Options are read on first use only. setOption depends on this having run, because it creates
   * gameOptions.
   */
  public static int getOption(int num) {
	if(gameOptions == null) {
	  gameOptions = new byte[2];
	  readRecord("gameoptions", gameOptions);
	}
    return gameOptions[num];
  }

  public static int getSavedLevel() {
	return gameData[0];
  }

  /**
   * Option one is stored at 3320 and option two at 3319.
   */
  public static boolean isOptionOne() {
	if(gameData[3320] == 1)
	  return true;
	return false;
  }

  public static boolean isOptionTwo() {
	if(gameData[3319] == 1)
	  return true;
	return false;
  }

  public static void setOption(int num, int value) {
    gameOptions[num] = (byte)value;
    writeRecord("gameoptions", gameOptions, 2);
  }

  public static void setSavedTime(int timeLeft) {
    gameData[3] = (byte)(timeLeft >> 24);
    gameData[4] = (byte)(timeLeft >> 16 & 0xFF);
    gameData[5] = (byte)(timeLeft >> 8 & 0xFF);
    gameData[6] = (byte)(timeLeft & 0xFF);
  }

  /**
   * Only fills gameData; nothing reaches storage until flushGameData. Single-byte fields keep the
   * low 8 bits, and curMove keeps 16.
   */
  public static void saveGame(int lives, int tempScore, int totalScore, int level, byte[][][] board, short[] moveLog, int timeLeft, int curMove, int lastA, int lastB, int indexA, int indexB, boolean option1, boolean option2) {
    // Save level
    gameData[0] = (byte)level;
    // Save time
	setSavedTime(timeLeft);
	// Save pending score
	gameData[3308] = (byte)(tempScore >> 24);
	gameData[3309] = (byte)(tempScore >> 16 & 0xFF);
	gameData[3310] = (byte)(tempScore >> 8 & 0xFF);
	gameData[3311] = (byte)(tempScore & 0xFF);
	// Save final score
	gameData[3314] = (byte)(totalScore >> 24);
	gameData[3315] = (byte)(totalScore >> 16 & 0xFF);
	gameData[3316] = (byte)(totalScore >> 8 & 0xFF);
	gameData[3317] = (byte)(totalScore & 0xFF);
	
	// Save moves counter
	gameData[3302] = (byte)(curMove >> 8);
	gameData[3303] = (byte)(curMove & 0xFF);
	
	// Save last selection A and B
	gameData[3304] = (byte)lastA;
	gameData[3305] = (byte)lastB;
	
	// Save last move indices
	gameData[3306] = (byte)indexA;
	gameData[3307] = (byte)indexB;
	
	// Save lives
	gameData[3313] = (byte)lives;

	// Save settings
	gameData[3320] = (option1) ? (byte)1 : (byte)0;
	gameData[3319] = (option2) ? (byte)1 : (byte)0;

    // Save board data
    int index = 7;
    // Board order is z, then y, then x: 6*11*15 = 990 bytes at 7..996.
    for(int z = 0; z < 6; z++)
      for(int y = 0; y < 11; y++)
		for(int x = 0; x < 15; x++)
		  gameData[index++] = board[x][y][z];

    // Save moves log
    index = 997;
    // 640 moves of two bytes each fill 997..2276.
    for(int i = 0; i < 640; i++) {
      gameData[index]   = (byte)(moveLog[i] >> 8);
      gameData[index+1] = (byte)(moveLog[i] & 0xFF);
      index += 2;
    }
  }
  
  /**
   * Must read back in the same layout saveGame writes. Multi-byte fields are masked to unsigned
   * bytes, while lives, the last types and the slot tiles are read sign-extended, so values above
   * 127 come back negative.
   */
  public static void restoreGame() {
	// Restore number of moves in log
	Board.moveLogSize  = (gameData[3302] & 0xFF) << 8;
	Board.moveLogSize |= gameData[3303] & 0xFF;

	// Restore selection A and B
	Board.lastTypeAValue = gameData[3304];
	Board.lastTypeBValue = gameData[3305];
	GameScreen.leftSlotTile  = gameData[3306];
	GameScreen.rightSlotTile = gameData[3307];

	// Restore level
	Board.difficulty = gameData[0];

	// Restore time
	Board.timeLeft  = (gameData[3] & 0xFF) << 24;
	Board.timeLeft |= (gameData[4] & 0xFF) << 16;
	Board.timeLeft |= (gameData[5] & 0xFF) << 8;
	Board.timeLeft |= gameData[6] & 0xFF;

	// Restore pending score
	Board.pendingScore  = (gameData[3308] & 0xFF) << 24;
	Board.pendingScore |= (gameData[3309] & 0xFF) << 16;
	Board.pendingScore |= (gameData[3310] & 0xFF) << 8;
	Board.pendingScore |= gameData[3311] & 0xFF;

	// Restore final score
	Board.totalScore  = (gameData[3314] & 0xFF) << 24;
	Board.totalScore |= (gameData[3315] & 0xFF) << 16;
	Board.totalScore |= (gameData[3316] & 0xFF) << 8;
	Board.totalScore |= gameData[3317] & 0xFF;

	// Restore lives
	Board.lives = gameData[3313];

	// Restore settings
	if(gameData[3320] == 1)
	  GameCanvas.setMirrored(true);
	else
	  GameCanvas.setMirrored(false);
	
	if(gameData[3319] == 1)
	  // Restore pending flag
	  GameCanvas.pendingFlag = true;
	else
	  // Restore pending flag disabled
	  GameCanvas.pendingFlag = false;

	// Restore board data
	int index = 7;
	for(int z = 0; z < 6; z++)
	  for(int y = 0; y < 11; y++)
		for(int x = 0; x < 15; x++)
		  Board.board[x][y][z] = gameData[index++];

	// Restore moves log
    index = 997;
	for(int i = 0; i < 640; i++) {
	  Board.moveLog[i]  = (short)((gameData[index] & 0xFF) << 8);
	  Board.moveLog[i] |= gameData[index+1] & 0xFF;
      index += 2;
	}
  }

  public static int getSelectedGame() {
    return selectedGame;
  }

  /**
   * names must be at most 16 bytes long, and getNameSlots must have run first. Nothing is written
   * when no game is selected.
   */
  public static void saveNames(byte[] names) {
	if(selectedGame != -1) {
	  System.arraycopy(names, 0, nameSlots[selectedGame], 0, names.length);
	  switch(selectedGame) {
		case 0:
		  writeRecord("name0", nameSlots[0], 16);
		  break;
		case 1:
		  writeRecord("name1", nameSlots[1], 16);
		  break;
		case 2:
		  writeRecord("name2", nameSlots[2], 16);
		  break;
	  }
	}
  }

  /**
   * Writes the whole 3321-byte buffer to the selected slot.
   */
  public static void flushGameData() {
	switch(selectedGame) {
	  case -1:
		break;
	  case 0:
		writeRecord("game0", gameData, 3321);
      break;
	  case 1:
		writeRecord("game1", gameData, 3321);
      break;
	  case 2:
		writeRecord("game2", gameData, 3321);
      break;
	}
  }
}
