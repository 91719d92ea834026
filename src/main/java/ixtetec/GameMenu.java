/*
 * Runs the menu's screens: handleCommand turns a menu command into a network request, a lobby jump
 * or a screen change, and update and render both branch on the shared Constants.screenState.
 * showPrompt puts up a waiting text before each request starts. showMessage later puts the menu
 * into state 81 and stores pendingScene and pendingScreen, and update uses them once a key fires.
 * History entries are pushed onto the inherited history array when a request opens a deeper menu,
 * and popped by the back key in state 4. The nickname and password buffers are edited in state 83
 * and sent by request 14.
 */
package ixtetec;

import com.ixtatec.jewelq2.IxteTec2;

public final class GameMenu extends Constants {
	/**
	 * Overwrites the static instance, so the most recently constructed menu is the one static code
	 * reaches.
	 */
	public GameMenu() {
		instance = this;
	}

	/**
	 * Every selection reset, including those done by showPrompt and by the command cases below,
	 * also clears MainCanvas.resumePending.
	 */
	public final void resetSelection( int method ) {
		super.resetSelection( method );
		MainCanvas.resumePending = false;
	}

	/**
	 * The base class handles each command first; the cases below only add to it, and any other
	 * command number does nothing more here.
	 */
	public final void handleCommand( int command, int param ) {
		super.handleCommand( command, param );
		switch ( command ) {
		case 10:
			// open the game lobby and exit
			StringBuffer buffer = new StringBuffer();
			// The two descriptor properties, lobby URI then game main, are joined with no
			// separator added.
			buffer.append( IxteTec2.midlet.getAppProperty( "PCS-Game-Lobby-URI" ) );
			buffer.append( IxteTec2.midlet.getAppProperty( "PCS-Game-Main" ) );
			KeyCanvas.openUrl( buffer.toString() );
			MainCanvas.exitGame();
			break;
		case 11:
			// Level entries come in groups of four starting at index 7, and the first value of the
			// current page's group is taken: pageIndex 2 reads levelData[15].
			levelId = levelData[ 7 + 4 * pageIndex + 0 ];
			// Pre-increment, so historyTop always points at the newest entry; update treats
			// historyTop below 0 as an empty stack.
			historyTop ++;
			history[ historyTop ] = levelData[ 0 ];
			// The waiting prompt is put up before the background task is started.
			showPrompt();
			new NetworkTask( command, null, null, param ).start();
			break;
		case 12:
			showPrompt();
			new NetworkTask( command, null, null, 0 ).start();
			break;
		case 13:
			// the online menu (param): look the nickname up first when none is stored
			if ( NetworkTask.hasNoPlayerName() ) {
				historyTop ++;
				history[ historyTop ] = levelData[ 0 ];
				showPrompt();
				new NetworkTask( command, null, null, 0 ).start();
			} else {
				// Command 0 has no case here, so only the base handler runs for it.
				handleCommand( 0, param );
			}
			break;
		case 14:
			showPrompt();
			new NetworkTask( command, nickname.toString(), password.toString(), 0 ).start();
			break;
		case 15:
			// Stores the guest name, then returns the selection to screen 1.
			NetworkTask.setGuestName();
			resetSelection( 1 );
			break;
		case 17:
			MainCanvas.needsRepaint = true;
			// The screen state is taken straight from param; soft key slot 1 then gets value 0
			// after the other slots are cleared.
			screenState = param;
			KeyCanvas.resetSoftKeys();
			KeyCanvas.setSoftKey( 0, 1 );
			break;
		case 18:
			showPrompt();
			new NetworkTask( command, null, null, MainCanvas.pendingScore ).start();
			LevelGame.setState( -8 ); // the game shows the result, then the scores with the rank
			break;
		case 19:
			showPrompt();
			new NetworkTask( command, null, null, 0 ).start();
			// The soft keys are cleared only after the task starts, so none are offered while it
			// runs.
			KeyCanvas.resetSoftKeys();
			break;
		}
	}

	/**
	 * Inside this method the name history means the int parameter, not the history array;
	 * subtracting it from historyTop drops that many entries.
	 */
	public static void showMessage( int screen, int scene, int history ) {
		// history = number of menu history entries to drop, or 0 to keep them
		Constants.historyTop -= history;

		MainCanvas.fullRedraw = true;
		// Without sprite 58 the full screen size is used in place of its half sizes; with half
		// sizes 88 and 104 the text box origin is (38, 54).
		int centerX = MainCanvas.screenWidth;
		int centerY = MainCanvas.screenHeight;
		if ( MainCanvas.sprites[ 58 ] != null ) {
			centerX = MainCanvas.sprites[ 58 ].halfWidth;
			centerY = MainCanvas.sprites[ 58 ].halfHeight;
		}
		MainCanvas.showText( 38, 76, centerX - 50, centerY - 50, Constants.messageText, false, false, false );
		// State 81 makes update wait for a key, then act on pendingScene, or on pendingScreen when
		// the scene is negative.
		Constants.screenState = 81;
		pendingScene = scene;
		pendingScreen = screen;

		KeyCanvas.setSoftKey( 3, 0 );
		MainCanvas.needsRepaint = true;
		MainCanvas.forceRedraw = true;
	}

	/**
	 * Replaces messageText with font string 75 and places it the same way showMessage does, after
	 * switching the selection to 45.
	 */
	public final void showPrompt() {
		resetSelection( 45 );
		Constants.messageText.setLength( 0 );
		Constants.messageText.append( MainCanvas.mainFont.getString( 75 ) );
		int centerX = MainCanvas.screenWidth;
		int centerY = MainCanvas.screenHeight;
		if ( MainCanvas.sprites[ 58 ] != null ) {
			centerX = MainCanvas.sprites[ 58 ].halfWidth;
			centerY = MainCanvas.sprites[ 58 ].halfHeight;
		}
		MainCanvas.showText( 38, 76, centerX - 50, centerY - 50, Constants.messageText, false, false, false );
		KeyCanvas.resetSoftKeys();
		MainCanvas.needsRepaint = true;
	}

	public final void update() {
		// initPage runs once until pageStatus is cleared again elsewhere.
		if ( !pageStatus ) {
			initPage();
			pageStatus = true;
		}
		if ( Constants.screenState == 81 ) {
			MainCanvas.handlePageInput( false, false );
			if ( KeyCanvas.isFired( 131088 ) != 0 ) {
				// Scene 31 opens the name entry state 83 instead of starting a scene.
				if ( pendingScene == 31 ) {
					// name entry
					MainCanvas.needsRepaint = true;
					MainCanvas.forceRedraw = true;
					Constants.screenState = 83;
					KeyCanvas.resetSoftKeys();
					KeyCanvas.setSoftKey( 0, 1 );
				} else if ( pendingScene >= 0 ) {
					// start the scene
					Constants.screenState = 4;
					Constants.startScene( pendingScene );
					MainCanvas.needsRepaint = true;
					MainCanvas.forceRedraw = true;
				} else {
					resetSelection( pendingScreen );
				}
			}
		} else if ( Constants.screenState == 83 ) {
			// edit the nickname and password
			if ( KeyCanvas.getSoftKey( 0 ) != 3 ) {
				if ( nickname.length() > 0 ) {
					KeyCanvas.setSoftKey( 3, 0 );
					MainCanvas.needsRepaint = true;
				}
			} else {
				if ( nickname.length() <= 0 ) {
					KeyCanvas.setSoftKey( -1, 0 );
					MainCanvas.needsRepaint = true;
				}
			}
			// Leaving needs slot 1 to hold 0, which the field switch below sets when the newly
			// selected field is empty.
			if ( KeyCanvas.isFired( 262144 ) != 0 && !soundOff && KeyCanvas.getSoftKey( 1 ) == 0 ) {
				resetSelection( 4 );
				Constants.startScene( 23 );
				return;
			}
			blinkCounter ++;
			// The cursor flips every 6 updates, so 12 updates show it and hide it once each.
			if ( blinkCounter == 6 ) {
				blinkCounter = 0;
				cursorVisible = !cursorVisible;
			}
			// The tap countdown forgets lastKey once it drops below zero; this runs before
			// editText, so the edit already sees the cleared key.
			if ( tapTicks >= 0 ) {
				tapTicks --;
				if ( tapTicks < 0 ) {
					lastKey = -1;
				}
			}
			if ( editingNickname ) {
				// The nickname allows 15 characters and the password 10; noSpaces is 2 for
				// operator types 1 to 3, 0 for any other type, and always 1 for the password.
				maxLength = 15;
				if ( NetworkTask.operatorType != 2 && NetworkTask.operatorType != 1 && NetworkTask.operatorType != 3 ) {
					noSpaces = 0;
				} else {
					noSpaces = 2;
				}
				editText( nickname );
			} else {
				maxLength = 10;
				noSpaces = 1;
				editText( password );
			}
			if ( KeyCanvas.isFired( 268566528 ) != 0 && !soundOff ) {
				// register
				if ( nickname.length() > 0 ) {
					showPrompt();
					new NetworkTask( 14, nickname.toString(), password.toString(), 0 ).start();
				}
			}
			// Operator type 3 cannot switch fields, which matches render leaving out the password
			// box for that type.
			if ( KeyCanvas.isFired( 3145728 ) != 0 && !soundOff && NetworkTask.operatorType != 3 ) {
				// switch editing between nickname and password
				editingNickname = !editingNickname;
				cursorVisible = true;
				blinkCounter = 0;
				MainCanvas.needsRepaint = true;
				// Slot 1 gets value 219 when the newly selected field has text and 0 when it is
				// empty.
				if ( editingNickname ) {
					// nickname
					if ( nickname.length() > 0 ) {
						if ( KeyCanvas.getSoftKey( 1 ) != 219 ) {
							KeyCanvas.setSoftKey( 219, 1 );
						}
					} else {
						if ( KeyCanvas.getSoftKey( 1 ) != 0 ) {
							KeyCanvas.setSoftKey( 0, 1 );
						}
					}
				} else {
					// password
					if ( password.length() > 0 ) {
						if ( KeyCanvas.getSoftKey( 1 ) != 219 ) {
							KeyCanvas.setSoftKey( 219, 1 );
						}
					} else {
						if ( KeyCanvas.getSoftKey( 1 ) != 0 ) {
							KeyCanvas.setSoftKey( 0, 1 );
						}
					}
				}
			}
		} else if ( Constants.screenState == 45 ) {
			super.update();
		} else if ( Constants.screenState == 46 ) {
			// State 46 keeps value 3 in slot 0 and starts pendingScene once its key fires.
			if ( KeyCanvas.getSoftKey( 0 ) != 3 ) {
				KeyCanvas.setSoftKey( 3, 0 );
				MainCanvas.needsRepaint = true;
			}
			if ( KeyCanvas.isFired( 268570624 ) != 0 && !soundOff ) {
				Constants.screenState = 4;
				Constants.startScene( pendingScene );
			}

		} else {
			// Other states run the base update first, then handle the back keys in state 4.
			super.update();
			if ( Constants.screenState == 4 ) {
				if ( KeyCanvas.isFired( 131072 ) != 0 ) {
					// Value 0 in slot 0 starts the scene saved on top of history and pops it, and
					// only when the stack is not empty.
					if ( KeyCanvas.getSoftKey( 0 ) == 0 ) {
						if ( historyTop >= 0 ) {
							Constants.startScene( history[ historyTop ] );
							historyTop --;
						}
					}
					// This check runs independently of the one above, so when both hold, two
					// entries are dropped.
					if ( KeyCanvas.getSoftKey( 1 ) == 19 ) {
						historyTop --;
					}
				}
			}
		}
	}

	public final void render( ScaledGraphics g ) {
		// The base render runs first, and the state-specific layers are drawn over it.
		super.render( g );
		if ( Constants.screenState == 81 ) {
			Constants.drawBackdrop( g );
			Constants.drawOverlay( g );
			MainCanvas.paintText( g );
		} else if ( Constants.screenState == 43 ) {
			int messageWidth = MainCanvas.mainFont.getStringWidth( 79 );
			MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - messageWidth >> 1, 30, 79 );
			// The player name starts at the same x as message 79 rather than being centred by its
			// own width.
			MainCanvas.mainFont.drawBufferAt( g, MainCanvas.screenWidth - messageWidth >> 1, 50, NetworkTask.playerName );
		} else if ( screenState == 83 ) {
			renderNameEntry( g );
		} else if ( Constants.screenState == 46 ) {
			Constants.drawBackdrop( g );
			Constants.drawOverlay( g );
			renderHighScores( g );
		} else if ( Constants.screenState == 45 ) {
			// State 45 paints only while the HUD is shown and no forced redraw is pending.
			if ( !hideHud && !MainCanvas.forceRedraw ) {
				Constants.drawBackdrop( g );
				Constants.drawOverlay( g );
				MainCanvas.paintText( g );
			}
		}
	}

	/**
	 * Draws nothing while soundOff is set. With an empty local table outside LevelGame only the
	 * text is painted; otherwise the frame and title at the end are always drawn.
	 */
	public static void renderHighScores( ScaledGraphics g ) {
		if ( soundOff ) {
			return;
		}
		if ( NetworkTask.localScoreTable.count <= 0 ) {
			if ( !( MainCanvas.currentScene instanceof LevelGame ) ) {
				MainCanvas.paintText( g );
				return;
			}
		} else {
			MainCanvas.mainFont.maxWidth = MainCanvas.screenWidth;
			g.setColor( 0 );
			g.fillRect( 10, 58, 152, 138 );
			g.setColor( 0x5E3602 );
			// Stripes land at y 88, 116 and 144, which are the rows of entries 0, 2 and 4, since
			// row i is drawn at 58 + 14(i + 2) + 2.
			for ( int i = 1; i <= 3; i ++ ) {
				g.fillRect( 10, 58 + 2 * i * 14 + 2, 152, 14 );
			}
			StringBuffer entry = new StringBuffer();
			StringBuffer rank = new StringBuffer();
			StringBuffer score = new StringBuffer();
			int scoreRight = 158;
			int entryLeft = 14;
			int column = MainCanvas.mainFont.getTextWidth( "\240" );
			for ( int i = 0; i < NetworkTask.localScoreTable.count; i ++ ) {
				// parse item and measure its width
				rank.setLength( 0 );
				rank.append( i + 1 );
				entry.setLength( 0 );
				int scoreValue = NetworkTask.localScoreTable.scores[ i ];
				entry.append( NetworkTask.localScoreTable.names[ i ] );
				score.setLength( 0 );
				score.append( scoreValue );
				// truncate item if necessary
				int rightLimit = scoreRight - MainCanvas.mainFont.measureWidth( score );
				// The name gets the space between the rank and the right-aligned score: with rank
				// width 6, column 4 and score width 30, leftLimit is 24, rightLimit 128, and the
				// name gets 104 pixels.
				int leftLimit = entryLeft + MainCanvas.mainFont.measureWidth( rank ) + column;
				entry = truncateText( entry, rightLimit - leftLimit, "..." );
				// paint row
				MainCanvas.mainFont.drawBufferAt( g, entryLeft, 58 + 14 * ( i + 2 ) + 2, rank );
				MainCanvas.mainFont.drawBufferAt( g, entryLeft + MainCanvas.mainFont.measureWidth( rank ) + column, 58 + 14 * ( i + 2 ) + 2, entry );
				MainCanvas.mainFont.drawBufferAt( g, scoreRight - MainCanvas.mainFont.measureWidth( score ), 58 + 14 * ( i + 2 ) + 2, score );
			}
			// limit is the index of one remote entry; the table loader leaves it at -1 when it has
			// none.
			if ( NetworkTask.remoteScoreTable.count != 0 && NetworkTask.remoteScoreTable.limit != -1 ) {
				rank.setLength( 0 );
				rank.append( NetworkTask.remoteScoreTable.mode );
				entry.setLength( 0 );
				int scoreValue = NetworkTask.remoteScoreTable.scores[ NetworkTask.remoteScoreTable.limit ];
				entry.append( NetworkTask.remoteScoreTable.names[ NetworkTask.remoteScoreTable.limit ] );
				score.setLength( 0 );
				score.append( scoreValue );

				// During a game, the rank and score become the last result and the current game
				// score, while the name still comes from the remote entry.
				if ( MainCanvas.currentScene instanceof LevelGame ) {
					rank.setLength( 0 );
					rank.append( NetworkTask.lastResult );
					score.setLength( 0 );
					score.append( LevelGame.score );
				}

				// truncate item if necessary
				int rightLimit = scoreRight - MainCanvas.mainFont.measureWidth( score );
				int leftLimit = entryLeft + MainCanvas.mainFont.measureWidth( rank ) + column;
				entry = truncateText( entry, rightLimit - leftLimit, "..." );
				// paint row
				MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth( 109 ) >> 1, 162, 109 );
				MainCanvas.mainFont.drawBufferAt( g, entryLeft, 174, rank );
				MainCanvas.mainFont.drawBufferAt( g, entryLeft + MainCanvas.mainFont.measureWidth( rank ) + column, 174, entry );
				MainCanvas.mainFont.drawBufferAt( g, scoreRight - MainCanvas.mainFont.measureWidth( score ), 174, score );
			}
		}

		// Every path that does not return early ends by drawing the frame and title string 120.
		g.setColor( 0x999999 );
		g.drawFrame( 10, 58, 151, 137 );
		MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth( 120 ) >> 1, 58, 120 );
	}

	private void renderNameEntry( ScaledGraphics g ) {
		// Each box sits one line plus 6 pixels below its label; with lineHeight 12 the nickname
		// box is at y 122 and the password box at y 144.
		int nicknameY = 104 + MainCanvas.mainFont.lineHeight + 6;
		int passwordY = 126 + MainCanvas.mainFont.lineHeight + 6;
		int frameWidth = MainCanvas.screenWidth - 8;
		g.setColor( 0 );
		g.fillRect( 4, nicknameY, frameWidth, MainCanvas.mainFont.lineHeight );
		g.setColor( 0x8A0000 );
		g.drawFrame( 4, nicknameY, frameWidth, MainCanvas.mainFont.lineHeight );
		int messageWidth = MainCanvas.mainFont.getStringWidth( 108 );
		MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - messageWidth >> 1, 88, 108 );

		messageWidth = MainCanvas.mainFont.getStringWidth( 78 );
		MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - messageWidth >> 1, 104, 78 );
		int nameWidth = MainCanvas.mainFont.measureWidth( nickname );
		StringBuffer shownNickname = new StringBuffer();
		shownNickname.append( nickname.toString() );
		int nameOffset = 1;
		// cut leading characters until the name fits in the frame
		while ( nameWidth + 5 > frameWidth - 1 ) {
			shownNickname.setLength( 0 );
			shownNickname.append( "..." );
			shownNickname.append( nickname.toString().substring( nameOffset, nickname.length() ) );
			nameWidth = MainCanvas.mainFont.measureWidth( shownNickname );
			nameOffset ++;
		}

		MainCanvas.mainFont.drawBufferAt( g, MainCanvas.screenWidth - nameWidth >> 1, nicknameY, shownNickname );
		// Operator type 3 shows no password box, matching the blocked field switch in update.
		if ( NetworkTask.operatorType != 3 ) {
			g.setColor( 0 );
			g.fillRect( 4, passwordY, frameWidth, MainCanvas.mainFont.lineHeight );
			g.setColor( 0x8A0000 );
			g.drawFrame( 4, passwordY, frameWidth, MainCanvas.mainFont.lineHeight );
			messageWidth = MainCanvas.mainFont.getStringWidth( 81 );
			MainCanvas.mainFont.drawAligned( g, MainCanvas.screenWidth - messageWidth >> 1, 126, 81 );
			nameWidth = MainCanvas.mainFont.measureWidth( password );
			MainCanvas.mainFont.drawBufferAt( g, MainCanvas.screenWidth - nameWidth >> 1, passwordY, password );
		}
		int cursorWidth;
		int cursorTop;
		if ( editingNickname ) {
			cursorWidth = MainCanvas.mainFont.measureWidth( shownNickname );
			cursorTop = nicknameY;
		} else {
			cursorWidth = MainCanvas.mainFont.measureWidth( password );
			cursorTop = passwordY;
		}
		// The cursor sits just right of the centred text, using the possibly shortened nickname so
		// it stays inside the frame.
		if ( cursorVisible ) {
			g.fillRect( ( MainCanvas.screenWidth >> 1 ) + ( cursorWidth >> 1 ), cursorTop, 5, MainCanvas.mainFont.lineHeight );
		}
	}

	public static GameMenu instance;

	/**
	 * Screen that update returns to when the stored scene is negative.
	 */
	public static int pendingScreen;

	/**
	 * Scene started from state 81 or 46; 31 opens name entry instead.
	 */
	public static int pendingScene;

	/**
	 * Chooses which buffer update edits and where the cursor is drawn.
	 */
	private boolean editingNickname = true;

	private boolean cursorVisible = false;

	private int blinkCounter = 0;

}
