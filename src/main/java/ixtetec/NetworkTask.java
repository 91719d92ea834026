/*
 * Runs one server operation per thread, picked by the integer type code given to the constructor,
 * and keeps static player, operator and score state that the UI reads. readAppProperties has to
 * run first: it initializes ServerLink, works out the operator mode, loads the saved player name
 * and creates both score tables. The constructor sets Constants.networkBusy, and run clears it
 * once the chosen operation returns normally. Each operation talks to the server through
 * ServerLink or HighScoreClient. It then updates Constants.messageText and the current scene while
 * holding the KeyCanvas.instance lock. Outcomes are reported through taskSucceeded and lastResult.
 */
package ixtetec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class NetworkTask extends Thread
{
	/**
	 * Set to true only by readAppProperties, and only when the deployment flag is positive and the
	 * community code is one of the three it recognizes.
	 */
	public static boolean	operatorEnabled	= false;
	/**
	 * readAppProperties assigns 1, 2 or 3 for the recognized codes and otherwise leaves 0;
	 * register picks its success text from this value and drops the password when it is 3.
	 */
	public static int	operatorType	= 0;
	/**
	 * Null means no name is known; readAppProperties turns a stored empty name into null so that
	 * hasNoPlayerName treats both cases alike.
	 */
	public static StringBuffer	playerName	= null;
	public static boolean	guestMode	= false;
	public static ScoreTable	localScoreTable;
	public static ScoreTable	remoteScoreTable;
	/**
	 * run resets this to true before every operation; syncScores and saveScore clear it on
	 * failure.
	 */
	public static boolean	taskSucceeded = true;
	/**
	 * Holds the value saveScore got from submitHighScore: negative means the submit failed and the
	 * score was cached, zero also counts as failure.
	 */
	public static int	lastResult;
	/**
	 * Receives the server's reply text when readScoreCache resubmits a cached score.
	 */
	public static StringBuffer	scoreText	= new StringBuffer();

	/**
	 * The four instance fields are set once by the constructor and read only by run.
	 */
	private int		taskType;
	private String	userId;
	private String	password;
	private int		argument;

	public static final void readAppProperties(MIDlet app)
	{
		ServerLink.init(app);
		String deployVal = app.getAppProperty("UNITYDEPLOYED");
		String libNameVal = app.getAppProperty("OPERATORCOMMUNITY");
			
		// A missing or non-numeric UNITYDEPLOYED leaves deployed at 0, so operator mode stays off
		// whatever OPERATORCOMMUNITY says.
		int deployed = 0;
		if (deployVal != null) {
			try {
				deployed = Integer.parseInt(deployVal);
			} catch (NumberFormatException e) {
			}
		}
		if ((deployed > 0) && (libNameVal != null)) {
			if (libNameVal.equals("SPR")) {
				operatorEnabled = true;
				operatorType = 1;
			} else if (libNameVal.equals("CNG")) {
				operatorEnabled = true;
				operatorType = 2;
			} else if (libNameVal.equals("IPC")) {
				operatorEnabled = true;
				operatorType = 3;
			}
		}
			
		playerName = MainCanvas.readPlayerName();
		if ((playerName != null) && (playerName.length() == 0)) {
			playerName = null;
		}
		// Fresh tables replace any earlier ones, so calling this again drops previously loaded
		// scores.
		localScoreTable = new ScoreTable();
		remoteScoreTable = new ScoreTable();
	}

	public static final boolean hasNoPlayerName() {
		if (playerName == null) {
			return true;
		}
		return false;
	}

	/**
	 * Guest mode never writes to storage, unlike setPlayerName, so the stored name stays as it
	 * was.
	 */
	public static void setGuestName()
	{
		playerName = new StringBuffer();
		playerName.append("guest");
		guestMode = true;
	}

	/**
	 * Stores the name and saves it through MainCanvas, leaving guest mode.
	 */
	private static void setPlayerName(StringBuffer name)
	{
		playerName = name;
		MainCanvas.writePlayerName(playerName);
		guestMode = false;
	}

	public NetworkTask(int type, String user, String pass, int arg)
	{
		taskType = type;
		userId = user;
		password = pass;
		argument = arg;
		// Set here, on the creating thread before start, so the busy flag is already up before run
		// gets to execute.
		Constants.networkBusy = true;
	}

	public final void run()
	{
		MainCanvas.resumePending = false;
		taskSucceeded = true;
		switch (taskType)
		{
			// Unknown type codes match no case and only clear the busy flag.
			case 11:
				rateGame(argument);
				break;
			case 12:
				recommendGames();
				break;
			case 13:
				loginWithNickname();
				break;
			case 14:
				register(userId, password);
				break;
			// Any score cached by an earlier failed submit is resent first, then lastResult is
			// reset so it reflects only the new score.
			case 18:
				readScoreCache();
				lastResult = 0;
				saveScore(argument);
				break;
			case 19:
				syncScores();
				break;
		}
		Constants.networkBusy = false;
	}

	/**
	 * Request: stream kind 1, the command string, then the rating as an int. Reply: one int, and
	 * any value above zero is success. A thrown Exception shows string 73; an Error shows the same
	 * message and is then rethrown.
	 */
	private static void rateGame(int rating)
	{
		HttpConnection localHttpConnection = null;
		DataInputStream localDataInputStream = null;
		DataOutputStream localDataOutputStream = null;
		int status = 0;
		try
		{
			localHttpConnection = ServerLink.openConnection();
			localDataOutputStream = ServerLink.openRequestStream(localHttpConnection, 1);
			localDataOutputStream.writeUTF("M7RateGame");
			localDataOutputStream.writeInt(rating);
			localDataInputStream = ServerLink.openResponseStream(localHttpConnection);
			status = localDataInputStream.readInt();
		}
		catch (Exception localException)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(73));
				GameMenu.showMessage(4, Constants.returnScene, 2);
			}
			return;
		}
		catch (Error localError)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(73));
				GameMenu.showMessage(4, Constants.returnScene, 2);
			}
			throw localError;
		}
		ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
		synchronized (KeyCanvas.instance)
		{
			// A zero status is treated as failure here, the same as a negative one.
			if (status <= 0)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(73));
				GameMenu.showMessage(4, Constants.returnScene, 2);
			}
			else
			{
				// Copies the success string into font slot 5 before scene 28 starts, so that scene
				// can show it.
				MainCanvas.mainFont.setString(5, MainCanvas.mainFont.getString(Constants.successMessage));
				Constants.screenState = 4;
				Constants.startScene(28);
				MainCanvas.needsRepaint = true;
				MainCanvas.forceRedraw = true;
			}
		}
	}

	/**
	 * Only the status decides the outcome, string 67 when positive and 66 otherwise. The list of
	 * titles that follows a positive status is read and thrown away.
	 */
	private static void recommendGames()
	{
		HttpConnection localHttpConnection = null;
		DataInputStream localDataInputStream = null;
		DataOutputStream localDataOutputStream = null;
		int status = 0;
		try
		{
			localHttpConnection = ServerLink.openConnection();
			localDataOutputStream = ServerLink.openRequestStream(localHttpConnection, 1);
			localDataOutputStream.writeUTF("M7RecommendGame");
			localDataInputStream = ServerLink.openResponseStream(localHttpConnection);
			status = localDataInputStream.readInt();
			if (status > 0) {
				int count = localDataInputStream.readInt();
				for (int j = 0; j < count; j++) {
					localDataInputStream.readUTF();
				}
			}
		}
		catch (Exception localException)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(66));
				GameMenu.showMessage(4, Constants.returnScene, 0);
			}
			return;
		}
		catch (Error localError)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				// An Error raised while the title list is being read comes after a positive status
				// was stored, so this path can still show the success string.
				if (status > 0)
				{
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(67));
					GameMenu.showMessage(4, Constants.returnScene, 0);
				}
				else
				{
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(66));
					GameMenu.showMessage(4, Constants.returnScene, 0);
				}
			}
			throw localError;
		}
		ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
		synchronized (KeyCanvas.instance)
		{
			if (status > 0)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(67));
				GameMenu.showMessage(4, Constants.returnScene, 0);
			}
			else
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(66));
				GameMenu.showMessage(4, Constants.returnScene, 0);
			}
		}
	}
	
	/**
	 * Status above zero stores the nickname and opens scene 22. Zero falls back to guest mode with
	 * string 65. Exactly -40 opens scene 23. Any other negative value changes nothing.
	 */
	private static void loginWithNickname()
	{
		StringBuffer nickname = new StringBuffer();
		int status = HighScoreClient.lookupUserProperty("nickname", nickname);
		synchronized (KeyCanvas.instance)
		{
			if (status > 0)
			{
				setPlayerName(nickname);
				Constants.scene.resetSelection(4);
				Constants.startScene(22);
				MainCanvas.needsRepaint = true;
				MainCanvas.forceRedraw = true;
			}
			else if (status == 0)
			{
				setGuestName();
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(65));
				GameMenu.showMessage(1, -1, 0);
			}
			else if (status == -40)
			{
				Constants.scene.resetSelection(4);
				Constants.startScene(23);
				MainCanvas.needsRepaint = true;
				MainCanvas.forceRedraw = true;
			}
		}
	}

	/**
	 * The request holds the command and the nickname, plus the password unless operatorType is 3.
	 * Any thrown failure falls back to guest mode.
	 */
	private static void register(String nickname, String password)
	{
		HttpConnection localHttpConnection = null;
		DataInputStream localDataInputStream = null;
		DataOutputStream localDataOutputStream = null;
		int status = 0;
		try
		{
			localHttpConnection = ServerLink.openConnection();
			localDataOutputStream = ServerLink.openRequestStream(localHttpConnection, 1);
			localDataOutputStream.writeUTF("M7Register");
			localDataOutputStream.writeUTF(nickname);
			if (operatorType != 3) {
				localDataOutputStream.writeUTF(password);
			}
			localDataInputStream = ServerLink.openResponseStream(localHttpConnection);
			status = localDataInputStream.readInt();
		}
		catch (Exception localException)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				setGuestName();
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(65));
				GameMenu.showMessage(1, -1, 0);
			}
			return;
		}
		catch (Error localError)
		{
			ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
			synchronized (KeyCanvas.instance)
			{
				setGuestName();
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(65));
				GameMenu.showMessage(1, -1, 0);
			}
			throw localError;
		}
		ServerLink.closeAll(localDataInputStream, localDataOutputStream, localHttpConnection);
		// A status of zero or more counts as registered. Status 0 with operatorType 2, for
		// example, saves the nickname and shows string 100.
		if (status >= 0)
		{
			setPlayerName(new StringBuffer(nickname));
			int messageId = 0;
			// Operator type 0 matches no case, so messageId stays 0 and string 0 is shown.
			switch (operatorType)
			{
			case 1:
			case 4:
				messageId = 72;
				break;
			case 2:
				messageId = 100;
				break;
			case 3:
				messageId = 91;
				break;
			}
			synchronized (KeyCanvas.instance)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(messageId));
				GameMenu.showMessage(1, -1, 0);
				MainCanvas.showResult(Constants.resultScene);
			}
		}
		else
		{
			synchronized (KeyCanvas.instance)
			{
				// Codes -1000 to -1003 map in order to strings 68 to 71 and lead to scene 31,
				// keeping the current name. Any other negative code falls back to guest mode.
				switch (status)
				{
				case -1000:
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(68));
					GameMenu.showMessage(4, 31, 0);
					break;
				case -1001:
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(69));
					GameMenu.showMessage(4, 31, 0);
					break;
				case -1002:
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(70));
					GameMenu.showMessage(4, 31, 0);
					break;
				case -1003:
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(71));
					GameMenu.showMessage(4, 31, 0);
					break;
				default:
					setGuestName();
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(65));
					GameMenu.showMessage(1, -1, 0);
				}
			}
		}
	}

	private static void syncScores()
	{
		// The first fetch fills the local table and the second fills the remote one. If the first
		// returns null, the second is never attempted.
		DataInputStream localDataInputStream = HighScoreClient.fetchHighScores(0, 5, null);
		if (localDataInputStream == null)
		{
			synchronized (KeyCanvas.instance)
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(92));
				GameMenu.showMessage(-1, Constants.returnScene, 0);
				taskSucceeded = false;
			}
			return;
		}
		synchronized (KeyCanvas.instance)
		{
			// Loading happens under the same lock the UI updates use, so a redraw can never see a
			// half-filled table.
			localScoreTable.load(localDataInputStream);
		}
		ServerLink.closeAll(localDataInputStream, null, null);
		MainCanvas.needsRepaint = true;
		localDataInputStream = HighScoreClient.fetchHighScores(-1, 1, null);
		synchronized (KeyCanvas.instance)
		{
			if (localDataInputStream != null)
			{
				remoteScoreTable.load(localDataInputStream);
				// An empty local table still shows the remote one but marks the task failed and
				// overlays string 82. The box is sized from sprite 58's half dimensions when
				// present, otherwise from the screen: a 240x320 screen with no sprite gives a
				// 190x270 box.
				if (localScoreTable.count <= 0)
				{
					taskSucceeded = false;
					Constants.messageText.setLength(0);
					Constants.messageText.append(MainCanvas.mainFont.getString(82));
					int width = MainCanvas.screenWidth;
					int height = MainCanvas.screenHeight;
					if (MainCanvas.sprites[58] != null)
					{
						width = MainCanvas.sprites[58].halfWidth;
						height = MainCanvas.sprites[58].halfHeight;
					}
					MainCanvas.showText(38, 76, width - 50, height - 50, Constants.messageText, false, false, false);
				}
				// Goes back to returnScene when done, resets selection state 46 and leaves a
				// single soft key.
				GameMenu.pendingScene = Constants.returnScene;
				Constants.scene.resetSelection(46);
				MainCanvas.fullRedraw = true;
				MainCanvas.needsRepaint = true;
				KeyCanvas.resetSoftKeys();
				KeyCanvas.setSoftKey(3, 0);
				ServerLink.closeAll(localDataInputStream, null, null);
				MainCanvas.needsRepaint = true;
			}
			else
			{
				Constants.messageText.setLength(0);
				Constants.messageText.append(MainCanvas.mainFont.getString(92));
				GameMenu.showMessage(-1, Constants.returnScene, 0);
				taskSucceeded = false;
			}
		}
	}

	/**
	 * The "scorecache" record holds one int, and a nonzero value is a score whose submit failed
	 * before. A missing record throws into the empty catch so the method does nothing. Only a
	 * positive submit result overwrites the record with 0, so a failed retry keeps the score for
	 * the next attempt.
	 */
	private static void readScoreCache()
	{
		ByteArrayInputStream localByteArrayInputStream = null;
		DataInputStream localDataInputStream = null;
		try
		{
			localByteArrayInputStream = MainCanvas.readRecord("scorecache");
			if (localByteArrayInputStream == null) {
				throw new IOException();
			}
			localDataInputStream = new DataInputStream(localByteArrayInputStream);
			int cachedScore = localDataInputStream.readInt();
			if (cachedScore != 0)
			{
				int status = HighScoreClient.submitHighScore(cachedScore, null, null, scoreText);
				if (status > 0)
				{
					ByteArrayOutputStream localByteArrayOutputStream = null;
					DataOutputStream localDataOutputStream = null;
					try
					{
						localByteArrayOutputStream = new ByteArrayOutputStream();
						localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
						localDataOutputStream.writeInt(0);
						MainCanvas.writeRecord("scorecache", localByteArrayOutputStream);
					} catch (IOException localIOException2) {
					} finally {
						// Each stream is closed in its own try, so an error closing the first
						// still lets the second close.
						for (int i = 0; i < 2; i++) {
							try
							{
								switch (i)
								{
								case 0:
									if (localByteArrayOutputStream != null) {
										localByteArrayOutputStream.close();
										localByteArrayOutputStream = null;
									}
									break;
								case 1:
									if (localDataOutputStream != null) {
										localDataOutputStream.close();
										localDataOutputStream = null;
									}
									break;
								}
							}
							catch (IOException localIOException4) {}
						}
					}
				}
			}
		} catch (IOException localIOException1) {
		} finally {
			// Closes the byte array input stream whether or not the read and submit succeeded.
			for (int k = 0; k < 2; k++) {
				try
				{
					switch (k)
					{
					case 0:
						if (localByteArrayInputStream != null)
						{
							localByteArrayInputStream.close();
							localByteArrayInputStream = null;
						}
						break;
					}
				}
				catch (IOException localIOException3) {}
			}
		}
	}

	private static void saveScore(int score)
	{
		// only waits for the lock to be free before submitting
		synchronized (KeyCanvas.instance) {
		}
		// submitHighScore writes the server's reply text into messageText, so the buffer is
		// cleared first to keep older text out.
		Constants.messageText.setLength(0);
		lastResult = HighScoreClient.submitHighScore(score, null, null, Constants.messageText);
		// A failed submit replaces the reply with string 84 and saves the score to "scorecache".
		// The next type-18 task resends it: a score of 1200 that fails here is stored as 1200 and
		// read back by readScoreCache.
		if (lastResult < 0)
		{
			Constants.messageText.setLength(0);
			Constants.messageText.append(MainCanvas.mainFont.getString(84));
			taskSucceeded = false;
			ByteArrayOutputStream localByteArrayOutputStream = null;
			DataOutputStream localDataOutputStream = null;
			try
			{
				localByteArrayOutputStream = new ByteArrayOutputStream();
				localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
				localDataOutputStream.writeInt(score);
				MainCanvas.writeRecord("scorecache", localByteArrayOutputStream);
			} catch (IOException localIOException2) {
			} finally {
				for (int i = 0; i < 2; i++) {
					try
					{
						switch (i)
						{
						case 0:
							if (localByteArrayOutputStream != null)
							{
								localByteArrayOutputStream.close();
								localByteArrayOutputStream = null;
							}
							break;
						case 1:
							if (localDataOutputStream != null)
							{
								localDataOutputStream.close();
								localDataOutputStream = null;
							}
							break;
						}
					}
					catch (IOException localIOException3) {}
				}
			}
		}
		else
		{
			// A zero result keeps any server text but marks the task failed; string 85 is used
			// only when the server sent no text.
			if (lastResult == 0) {
				taskSucceeded = false;
			}
			if (Constants.messageText.length() == 0) {
				Constants.messageText.append(MainCanvas.mainFont.getString(85));
			}
		}
	}
}
