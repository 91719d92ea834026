/*
 * Runs the in-game screen as a numbered state machine over the shared Board. update() reads keys
 * once per tick and moves between states through setState. It calls live.tick() only when the
 * state at the start of that update is 2 or 6. paint() draws the board, then the bars and the time
 * bar, then the overlay or animation of the current state. startMoveAnimation, startUndoAnimation
 * and showHint start tile animations, which step a frame counter toward 8 and move each tile in a
 * straight line between two points. For special tiles these calls also edit Board.board and
 * rewrite the tail of Board.moveLog, which initFromMove reads back during undo.
 */
import javax.microedition.lcdui.Graphics;

/**
 * States used by the switches are 1 paused, 2 play, 3 and 11 end-of-level tally, 4 no moves, 5
 * game over, 6 pair to slots, 7 undo, 8 special tile, 9 level intro, 10 hint flash, 12 transition
 * text and 13 level map. paint() and update() each handle every state separately. Only 1, 3, 4, 5,
 * 6 and 8 have side effects in setState.
 */
final class GameScreen {
    /**
     * Copy of the board's started flag, refreshed on every update.
     */
    public boolean boardStarted;
    /**
     * Image and animation loader; the constructor loads its start images before anything reads
     * image sizes.
     */
    private ResourceLoader res;
    /**
     * Written only through setState, so the pause and animation return states stay in step with
     * it.
     */
    public int state;
    /*
     * State to resume when leaving the pause menu.
     */
    public static int pausedState;
    /**
     * State to resume after a tile animation.
     */
    public static int savedState;
    /*
     * Currently selected menu item while paused.
     */
    private int menuIndex;
    /*
     * Score digits shown in the status bar.
     */
    private static byte[] scoreText;
    /*
     * Total score digits shown in the pause menu and at the end of a level.
     */
    private static byte[] totalText;
    /*
     * Number of lives left.
     */
    private static byte[] livesText;
    /*
     * Number of moves left.
     */
    private byte[] movesText;
    /*
     * Board to pass paint actions to.
     */
    public static Board live;
    /*
     * When set, paint() draws the top bar.
     */
    public static boolean topDirty;
    /*
     * When set, paint() draws the bottom bar.
     */
    public static boolean bottomDirty;
    /*
     * When set, drawStatus() redraws the current score.
     */
    private static boolean scoreDirty;
    /*
     * Show the level intro screen on the next update.
     */
    public boolean pendingLevelIntro;
    /*
     * Show the level transition text on the next update.
     */
    public boolean pendingTransition;
    /**
     * Scroll position of the transition text, moved by 7 per key press in update. It is negated
     * into the line range given to drawRange, so one press down gives offset -7 and range 7..14.
     */
    private int scrollOffset;
    /**
     * Set by drawLevelTransition once drawRange reports no lines left; it stops further downward
     * scrolling.
     */
    private boolean scrollAtEnd;
    /**
     * Set by drawLevelTransition when the range starts at 0; it stops scrolling upward past the
     * first line.
     */
    private boolean scrollAtTop;
    /*
     * Repaint the number of moves left.
     */
    private boolean movesDirty;
    /*
     * Repaint the title in the top bar.
     */
    private boolean titleDirty;
    /*
     * Repaint the tiles in the slots.
     */
    private boolean tilesDirty;
    /**
     * Width of the score text last drawn; drawStatus uses it to place the clip that erases the old
     * score before drawing the new one.
     */
    private int scoreWidth;
    /**
     * Width of the moves text or string 99 last drawn; it sizes the clip that erases that text on
     * the next redraw.
     */
    private int movesWidth;
    /**
     * Tile size, taken from image 10. It is used for slot placement and for every dirty rectangle
     * marked on the board.
     */
    int cellWidth;
    int cellHeight;
    /*
     * Tiles shown in the left and right slots.
     */
    public static int leftSlotTile;
    /**
     * Zero means the slot is empty, and drawStatus then draws nothing for it.
     */
    public static int rightSlotTile;
    /*
     * Screen points of the collected tiles.
     */
    public static int[] tileScreenX;
    /**
     * Paired with tileScreenX; both are filled by collectMatching and initFromMove at matching
     * indexes.
     */
    public static int[] tileScreenY;
    /**
     * Read only at index 0 by the state 7 branch for secondTile 55.
     */
    public static int[] otherScreenX;
    public static int[] otherScreenY;
    /*
     * Values and board coordinates of the collected tiles.
     */
    public int[] tileValues;
    /**
     * Read only at index 0 by the state 7 branch for secondTile 55, together with swapValue.
     */
    public int[] otherTileValues;
    /**
     * tileBoardX, tileBoardY and tileBoardZ hold each collected tile's cell and share indexes with
     * tileValues and the screen arrays; each array has room for 36 entries.
     */
    public int[] tileBoardX;
    public int[] tileBoardY;
    public int[] tileBoardZ;
    /**
     * Number of valid entries in the parallel tile arrays. collectMatching appends from its
     * current value, so it must be 0 before a move is set up; animation ends and undo completion
     * reset it.
     */
    public int tileCount;
    /**
     * Compared with tileValues[0] in the undo animation to decide which of the two values returns
     * from the left slot.
     */
    public int swapValue;
    /*
     * Board coordinates of the first, second and third tile of a move.
     */
    public int firstX;
    public int firstY;
    public int firstZ;
    public int secondX;
    public int secondY;
    public int secondZ;
    public int thirdX;
    public int thirdY;
    public int thirdZ;
    /**
     * Tile values and screen positions of the tiles being animated. They are set by
     * startMoveAnimation, startUndoAnimation or showHint and read by paint and the effect helpers.
     */
    private int firstTile;
    private int firstScreenX;
    private int firstScreenY;
    private int secondTile;
    private int secondScreenX;
    private int secondScreenY;
    private int thirdTile;
    private int thirdScreenX;
    private int thirdScreenY;
    /**
     * Digits of the points shown next to a move, written by fontSmall.writeNumber.
     */
    private byte[] pointsText;
    /**
     * Start point of the floating points text: the horizontal centre and top of the first or
     * second tile.
     */
    private int pointsX;
    private int pointsY;
    /**
     * Set only when the move's points are above zero.
     */
    private boolean showPoints;
    /**
     * When set, string 88 is drawn right after the points and counted in the centring width.
     */
    private boolean showBonus;
    /*
     * X,Y coordinates of the left tile slot.
     */
    private int leftSlotX;
    /**
     * leftSlotY is 5 px above the bottom edge, leaving room for one tile.
     */
    private int leftSlotY;
    /*
     * X,Y coordinates of the right tile slot.
     */
    private int rightSlotX;
    /**
     * Same row as the left slot.
     */
    private int rightSlotY;
    /*
     * Point the score text moves to.
     */
    private int scoreTargetX;
    /**
     * Both tile and points animations end at this point at frame 8.
     */
    private int scoreTargetY;
    /**
     * Current frame used for the animation between tiles.
     */
    private int frame;

    /**
     * Scratch copies of the value short and position short while initFromMove reads one log entry.
     */
    private int packedWordTemp;
    private int packedWord2Temp;
    /*
     * Set while a matching pair is moving to the slots at the end of a level.
     */
    private boolean animating = true;
    /*
     * The current move's score.
     */
    private int pendingScore;
    /*
     * Toggles every frame to blink the time bar when time is low.
     */
    private boolean blinkOn = false;
    /*
     * Y coordinate of the softkey labels.
     */
    private int statusY;
    /**
     * Map positions of the level dots, indexed by difficulty minus one. The 30 entries match the
     * highest difficulty that update advances to.
     */
    public int[] levelDotX = {4, 15, 7, 20, 15, 60, 70, 80, 91, 101, 142, 150, 142, 150, 142, 149, 138, 132, 123, 115,
            45, 47, 35, 37, 25, 41, 43, 56, 59, 72};
    /**
     * Must stay the same length as levelDotX; state 13 indexes both with the same value.
     */
    public int[] levelDotY = {134, 138, 150, 152, 163, 173, 182, 174, 182, 174, 143, 135, 127, 119, 111, 50, 53, 42,
            48, 38, 32, 42, 44, 55, 55, 111, 123, 119, 131, 128};
    /**
     * Cycles 0..6 in state 13, and the current level's dot is drawn only at 4, 5 and 6. The dot is
     * therefore visible for 3 of every 7 frames.
     */
    public int blinkCounter = 0;
    /*
     * True when the last level has been completed.
     */
    public static boolean gameComplete;
    /*
     * True when the user pressed the key to skip the rest of the end-of-level tally.
     */
    public boolean confirmed = false;
    /*
     * True while the end-of-level result waits for the user's key press.
     */
    private boolean awaitingConfirm = false;
    /*
     * When true, the score is not added to the high scores when the game ends.
     */
    public boolean scoreSaved = false;

    /**
     * Builds the screen and the Board, which gets the area between the top bar (image 65) and the
     * bottom bar (image 66). The images must be loaded before those heights are read.
     */
    public GameScreen(ResourceLoader resourceLoader) {
        this.res = resourceLoader;
        this.res.loadStartImages();
        // state is 0 here, so setState takes its default branch. Copying the result into both
        // return states makes the first pause or animation go back to play.
        setState(2);
        pausedState = savedState = state;
        this.menuIndex = 0;
        scoreText = new byte[10];
        totalText = new byte[20];
        livesText = new byte[10];
        this.movesText = new byte[10];
        // Buffers for writeNumber output; pointsText holds the per-move points.
        this.pointsText = new byte[6];
        this.movesDirty = true;
        this.pendingLevelIntro = false;
        // Capacity of 36 collected tiles per move, shared by every parallel tile array below.
        tileScreenX = new int[36];
        tileScreenY = new int[36];
        otherScreenX = new int[36];
        otherScreenY = new int[36];
        this.tileBoardX = new int[36];
        this.tileBoardY = new int[36];
        this.tileBoardZ = new int[36];
        this.tileValues = new int[36];
        this.otherTileValues = new int[36];
        // The field starts true in its declaration. Clearing it makes the first tally frame search
        // for a pair instead of drawing one.
        this.animating = false;
        resetDisplay();
        int topHeight = res.images.getImageHeight(65);
        int bottomHeight = res.images.getImageHeight(66);
        // Example: screen height 416 with bars 40 and 50 px high leaves 326 px of board, starting
        // 40 px down.
        int liveHeight = GameCanvas.screenHeight - topHeight - bottomHeight;
        live = new Board(resourceLoader, this,
                0, topHeight, GameCanvas.screenWidth, liveHeight);
        this.cellWidth = res.images.getImageWidth(10);
        this.cellHeight = res.images.getImageHeight(10);
        // Slots sit on each side of the centre with a 10 px gap. With width 352 and tiles 30 wide,
        // the left slot is at 176-5-30 = 141 and the right slot at 181.
        this.leftSlotX = (GameCanvas.screenWidth >> 1) - 5 - this.cellWidth;
        this.rightSlotX = (GameCanvas.screenWidth >> 1) + 5;
        this.leftSlotY = GameCanvas.screenHeight - 5 - this.cellHeight;
        this.rightSlotY = this.leftSlotY;
        // The target is 130 px right of the centre and 23 px above the bottom, where drawStatus
        // centres the score.
        this.scoreTargetX = (GameCanvas.screenWidth >> 1) + 130;
        this.scoreTargetY = GameCanvas.screenHeight - 23;
        this.scrollOffset = 0;
        this.scrollAtEnd = false;
        this.scrollAtTop = true;
        this.pendingTransition = false;
        gameComplete = false;
        // Baseline for softkey labels: one glyph height up from the bottom edge, plus 1.
        this.statusY = GameCanvas.screenHeight - GameCanvas.fontNumbers.glyphHeight + 1;
    }

    /**
     * Draw order matters: the board first, then the bars over it, then the per-state overlay on
     * top. Each bar is redrawn only when its dirty flag is set, and the time bar is redrawn every
     * frame.
     */
    public final void paint(Graphics graphics) {
        // In state 12, or with a transition pending, the board, bars and time bar are skipped so
        // the transition screen owns the whole display.
        if (this.state != 12 && !this.pendingTransition) {
            live.paint(graphics);
            if (topDirty) {
                topDirty = false;
                // Redrawing the bar image covers the title, so the title is marked for drawStatus
                // to draw again.
                this.titleDirty = true;
                res.images.drawImage(graphics, 65, 0, 0);
            }
            if (bottomDirty) {
                // The bar image covers the moves, score and slot tiles, so all three are marked
                // for drawStatus.
                bottomDirty = false;
                this.movesDirty = true;
                scoreDirty = true;
                this.tilesDirty = true;
                int bottomHeight = res.images.getImageHeight(66);
                res.images.drawImage(graphics, 66, 0, 416 - bottomHeight);
                // Labels 149 and 148 are drawn at the left and right, two glyph rows above the
                // softkey line plus 7 px.
                GameCanvas.fontNumbers.drawStringAt2(graphics, 5, this.statusY - 2 * GameCanvas.fontNumbers.glyphHeight + 7, 149);
                GameCanvas.fontNumbers.drawStringAt2(graphics, GameCanvas.screenWidth - GameCanvas.fontNumbers.measureStringAt(148) - 13, this.statusY - 2 * GameCanvas.fontNumbers.glyphHeight + 7, 148);
            }
            drawStatus(graphics);
            // States in which a low time makes the bar blink.
            boolean timerRunning = this.state == 2 ||
                    this.state == 6 ||
                    this.state == 8 ||
                    this.state == 7 ||
                    this.state == 10;
            // blinkOn flips on every paint. Below 30 time units in these states, the bar
            // alternates between the two colours each frame.
            if (blinkOn && Board.timeLeft < 30 && timerRunning) {
                graphics.setColor(5131854);
            } else {
                graphics.setColor(13444903);
            }
            blinkOn = !blinkOn;
            // The clip limits drawing to the 189 by 10 bar area. Redrawing the top bar image
            // inside it erases the old bar before the new width is filled.
            graphics.setClip(82, 30, 189, 10);
            res.images.drawImageInClip(graphics, 65, 0, 0);
            // Example: 60 left of a maximum of 120 gives 189*60/120 = 94 px. A width rounded down
            // to 0 is raised to 1 px whenever maxTime is above 1.
            int barWidth = 189 * Board.timeLeft / live.maxTime;
            if (barWidth == 0 && live.maxTime > 1) {
                barWidth = 1;
            }
            // In state 5 the bar area is erased and left empty.
            if (this.state != 5) {
                graphics.fillRect(82, 30, barWidth, 10);
            }
        }

        switch (this.state) {
            case 1: // paused
                drawPrompt(graphics, -1, -1, -1, true, false);
                // Score and lives are drawn just below the top bar, one glyph row apart; practice
                // games show no lives.
                GameCanvas.fontNumbers.drawStringAt2(graphics, 2, res.images.getImageHeight(65) + 2, 79); // SCORE:
                if (!Board.practice) {
                    GameCanvas.fontNumbers.drawStringAt2(graphics, 2, GameCanvas.fontNumbers.glyphHeight + res.images.getImageHeight(65) + 2, 76); // LIVES:
                }

                // Label widths place each number 5 px after its label.
                int textWidth1 = GameCanvas.fontNumbers.measureStringAt(79); // SCORE:
                int textWidth2 = GameCanvas.fontNumbers.measureStringAt(76); // LIVES:
                if (!Board.practice) {
                    GameCanvas.fontNumbers.writeNumber(Board.lives, livesText, 0);
                    GameCanvas.fontNumbers.drawText(graphics, textWidth2 + 5, GameCanvas.fontNumbers.glyphHeight + res.images.getImageHeight(65) + 2, livesText);
                }
                // The shown score adds the level's pending score to the committed total.
                GameCanvas.fontNumbers.writeNumber(Board.totalScore + Board.pendingScore, totalText, 0);
                GameCanvas.fontNumbers.drawText(graphics, textWidth1 + 5, res.images.getImageHeight(65) + 2, totalText);
                drawPauseMenu(graphics);
                return;
            case 2: // gameplay
                // Softkey 73 is offered only while the move log has entries.
                if (Board.moveLogSize > 0) {
                    drawPrompt(graphics, 65, 73, -1, false, false);
                    return;
                } else {
                    if (!this.pendingTransition) {
                        drawPrompt(graphics, 65, -1, -1, false, false);
                        return;
                    } else {
                        return;
                    }
                }
            case 3: // end-of-level tally
            case 11:
                // Normally the loop runs once, giving one animation step per paint. After the user
                // confirms, confirmed stays true, and each pass commits the current pair at once
                // and fetches the next. The loop therefore drains every remaining pair in one
                // paint until findMatchingTile fails, which clears confirmed and ends the loop.
                boolean done = false;
                while (!done) {
                    if (this.animating) {
                        bottomDirty = true;
                        // The pair's cells are cleared only when the stored coordinates lie inside
                        // the 15 by 11 by 6 board.
                        if (live.searchX >= 0 && live.searchX < 15 && live.searchY >= 0 &&
                                live.searchY < 11 && live.searchZ >= 0 && live.searchZ < 6) {
                            Board.board[live.searchX][live.searchY][live.searchZ] = 0;
                        }
                        if (live.foundX >= 0 && live.foundX < 15 && live.foundY >= 0 &&
                                live.foundY < 11 && live.foundZ >= 0 && live.foundZ < 6) {
                            Board.board[live.foundX][live.foundY][live.foundZ] = 0;
                        }
                        // Screen position of a board cell: each layer shifts a tile 2 px right and
                        // 2 px up. Example: x=3, z=2, tile width 20, origin 10 gives 10+60+4 = 74.
                        int x1 = live.originX + (live.searchX * live.tileWidth) + (live.searchZ << 1);
                        int y1 = (live.originY + (live.searchY * live.tileHeight)) - (live.searchZ << 1);
                        int x2 = live.originX + (live.foundX * live.tileWidth) + (live.foundZ << 1);
                        int y2 = (live.originY + (live.foundY * live.tileHeight)) - (live.foundZ << 1);
                        // Linear step toward the score target in eighths. Frame 4 is half way and
                        // frame 8 lands on the target, because the product is taken before the
                        // shift.
                        int midX = x1 + ((this.scoreTargetX - x1) * this.frame >> 3);
                        int midY = y1 + ((this.scoreTargetY - y1) * this.frame >> 3);
                        GameCanvas.fontSmall.writeNumber(this.pendingScore, this.pointsText, 0);
                        int textWidth = GameCanvas.fontSmall.measure(this.pointsText);
                        // The old tile rectangles are marked so the board repaints the cells the
                        // tiles leave.
                        live.markScreenRect(x1, y1, x1 + this.cellWidth, y1 + this.cellHeight);
                        live.markScreenRect(x2, y2, x2 + this.cellWidth, y2 + this.cellHeight);
                        drawTile(graphics, x2, y2, this.rightSlotX, this.rightSlotY, this.frame, live.searchValue);
                        drawTile(graphics, x1, y1, this.leftSlotX, this.leftSlotY, this.frame, live.searchKind);
                        int halfWidth = textWidth >> 1;
                        GameCanvas.fontSmall.drawText(graphics, midX - halfWidth, midY, this.pointsText);
                        live.markScreenRect(midX - halfWidth, midY, midX + halfWidth, midY + GameCanvas.fontSmall.glyphHeight);
                        drawPrompt(graphics, 74, -1, -1, false, false);
                    } else if (live.findMatchingTile()) {
                        // counting effect
                        this.animating = true;
                        this.frame = 0;
                        // Checked in order: kind 0 scores 0; kinds 46..59 score 250; both tiles in
                        // 35..38, or both in 39..42, score 50; kinds 43 and 44 score 50; both in
                        // 28..30 score 1000; equal tiles score 50. Any other pair keeps the 0 left
                        // by the last commit.
                        if (live.searchKind == 0) {
                            this.pendingScore = 0;
                        } else if (live.searchKind >= 46 && live.searchKind <= 59) {
                            this.pendingScore = 250;
                        } else if (live.searchKind >= 35 && live.searchKind <= 38 && live.searchValue >= 35 && live.searchValue <= 38) {
                            this.pendingScore = 50;
                        } else if (live.searchKind >= 39 && live.searchKind <= 42 && live.searchValue >= 39 && live.searchValue <= 42) {
                            this.pendingScore = 50;
                        } else if (live.searchKind != 43 && live.searchKind != 44) {
                            if (live.searchKind >= 28 && live.searchKind <= 30 && live.searchValue >= 28 && live.searchValue <= 30) {
                                this.pendingScore = 1000;
                            } else if (live.searchKind == live.searchValue) {
                                this.pendingScore = 50;
                            }
                        } else {
                            this.pendingScore = 50;
                        }
                        drawPrompt(graphics, 74, -1, -1, false, false);
                    } else {
                        // No pairs remain. The result screen is shown and update waits for a key
                        // press, with awaitingConfirm set.
                        this.confirmed = false;
                        this.awaitingConfirm = true;
                        // Repaints the whole 15 by 11 grid and marks both bars, so the board is
                        // rebuilt under the result box.
                        live.paintRegion(graphics, 0, 14, 0, 10);
                        topDirty = true;
                        bottomDirty = true;
                        drawPrompt(graphics, 74, -1, 75, true, true);
                        // The score label goes one glyph row below a point 25 px above the centre,
                        // and the total goes one row lower.
                        int scoreLabelY = (GameCanvas.screenHeight >> 1) - 25 + GameCanvas.fontNumbers.glyphHeight;
                        GameCanvas.fontNumbers.drawStringAt(graphics, GameCanvas.screenWidth >> 1, scoreLabelY, 79); // SCORE:
                        GameCanvas.fontNumbers.writeNumber(Board.totalScore + Board.pendingScore, totalText, 0);
                        GameCanvas.fontNumbers.drawCentered(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 25 + (GameCanvas.fontNumbers.glyphHeight * 2), totalText);
                    }
                    // A confirmed skip commits the current pair at once, without waiting for frame
                    // 8.
                    if (this.confirmed) {
                        this.animating = false;
                        if (live.searchX >= 0 && live.searchX < 15 && live.searchY >= 0 && live.searchY < 11 && live.searchZ >= 0 && live.searchZ < 6) {
                            Board.board[live.searchX][live.searchY][live.searchZ] = 0;
                        }
                        if (live.foundX >= 0 && live.foundX < 15 && live.foundY >= 0 && live.foundY < 11 && live.foundZ >= 0 && live.foundZ < 6) {
                            Board.board[live.foundX][live.foundY][live.foundZ] = 0;
                        }
                        Board.pendingScore += this.pendingScore;
                        this.animating = false;
                        setScore(Board.pendingScore);
                        this.pendingScore = 0;
                    } else {
                        // Steps by 2, so a pair is drawn at frames 2, 4, 6 and 8. The next step
                        // reaches 10 and commits the points.
                        this.frame += 2;
                        if (this.frame > 8) {
                            Board.pendingScore += this.pendingScore;
                            this.animating = false;
                            setScore(Board.pendingScore);
                            this.pendingScore = 0;
                            this.frame = 0;
                        }
                    }
                    // Without confirmation one pass per paint is enough; with it the loop goes on
                    // until the no-pair branch clears the flag.
                    done = !this.confirmed;
                }
                return;
            case 4: // no moves left
                drawPrompt(graphics, 68, 73, 69, true, false);
                return;
            case 5: // game over
                // With lives left, a non-practice game shows message 70 and the lives count. A
                // practice game shows message 70 alone, 21 px above the centre.
                if (Board.lives > 0) {
                    if (!Board.practice) {
                        drawPrompt(graphics, 68, 9, 70, true, true);
                        GameCanvas.fontSmall.writeNumber(Board.lives, livesText, 0);
                        GameCanvas.fontSmall.drawCentered(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + GameCanvas.fontSmall.glyphHeight, livesText);
                        return;
                    } else {
                        int messageY = ((GameCanvas.screenHeight >> 1) - 15) - 6;
                        drawPrompt(graphics, 68, 9, -1, true, true);
                        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, messageY, 70);
                        return;
                    }
                }
                drawMessage(graphics, -1, -1);
                // Out of lives: message 11 in the small font, softkeys 68 and 9, and string 71
                // just above the centre.
                drawPrompt(graphics, 68, 9, 11, false, true);
                GameCanvas.fontNumbers.drawRange(graphics, GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - (GameCanvas.fontNumbers.glyphHeight * 1)) - 8, 0, 4, 71, 0, true, GameCanvas.fontNumbers.glyphHeight);
                return;
            case 6: // matched pair moving to the slots
                bottomDirty = true;
                // Second tile to the right slot, first to the left, one eighth of the way per
                // frame.
                drawTile(graphics, this.secondScreenX, this.secondScreenY, this.rightSlotX, this.rightSlotY, this.frame, this.secondTile);
                drawTile(graphics, this.firstScreenX, this.firstScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.firstTile);
                if (this.showPoints) {
                    // The points text follows the same eighths path from its start point to the
                    // score target.
                    int textX = this.pointsX + ((this.scoreTargetX - this.pointsX) * this.frame >> 3);
                    int textY = this.pointsY + ((this.scoreTargetY - this.pointsY) * this.frame >> 3);
                    int numberWidth = GameCanvas.fontSmall.measure(this.pointsText);
                    int totalWidth = numberWidth;
                    if (this.showBonus) {
                        totalWidth += GameCanvas.fontSmall.measureStringAt(88);
                    }
                    // Centring uses the combined width, so the number and string 88 stay centred
                    // as one piece.
                    int halfWidth = totalWidth >> 1;
                    GameCanvas.fontSmall.drawText(graphics, textX - halfWidth, textY, this.pointsText);
                    if (this.showBonus) {
                        GameCanvas.fontSmall.drawStringAt2(graphics, (textX - halfWidth) + numberWidth, textY, 88);
                    }
                    live.markScreenRect(textX - halfWidth, textY, textX + halfWidth, textY + GameCanvas.fontSmall.glyphHeight);
                }
                // Frames 0..8 are drawn (nine paints). After frame 8 the tiles settle in the slots
                // and play returns to the state saved when the animation began.
                this.frame++;
                if (this.frame > 8) {
                    leftSlotTile = this.firstTile;
                    rightSlotTile = this.secondTile;
                    setState(savedState);
                }
                if (Board.moveLogSize > 0) {
                    drawPrompt(graphics, 65, 73, -1, false, false);
                    return;
                } else {
                    drawPrompt(graphics, 65, -1, -1, false, false);
                    return;
                }
            case 7: // undo animation
                bottomDirty = true;
                // For these special tiles the collected tiles fly from the left slot back to their
                // cells.
                if (this.firstTile == 51 ||
                        this.firstTile == 50 ||
                        this.firstTile == 48 ||
                        this.firstTile == 47 ||
                        this.firstTile == 58 ||
                        this.firstTile == 55) {
                    drawUndoTiles(graphics);
                } else {
                    // Only secondTile can be 55 here, since firstTile 55 goes to the branch above.
                    // swapValue decides which index 0 value leaves the left slot and which leaves
                    // the right.
                    if (this.firstTile == 55 || this.secondTile == 55) {
                        if (this.swapValue == this.tileValues[0]) {
                            drawTile(graphics, this.leftSlotX, this.leftSlotY, tileScreenX[0], tileScreenY[0], this.frame, this.tileValues[0]);
                            drawTile(graphics, this.rightSlotX, this.rightSlotY, otherScreenX[0], otherScreenY[0], this.frame, this.otherTileValues[0]);
                        } else {
                            drawTile(graphics, this.leftSlotX, this.leftSlotY, tileScreenX[0], tileScreenY[0], this.frame, this.otherTileValues[0]);
                            drawTile(graphics, this.rightSlotX, this.rightSlotY, otherScreenX[0], otherScreenY[0], this.frame, this.tileValues[0]);
                        }
                    } else {
                        // A plain pair: the reverse of state 6, from the slots back to the tiles'
                        // screen positions.
                        drawTile(graphics, this.rightSlotX, this.rightSlotY, this.secondScreenX, this.secondScreenY, this.frame, this.secondTile);
                        drawTile(graphics, this.leftSlotX, this.leftSlotY, this.firstScreenX, this.firstScreenY, this.frame, this.firstTile);
                    }
                }
                this.frame++;
                if (this.frame > 8) {
                    setState(2);
                    // Cells are restored only when the animation ends, from the values
                    // initFromMove read from the move log.
                    if (this.firstTile == 51 ||
                            this.firstTile == 50 ||
                            this.firstTile == 48 ||
                            this.firstTile == 47 ||
                            this.firstTile == 58 ||
                            this.firstTile == 55) {
                        for (int index = 0; index < this.tileCount; index++) {
                            Board.board[this.tileBoardX[index]][this.tileBoardY[index]][this.tileBoardZ[index]] = (byte) this.tileValues[index];
                        }
                    }
                    this.tileCount = 0;
                }
                if (Board.moveLogSize > 0) {
                    drawPrompt(graphics, 65, 73, -1, false, false);
                    return;
                } else {
                    drawPrompt(graphics, 65, -1, -1, false, false);
                    return;
                }
            case 8: // special tile animation
                // The sprite from loadAnimation is drawn over the tile that is not the special
                // one: firstTile 49 or secondTile 59 puts it on the second tile.
                if (this.firstTile == 49 || this.secondTile == 59) {
                    bottomDirty = true;
                    drawSprite(graphics, this.secondScreenX, this.secondScreenY, this.frame);
                } else if (this.secondTile == 49 || this.firstTile == 59) {
                    bottomDirty = true;
                    drawSprite(graphics, this.firstScreenX, this.firstScreenY, this.frame);
                }
                // With 59, the other tile slides onto the special tile's position.
                if (this.secondTile == 59) {
                    bottomDirty = true;
                    drawTile(graphics, this.firstScreenX, this.firstScreenY, this.secondScreenX, this.secondScreenY, this.frame, this.firstTile);
                } else if (this.firstTile == 59) {
                    bottomDirty = true;
                    drawTile(graphics, this.secondScreenX, this.secondScreenY, this.firstScreenX, this.firstScreenY, this.frame, this.secondTile);
                }
                // With thirdTile 55, the first and second tiles swap places and the third flies to
                // the left slot.
                if (this.thirdTile == 55) {
                    bottomDirty = true;
                    drawTile(graphics, this.firstScreenX, this.firstScreenY, this.secondScreenX, this.secondScreenY, this.frame, this.firstTile);
                    drawTile(graphics, this.secondScreenX, this.secondScreenY, this.firstScreenX, this.firstScreenY, this.frame, this.secondTile);
                    drawTile(graphics, this.thirdScreenX, this.thirdScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.thirdTile);
                }
                // Each effect helper checks its own tile code and draws nothing otherwise, so
                // calling all four is harmless for a move that needs one.
                drawCollectEffect(graphics);
                drawSpreadEffect(graphics);
                drawShiftEffect(graphics);
                drawConvertEffect(graphics);
                this.frame++;
                // After frame 8 the slots show the special tile. If no tiles remain and Board
                // finds no playable move, the game goes to state 4; otherwise it returns to the
                // saved state.
                if (this.frame > 8) {
                    if (this.secondTile == 59) {
                        leftSlotTile = this.secondTile;
                        rightSlotTile = 0;
                    } else if (this.secondTile == 49) {
                        leftSlotTile = this.secondTile;
                        rightSlotTile = 0;
                        live.recountAndNotify();
                    } else if (this.thirdTile == 55) {
                        leftSlotTile = 55;
                        rightSlotTile = 0;
                    } else if (this.thirdTile == 50) {
                        live.recountAndNotify();
                    } else {
                        live.recountAndNotify();
                    }
                    if (live.remainingCount == 0 && !live.hasPlayableMove()) {
                        setState(4);
                        this.tileCount = 0;
                    } else {
                        this.tileCount = 0;
                        setState(savedState);
                    }
                }
                // Slot tiles are redrawn every frame of this state, so slot changes made at frame
                // 8 appear.
                this.tilesDirty = true;
                if (Board.moveLogSize > 0) {
                    drawPrompt(graphics, 65, 73, -1, false, false);
                    return;
                } else {
                    drawPrompt(graphics, 65, -1, -1, false, false);
                    return;
                }
            case 9: // level intro
                drawPrompt(graphics, 89, -1, -1, false, false);
                bottomDirty = true;
                // These difficulty values match those accepted by isStandardLevel. Any other value
                // draws only the prompt.
                switch (Board.difficulty) {
                    case 1:
                        drawMessage(graphics, 43, 150);
                        return;
                    case 2:
                        drawMessage(graphics, -1, 106);
                        return;
                    case 3:
                        drawMessage(graphics, 46, 102);
                        return;
                    case 5:
                        drawMessage(graphics, 49, 101);
                        return;
                    case 6:
                        drawMessage(graphics, 59, 103);
                        return;
                    case 9:
                        drawMessage(graphics, 51, 105);
                        return;
                    case 12:
                        drawMessage(graphics, 50, 109);
                        return;
                    case 15:
                        drawMessage(graphics, 55, 104);
                        return;
                    case 18:
                        drawMessage(graphics, 47, 107);
                        return;
                    case 19:
                        drawMessage(graphics, 58, 108);
                        return;
                    default:
                        return;
                }
            case 10: // selection flash
                // Alternates step 0 and step 8, so each tile is drawn 1 px up-left and then 1 px
                // down-right. Five paints (frames 0..4) give the shake before play resumes.
                int offset = (this.frame & 1) << 3;
                drawTile(graphics, this.firstScreenX - 1, this.firstScreenY - 1, this.firstScreenX + 1, this.firstScreenY + 1, offset, this.firstTile);
                drawTile(graphics, this.secondScreenX - 1, this.secondScreenY - 1, this.secondScreenX + 1, this.secondScreenY + 1, offset, this.secondTile);
                this.frame++;
                if (this.frame > 4) {
                    setState(2);
                    this.frame = 0;
                    return;
                }
                return;
            case 12: // level transition text
                // After the last level, text 146 or 147 is chosen by the mirrored flag. Otherwise
                // the difficulty values match those accepted by isSpecialLevel.
                if (gameComplete) {
                    if (!GameCanvas.isMirrored()) {
                        drawLevelTransition(graphics, 146);
                        return;
                    } else {
                        drawLevelTransition(graphics, 147);
                        return;
                    }
                }
                switch (Board.difficulty) {
                    case 1:
                        drawLevelTransition(graphics, 140);
                        return;
                    case 6:
                        drawLevelTransition(graphics, 141);
                        return;
                    case 11:
                        drawLevelTransition(graphics, 142);
                        return;
                    case 16:
                        drawLevelTransition(graphics, 143);
                        return;
                    case 21:
                        drawLevelTransition(graphics, 144);
                        return;
                    case 26:
                        drawLevelTransition(graphics, 145);
                        return;
                    default:
                        return;
                }
            case 13: // level map
                // Every finished level gets a solid dot. The current level, at index difficulty-1,
                // blinks, so difficulty must be 1..30 for these arrays.
                for (int level = 0; level < Board.difficulty - 1; level++) {
                    graphics.setColor(7562054);
                    graphics.fillRect(this.levelDotX[level] - 3, this.levelDotY[level] - 3, 6, 6);
                }
                if (this.blinkCounter > 3) {
                    graphics.setColor(13374722);
                    graphics.fillRect(this.levelDotX[Board.difficulty - 1] - 3, this.levelDotY[Board.difficulty - 1] - 3, 6, 6);
                }
                this.blinkCounter++;
                if (this.blinkCounter > 6) {
                    this.blinkCounter = 0;
                }
                drawPrompt(graphics, 89, -1, -1, false, false);
                return;
            default:
                return;
        }
    }

    public final void update() {
        // gameRunning is taken from the state at entry, so tick still runs on the update that
        // leaves play and is skipped on the update that returns to it.
        this.boardStarted = live.isStarted;
        boolean gameRunning = false;
        if (this.state == 2 || this.state == 6) {
            gameRunning = true;
        }
        switch (this.state) {
            case 1: // paused
                // Key mask 131088 acts on the selected pause item. Masks 2 and 1 move the
                // selection down and up, wrapping over the five items.
                if (KeyHandler.getKeyState(131088) != 0) {
                    if (this.menuIndex == 0) { // Resume game
                        setState(pausedState);
                        live.redrawFrame = true;
                        bottomDirty = true;
                        topDirty = true;
                    } else if (this.menuIndex == 1) { // audio
                        // Option 0 and the sound player are switched together, and a sound plays
                        // once when sound is turned on.
                        if (RecordStorage.getOption(0) == 1) {
                            GameCanvas.soundPlayer.setEnabled(false);
                            RecordStorage.setOption(0, 0);
                        } else {
                            GameCanvas.soundPlayer.setEnabled(true);
                            GameCanvas.soundPlayer.playOnce(7);
                            RecordStorage.setOption(0, 1);
                        }
                    } else if (this.menuIndex == 2) {
                        // Opens menu state 7 with returnToGame set; the game state stays paused.
                        GameCanvas.enterMenu();
                        MenuScreen.state = 7;
                        MenuScreen.needsRedraw = true;
                        MenuScreen.returnToGame = true;
                    } else if (this.menuIndex == 3) { // Undo all moves
                        this.menuIndex = 0;
                        live.undoAll();
                        setState(2);
                    } else if (this.menuIndex == 4) { // Return to menu
                        // Leaving for the menu commits the save only for a non-practice game, then
                        // clears practice and mirror mode.
                        if (!Board.practice) {
                            Board.commitSave();
                        }
                        Board.practice = false;
                        this.menuIndex = 0;
                        GameCanvas.setMirrored(false);
                        GameCanvas.enterMenu();
                        resetDisplay();
                        setState(2);
                        MenuScreen.state = 2;
                        MenuScreen.needsRedraw = true;
                    }
                } else if (KeyHandler.getKeyState(2) != 0) {
                    this.menuIndex++;
                    if (this.menuIndex >= 5) {
                        this.menuIndex = 0;
                    }
                } else if (KeyHandler.getKeyState(1) != 0) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                }
                break;
            case 2:
            case 6:
            case 7:
            case 8:
                // A pending intro is shown first. If a transition is also pending, the intro flag
                // is raised again so the intro follows the transition text once it is dismissed.
                if (this.pendingLevelIntro) {
                    setState(9);
                    this.pendingLevelIntro = false;
                }
                if (this.pendingTransition) {
                    if (this.state == 9) {
                        this.pendingLevelIntro = true;
                    }
                    setState(12);
                    this.scrollOffset = 0;
                    this.pendingTransition = false;
                }
                // Pausing after the steps above records whatever state they left, including 9 or
                // 12.
                if (KeyHandler.getKeyState(131072) != 0) {
                    setState(1);
                    topDirty = true;
                    bottomDirty = true;
                    live.redrawBackground = true;
                }
                break;
            case 3: // end-of-level tally
            case 11:
                // The first confirm key during the tally only sets confirmed, which makes the next
                // paint finish the count. Once the result screen is up, awaitingConfirm is set and
                // the next press moves on.
                if (KeyHandler.getKeyState(131088) != 0) {
                    if (this.awaitingConfirm) {
                        this.awaitingConfirm = false;
                        // A finished practice game goes straight back to menu state 2 and does not
                        // advance the level.
                        if (Board.practice) {
                            Board.practice = false;
                            setState(2);
                            this.menuIndex = 0;
                            GameCanvas.setMirrored(false);
                            GameCanvas.enterMenu();
                            resetDisplay();
                            setState(2);
                            MenuScreen.state = 2;
                            MenuScreen.needsRedraw = true;
                            break;
                        }
                        // Level complete, go to the next level
                        setState(13);
                        setState(2);
                        // Difficulty stops at 30. Finishing level 30 sets gameComplete and a
                        // pending transition instead, and the level is restarted either way.
                        if (Board.difficulty + 1 <= 30) {
                            Board.difficulty++;
                            // Both flags are computed for the new difficulty. Example: reaching
                            // level 6 when not mirrored sets both, so the transition text comes
                            // first and the intro after it.
                            this.pendingTransition = isSpecialLevel();
                            this.pendingLevelIntro = isStandardLevel();
                        } else {
                            gameComplete = true;
                            this.pendingTransition = true;
                        }
                        live.startLevel();
                        resetDisplay();
                        break;
                    }
                    this.confirmed = true;
                }
                break;
            case 4: // no moves
                // Returns to play on its own once the board again reports remaining tiles.
                if (live.remainingCount > 0) {
                    setState(2);
                }
                if (KeyHandler.getKeyState(131072) != 0) {
                    setState(2);
                    // undoAll would otherwise leave its own time, so the level's time left is
                    // saved and written back.
                    int levelTimeLeft = Board.timeLeft;
                    live.undoAll();
                    live.recountAndNotify();
                    Board.timeLeft = levelTimeLeft;
                }
                if (KeyHandler.getKeyState(262144) != 0) { // Undo Piece
                    setState(2);
                    live.undoMove();
                    live.redrawFrame = true;
                    bottomDirty = true;
                }
                break;
            case 5: // game over
                // The key that continues depends on lives: mask 131072 when none are left, 131088
                // otherwise.
                if (KeyHandler.getKeyState(Board.lives <= 0 ? 131072 : 131088) != 0) {
                    if (Board.lives <= 0) { // Game Ended
                        // scoreSaved stops the same score from being inserted twice. Running out
                        // of lives then resets the total to 0 and the lives to 5 before the level
                        // restarts.
                        if (!this.scoreSaved) {
                            MenuScreen.highScores.insertScore(RecordStorage.getNameSlots()[RecordStorage.getSelectedGame()], Board.totalScore + Board.pendingScore);
                            MenuScreen.highScores.saveScores();
                        }
                        Board.totalScore = 0;
                        Board.lives = 5;
                    }
                    this.scoreSaved = false;
                    Board.pendingScore = 0;
                    setState(2);
                    live.startLevel();
                    resetDisplay();
                }
                if (KeyHandler.getKeyState(262144) != 0) {
                    // Leaving for the menu also records the high score when out of lives, but
                    // still only once.
                    if (Board.lives <= 0 && !this.scoreSaved) { // Save high score
                        MenuScreen.highScores.insertScore(RecordStorage.getNameSlots()[RecordStorage.getSelectedGame()], Board.totalScore + Board.pendingScore);
                        MenuScreen.highScores.saveScores();
                    }
                    if (!Board.practice) {
                        Board.commitSave();
                    }
                    Board.practice = false;
                    this.menuIndex = 0;
                    GameCanvas.setMirrored(false);
                    GameCanvas.enterMenu();
                    resetDisplay();
                    setState(2);
                    MenuScreen.state = 2;
                    MenuScreen.needsRedraw = true;
                }
                break;
            case 9: // level intro
            case 13: // level map
                if (KeyHandler.getKeyState(131120) != 0) {
                    // A bonus round restores the saved difficulty and mirror setting before play
                    // resumes.
                    if (live.bonusActive) {
                        Board.difficulty = live.bonusSavedLevel;
                        live.bonusActive = false;
                        GameCanvas.setMirrored(live.bonusSavedState);
                    }
                    bottomDirty = true;
                    topDirty = true;
                    live.redrawFrame = true;
                    setState(2);
                }
                break;
            case 12: // level transition text
                if (KeyHandler.getKeyState(131088) != 0) {
                    if (gameComplete) {
                        // The total is saved before startLevel and written back after it, so
                        // commitSave stores the finished game's total with difficulty 1.
                        int score = Board.totalScore;
                        // The mirror setting is flipped for the save: a mirrored game sets
                        // pendingFlag and clears mirroring, and a normal one turns it on.
                        // commitSave runs while the flipped setting is in effect, and only
                        // afterwards are both flags cleared.
                        if (GameCanvas.isMirrored()) {
                            GameCanvas.pendingFlag = true;
                            GameCanvas.setMirrored(false);
                        } else {
                            GameCanvas.setMirrored(true);
                        }
                        MenuScreen.highScores.insertScore(RecordStorage.getNameSlots()[RecordStorage.getSelectedGame()], Board.totalScore + Board.pendingScore);
                        MenuScreen.highScores.saveScores();
                        Board.difficulty = 1;
                        live.startLevel();
                        Board.totalScore = score;
                        Board.commitSave();
                        GameCanvas.setMirrored(false);
                        GameCanvas.pendingFlag = false;
                        this.menuIndex = 0;
                        GameCanvas.enterMenu();
                        resetDisplay();
                        setState(2);
                        MenuScreen.state = 2;
                        MenuScreen.needsRedraw = true;
                        gameComplete = false;
                    } else {
                        setState(2);
                        bottomDirty = true;
                        topDirty = true;
                        live.redrawBackground = true;
                        live.redrawFrame = true;
                    }
                }
                // Key 1 scrolls up unless already at the top and key 2 down unless at the end.
                // drawLevelTransition sets both stop flags again on the next paint.
                if (KeyHandler.getKeyState(1) != 0) {
                    if (!this.scrollAtTop) {
                        this.scrollOffset += 7;
                    }
                    this.scrollAtEnd = false;
                }
                if (KeyHandler.getKeyState(2) != 0) {
                    if (!this.scrollAtEnd) {
                        this.scrollOffset -= 7;
                    }
                    this.scrollAtTop = false;
                }
                break;
            default:
                break;
        }
        // Only states 2 and 6 at entry let the board run.
        if (gameRunning) {
            live.tick();
        }
    }

    /**
     * Every state change goes through here so the return states are recorded. Pausing from pause
     * keeps the first paused state. Entering 6 or 8 from 6, 8 or 1 keeps the older saved state, so
     * a chain 2 to 6 to 8 still returns to 2.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 1: // pause
                if (this.state != 1) {
                    pausedState = this.state; // pause where left off
                }
                break;
            case 3:
            case 4: // no moves
            case 5: // lost
                // Result states mark the bottom bar so it is repainted under their overlays.
                bottomDirty = true;
                break;
            case 6:
            case 8:
                if (this.state != 8 && this.state != 6 && this.state != 1) {
                    savedState = this.state;
                }
                break;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Marks both bars and empties the slots; used whenever a level starts or the game leaves for
     * the menu.
     */
    public static void resetDisplay() {
        topDirty = true;
        bottomDirty = true;
        leftSlotTile = 0;
        rightSlotTile = 0;
    }

    /**
     * Only the text is updated here; drawStatus paints it on the next frame because of movesDirty.
     */
    public final void setPairCount(int moves) {
        GameCanvas.fontNumbers.writeNumber(moves, this.movesText, 0);
        this.movesDirty = true;
    }

    public static void setScore(int score) {
        GameCanvas.fontNumbers.writeNumber(score, scoreText, 0);
        scoreDirty = true;
    }

    /**
     * Each item is redrawn only when its flag is set. The moves and score are erased by redrawing
     * the bar image inside a clip sized from the previous text width, so shorter new text leaves
     * no old digits behind.
     */
    private void drawStatus(Graphics graphics) {
        if (this.titleDirty) {
            graphics.setClip(0, 0, 352, 416);
            GameCanvas.fontNumbers.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 1, live.titleId);
            this.titleDirty = false;
        }
        int bottomHeight = res.images.getImageHeight(66);
        if (this.movesDirty) { // moves left changed
            this.movesDirty = false;
            graphics.setClip((GameCanvas.screenWidth >> 1) - 130 - (this.movesWidth >> 1), GameCanvas.screenHeight - (2 * GameCanvas.fontNumbers.glyphHeight) + 5, this.movesWidth, 10);
            res.images.drawImageInClip(graphics, 66, 0, 416 - bottomHeight);
            // String 99 replaces the count when no tiles remain and the board reports available
            // tiles.
            if (live.remainingCount == 0 && live.availableCount > 0) {
                GameCanvas.fontNumbers.drawStringAt(graphics, (GameCanvas.screenWidth >> 1) - 130, GameCanvas.screenHeight - (2 * GameCanvas.fontNumbers.glyphHeight) + 5, 99);
                this.movesWidth = GameCanvas.fontNumbers.measureStringAt(99);
            } else {
                GameCanvas.fontNumbers.drawCentered(graphics, (GameCanvas.screenWidth >> 1) - 130, GameCanvas.screenHeight - (2 * GameCanvas.fontNumbers.glyphHeight) + 5, this.movesText);
                this.movesWidth = GameCanvas.fontNumbers.measure(this.movesText);
            }
        }
        if (scoreDirty) { // score changed
            scoreDirty = false;
            // The clip is placed with the old score width and is a fixed 30 by 10 px.
            graphics.setClip(((GameCanvas.screenWidth - this.scoreWidth) >> 1) + 130, GameCanvas.screenHeight - (2 * GameCanvas.fontNumbers.glyphHeight) + 5, 30, 10);
            res.images.drawImageInClip(graphics, 66, 0, 416 - bottomHeight);
            GameCanvas.fontNumbers.drawCentered(graphics, (GameCanvas.screenWidth >> 1) + 130, GameCanvas.screenHeight - (2 * GameCanvas.fontNumbers.glyphHeight) + 5, scoreText);
            this.scoreWidth = GameCanvas.fontNumbers.measure(scoreText);
        }
        if (this.tilesDirty) {
            this.tilesDirty = false;
            if (leftSlotTile != 0) {
                res.images.drawImage(graphics, leftSlotTile, this.leftSlotX, this.leftSlotY);
            }
            if (rightSlotTile != 0) {
                res.images.drawImage(graphics, rightSlotTile, this.rightSlotX, this.rightSlotY);
            }
            // The slots are adjusted after drawing, so the change shows on the next tile redraw:
            // with 55 or 59 on the left the right slot empties, and with 55 or 59 on the right it
            // moves to the left.
            if (leftSlotTile == 55 || leftSlotTile == 59) {
                rightSlotTile = 0;
            } else if (rightSlotTile == 55 || rightSlotTile == 59) {
                leftSlotTile = rightSlotTile;
                rightSlotTile = 0;
            }
        }
    }

    /**
     * The highlight rectangle sits behind the selected row and is as wide as that row's text. Its
     * offsets of 0, 26, 52, 78 and 104 follow the rows drawn below.
     */
    private void drawPauseMenu(Graphics graphics) {
        int highlightWidth = 0;
        int menuY = (GameCanvas.screenHeight >> 1) - 56;
        int highlightOffset = 0;
        switch (this.menuIndex) {
            case 0: // Resume game
                highlightWidth = GameCanvas.fontSmall.measureStringAt(54);
                break;
            case 1: // audio
                // The audio row shows string 44 when option 0 is 1 and string 45 otherwise, and
                // the highlight uses the same choice.
                if (RecordStorage.getOption(0) == 1) {
                    highlightWidth = GameCanvas.fontSmall.measureStringAt(44);
                } else {
                    highlightWidth = GameCanvas.fontSmall.measureStringAt(45);
                }
                highlightOffset = 26;
                break;
            case 2:
                highlightWidth = GameCanvas.fontSmall.measureStringAt(4);
                highlightOffset = 52;
                break;
            case 3: // Undo all moves
                highlightWidth = GameCanvas.fontSmall.measureStringAt(67);
                highlightOffset = 78;
                break;
            case 4: // Return to menu
                highlightWidth = GameCanvas.fontSmall.measureStringAt(8);
                highlightOffset = 104;
                break;
            default:
                break;
        }
        graphics.setColor(11312834);
        graphics.setClip(0, 0, 352, 416);
        graphics.fillRect((GameCanvas.screenWidth >> 1) - (highlightWidth >> 1), menuY + highlightOffset, highlightWidth, 28);
        GameCanvas.stage.drawPrompt(graphics, 89, -1, -1, false, false);
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, menuY, 54);
        if (RecordStorage.getOption(0) == 1) {
            GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, (menuY + 28) - 2, 44);
        } else {
            GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, (menuY + 28) - 2, 45);
        }
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, menuY + 52, 4);
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, menuY + 78, 67);
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, menuY + 104, 8);
    }

    /**
     * Draws the softkey labels and an optional centred box and message; a value of -1 skips a
     * label or the message. The clip is reset to the full 352 by 416 area first, since earlier
     * drawing may have narrowed it.
     */
    private void drawPrompt(Graphics graphics, int button1, int button2, int message, boolean withBox, boolean smallFont) {
        int boxWidth = res.images.getImageWidth(68);
        int boxHeight = res.images.getImageHeight(68);
        int messageY = (GameCanvas.screenHeight >> 1) - 30;
        graphics.setClip(0, 0, 352, 416);
        // With softkeySwap set, the ids trade places before drawing, so each label moves to the
        // other side of the screen.
        if (GameCanvas.softkeySwap) {
            int swap = button1;
            button1 = button2;
            button2 = swap;
        }
        if (button1 != -1) {
            GameCanvas.fontNumbers.drawStringAt2(graphics, 2, this.statusY, button1);
        }
        if (button2 != -1) {
            GameCanvas.fontNumbers.drawStringAt2(graphics, GameCanvas.screenWidth - GameCanvas.fontNumbers.measureStringAt(button2) - 2, this.statusY, button2);
        }
        if (withBox) {
            res.images.drawImage(graphics, 68, (GameCanvas.screenWidth >> 1) - (boxWidth >> 1), ((GameCanvas.screenHeight >> 1) - (boxHeight >> 1)) - 5);
        }
        if (message != -1) {
            if (!smallFont) {
                GameCanvas.fontNumbers.drawRange(graphics, GameCanvas.screenWidth >> 1, messageY, 0, 2, message, 0, true, GameCanvas.fontNumbers.glyphHeight);
                return;
            }
            GameCanvas.fontSmall.drawRange(graphics, GameCanvas.screenWidth >> 1, messageY - 5, 0, 2, message, 0, true, GameCanvas.fontNumbers.glyphHeight);
        }
    }

    /**
     * Records a move's tiles and starts its animation. Points above zero float from the centre of
     * the first or second tile. A move with any tile in 46..59 is prepared in the first matching
     * branch below and goes to state 8; any other move goes to state 6.
     */
    public final void startMoveAnimation(int firstTile, int firstScreenX, int firstScreenY, int firstX, int firstY, int firstZ,
            int secondTile, int secondScreenX, int secondScreenY, int secondX, int secondY, int secondZ,
            int thirdTile, int thirdScreenX, int thirdScreenY, int thirdX, int thirdY, int thirdZ,
            int points, boolean bonus, boolean pointsAtFirst) {
        if (points > 0) {
            this.showPoints = true;
            GameCanvas.fontSmall.writeNumber(points, this.pointsText, 0);
            // Half a tile width is added to the chosen tile's x, so the text starts centred over
            // that tile.
            this.pointsX = this.cellWidth >> 1;
            if (pointsAtFirst) {
                this.pointsX += firstScreenX;
                this.pointsY = firstScreenY;
            } else {
                this.pointsX += secondScreenX;
                this.pointsY = secondScreenY;
            }
        } else {
            this.showPoints = false;
        }
        this.showBonus = bonus;
        this.firstTile = firstTile;
        this.secondTile = secondTile;
        this.thirdTile = thirdTile;
        this.firstX = firstX;
        this.firstY = firstY;
        this.firstZ = firstZ;
        this.secondX = secondX;
        this.secondY = secondY;
        this.secondZ = secondZ;
        this.thirdX = thirdX;
        this.thirdY = thirdY;
        this.thirdZ = thirdZ;
        this.firstScreenX = firstScreenX;
        this.firstScreenY = firstScreenY;
        this.secondScreenX = secondScreenX;
        this.secondScreenY = secondScreenY;
        this.thirdScreenX = thirdScreenX;
        this.thirdScreenY = thirdScreenY;
        this.frame = 0;
        if (firstTile >= 46 && firstTile <= 59 || secondTile >= 46 && secondTile <= 59 || thirdTile >= 46 && thirdTile <= 59) {
            if (secondTile == 49) {
                res.loadAnimation("/explo_anim.png", 6);
            } else if (secondTile == 59) {
                res.loadAnimation("/magnet_anim.png", 5);
            } else if (thirdTile == 55) {
                this.tileValues[0] = this.secondTile;
                this.tileBoardX[0] = this.secondX;
                this.tileBoardY[0] = this.secondY;
                this.tileBoardZ[0] = this.secondZ;
                this.tileCount = 1;
                logMoveWithValues(this.thirdTile, this.thirdX, this.thirdY, this.thirdZ);
            } else if (secondTile == 51) {
                collectMatching(firstTile);
                clearCollected();
            } else if (thirdTile == 50) {
                collectMatching(firstTile);
                logMove(this.thirdTile, this.thirdX, this.thirdY, this.thirdZ);
            } else if (secondTile == 48) {
                collectMatching(firstTile);
                logMove(this.secondTile, this.secondX, this.secondY, this.secondZ);
            } else if (secondTile == 47) {
                collectMatching(firstTile);
                logMove(this.secondTile, this.secondX, this.secondY, this.secondZ);
            } else if (secondTile == 58) {
                // Values 1..27 form three runs of nine, and the two tiles at the same place in the
                // other runs are collected. Example: firstTile 4 collects 13 and 22, and firstTile
                // 14 collects 5 and 23.
                if (firstTile >= 1 && firstTile <= 9) {
                    collectMatching(firstTile + 9);
                    collectMatching(firstTile + 18);
                } else if (firstTile >= 10 && firstTile <= 18) {
                    collectMatching(firstTile - 9);
                    collectMatching(firstTile + 9);
                } else if (firstTile >= 19 && firstTile <= 27) {
                    collectMatching(firstTile - 9);
                    collectMatching(firstTile - 18);
                }
                // Own values are logged because the converted tiles hold other values than the
                // first tile.
                logMoveWithValues(this.secondTile, this.secondX, this.secondY, this.secondZ);
            }
            setState(8);
            return;
        }
        setState(6);
    }

    public final void startUndoAnimation(int firstScreenX, int firstScreenY, int secondScreenX, int secondScreenY,
            int firstTile, int secondTile, int leftTile, int rightTile) {
        this.firstTile = firstTile;
        this.secondTile = secondTile;
        this.firstScreenX = firstScreenX;
        this.firstScreenY = firstScreenY;
        this.secondScreenX = secondScreenX;
        this.secondScreenY = secondScreenY;
        leftSlotTile = leftTile;
        rightSlotTile = rightTile;
        this.frame = 0;
        if (firstTile == 51 || secondTile == 51) {
            initFromMove();
        }
        if (this.firstTile == 50 || this.firstTile == 48 || this.firstTile == 47 || this.firstTile == 58 || this.firstTile == 55) {
            initFromMove();
        }
        setState(7);
    }

    /**
     * Draws a tile step eighths of the way from one point to another and marks its rectangle for
     * repaint. Example: from 100 to 180 at step 4 draws at 140. Tiles of value 0 or below are
     * skipped, which is how an absent second tile is passed.
     */
    private void drawTile(Graphics graphics, int fromX, int fromY, int toX, int toY, int step, int tile) {
        if (tile <= 0) {
            return;
        }
        int x = fromX + ((toX - fromX) * step >> 3);
        int y = fromY + ((toY - fromY) * step >> 3);
        res.images.drawImage(graphics, tile, x, y);
        live.markScreenRect(x, y, x + this.cellWidth, y + this.cellHeight);
    }

    private void drawSprite(Graphics graphics, int x, int y, int step) {
        // The image is 89 plus the frame counter, drawn only while the step is below
        // res.animationFrames; callers pass the frame counter as the step.
        if (step < res.animationFrames) {
            res.images.drawImage(graphics, 89 + this.frame, x, y);
            live.markScreenRect(x, y, x + this.cellWidth, y + this.cellHeight);
        }
    }

    private void collectMatching(int tile) {
        // Scans the whole 15 by 11 by 6 board, top layer first in each column. A cell matches an
        // equal value, or when both values lie in 39..42, or both in 35..38. Each match is
        // appended at tileCount with its screen point, cell and value.
        for (int bx = 0; bx < 15; ++bx) {
            for (int by = 0; by < 11; ++by) {
                for (int bz = 5; bz >= 0; --bz) {
                    if (Board.board[bx][by][bz] != tile &&
                            !(tile >= 39 && tile <= 42 && Board.board[bx][by][bz] >= 39 && Board.board[bx][by][bz] <= 42) &&
                            !(tile >= 35 && tile <= 38 && Board.board[bx][by][bz] >= 35 && Board.board[bx][by][bz] <= 38)) continue;
                    tileScreenX[this.tileCount] = live.originX + (bx * live.tileWidth) + (bz << 1);
                    tileScreenY[this.tileCount] = live.originY + (by * live.tileHeight) - (bz << 1);
                    this.tileBoardX[this.tileCount] = bx;
                    this.tileBoardY[this.tileCount] = by;
                    this.tileBoardZ[this.tileCount] = bz;
                    this.tileValues[this.tileCount] = Board.board[bx][by][bz];
                    ++this.tileCount;
                }
            }
        }
    }

    /**
     * Empties every collected cell and then logs the move with the second tile as the final entry.
     */
    private void clearCollected() {
        for (int index = 0; index < this.tileCount; ++index) {
            Board.board[this.tileBoardX[index]][this.tileBoardY[index]][this.tileBoardZ[index]] = 0;
        }
        logMove(this.secondTile, this.secondX, this.secondY, this.secondZ);
    }

    /**
     * Reads the last logged special move back into the tile arrays. Each log entry is four shorts:
     * packed position, 0, value in the high byte, and a fourth short that, in a group's final
     * entry, holds the collected count. A group is the first tile, the collected tiles and the
     * special tile, so count 2 gives tileCount 4.
     */
    public final void initFromMove() {
        int collected = Board.moveLog[Board.moveLogSize - 1];
        this.tileCount = collected + 2;
        for (int index = 0; index < this.tileCount; ++index) {
            this.packedWordTemp = Board.moveLog[Board.moveLogSize - 2];
            this.packedWord2Temp = Board.moveLog[Board.moveLogSize - 4];
            // Entries are read from the end, so index 0 is the special tile and the last index is
            // the first tile.
            this.tileValues[index] = (byte) (this.packedWordTemp >> 8);
            // Position packing is (x<<8)+(y<<4)+z, so y and z get 4 bits each. Example: 3,5,2
            // packs to 850 and unpacks back to 3,5,2.
            this.tileBoardX[index] = this.packedWord2Temp >> 8;
            this.tileBoardY[index] = (this.packedWord2Temp >> 4) & 15;
            this.tileBoardZ[index] = this.packedWord2Temp & 15;
            tileScreenX[index] = live.originX + (this.tileBoardX[index] * live.tileWidth) + (this.tileBoardZ[index] << 1);
            tileScreenY[index] = live.originY + (this.tileBoardY[index] * live.tileHeight) - (this.tileBoardZ[index] << 1);
            Board.moveLogSize -= 4;
        }
        // The loop moved back tileCount entries; adding one back leaves the group's first entry in
        // the log. Example: tileCount 4 removes 16 shorts, and the size ends 12 lower.
        Board.moveLogSize += 4;
        // The short six back from the new end gives the slots: its high byte goes to the left slot
        // and its low byte to the right. A shorter log empties both.
        if (Board.moveLogSize >= 6) {
            leftSlotTile = (byte) (Board.moveLog[Board.moveLogSize - 6] >> 8);
            rightSlotTile = (byte) (Board.moveLog[Board.moveLogSize - 6] & 255);
            return;
        }
        leftSlotTile = 0;
        rightSlotTile = 0;
    }

    /**
     * secondTile 51: the first tile, the 51 tile and every collected tile fly to the left slot;
     * the slot shows 51 once frame 8 is drawn.
     */
    private void drawCollectEffect(Graphics graphics) {
        if (this.secondTile == 51) {
            bottomDirty = true;
            drawTile(graphics, this.firstScreenX, this.firstScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.firstTile);
            drawTile(graphics, this.secondScreenX, this.secondScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.secondTile);
            for (int index = 0; index < this.tileCount; ++index) {
                drawTile(graphics, tileScreenX[index], tileScreenY[index], this.leftSlotX, this.leftSlotY, this.frame, this.tileValues[index]);
            }
            if (this.frame == 8) {
                leftSlotTile = 51;
                rightSlotTile = 0;
            }
        }
    }

    /**
     * secondTile 58: copies of the first tile fly from the 58 tile to each collected tile. The
     * collected cells get the first tile's value and the 58 cell is cleared, rewritten on every
     * frame of the animation.
     */
    private void drawConvertEffect(Graphics graphics) {
        if (this.secondTile == 58) {
            bottomDirty = true;
            drawTile(graphics, this.secondScreenX, this.secondScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.secondTile);
            for (int index = 0; index < this.tileCount; ++index) {
                drawTile(graphics, this.secondScreenX, this.secondScreenY, tileScreenX[index], tileScreenY[index], this.frame, this.firstTile);
            }
            for (int index = 0; index < this.tileCount; ++index) {
                Board.board[this.tileBoardX[index]][this.tileBoardY[index]][this.tileBoardZ[index]] = (byte) this.firstTile;
            }
            Board.board[this.secondX][this.secondY][this.secondZ] = 0;
            if (this.frame == 8) {
                leftSlotTile = 58;
                rightSlotTile = 0;
            }
        }
    }

    /**
     * secondTile 48 raises and 47 lowers the first tile's value by one. The first tile and every
     * collected tile take the new value, and the special tile's cell is cleared. Example:
     * firstTile 5 with 48 turns them all into 6.
     */
    private void drawShiftEffect(Graphics graphics) {
        boolean raise = false;
        if (this.secondTile == 48) {
            raise = true;
        }
        if ((this.secondTile == 48) || (this.secondTile == 47)) {
            bottomDirty = true;
            int step = raise ? 1 : -1;
            drawTile(graphics, this.secondScreenX, this.secondScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.secondTile);
            for (int index = 0; index < this.tileCount; ++index) {
                drawTile(graphics, this.secondScreenX, this.secondScreenY, tileScreenX[index], tileScreenY[index], this.frame, this.firstTile + step);
            }
            Board.board[this.firstX][this.firstY][this.firstZ] = (byte) (this.firstTile + step);
            Board.board[this.secondX][this.secondY][this.secondZ] = 0;
            for (int index = 0; index < this.tileCount; ++index) {
                Board.board[this.tileBoardX[index]][this.tileBoardY[index]][this.tileBoardZ[index]] = (byte) (this.firstTile + step);
            }
            if (this.frame == 8) {
                leftSlotTile = raise ? 48 : 47;
                rightSlotTile = 0;
            }
        }
    }

    /**
     * thirdTile 50: the second tile's value spreads to the first tile's cell and to every
     * collected cell, drawn as copies flying from the second tile. The 50 tile goes to the left
     * slot.
     */
    private void drawSpreadEffect(Graphics graphics) {
        if (this.thirdTile == 50) {
            bottomDirty = true;
            drawTile(graphics, this.thirdScreenX, this.thirdScreenY, this.leftSlotX, this.leftSlotY, this.frame, this.thirdTile);
            drawTile(graphics, this.secondScreenX, this.secondScreenY, this.firstScreenX, this.firstScreenY, this.frame, this.secondTile);
            for (int index = 0; index < this.tileCount; ++index) {
                drawTile(graphics, this.secondScreenX, this.secondScreenY, tileScreenX[index], tileScreenY[index], this.frame, this.secondTile);
            }
            Board.board[this.firstX][this.firstY][this.firstZ] = (byte) this.secondTile;
            for (int index = 0; index < this.tileCount; ++index) {
                Board.board[this.tileBoardX[index]][this.tileBoardY[index]][this.tileBoardZ[index]] = (byte) this.secondTile;
            }
            if (this.frame == 8) {
                leftSlotTile = 50;
                rightSlotTile = 0;
            }
        }
    }

    /**
     * Reverse of the collecting animations: each collected tile flies from the left slot back to
     * its own screen point.
     */
    private void drawUndoTiles(Graphics graphics) {
        bottomDirty = true;
        for (int index = 0; index < this.tileCount; ++index) {
            drawTile(graphics, this.leftSlotX, this.leftSlotY, tileScreenX[index], tileScreenY[index], this.frame, this.tileValues[index]);
        }
    }

    // building move log, every collected tile gets the first tile's value
    private void logMove(int tile, int x, int y, int z) {
        // Moves back one four-short entry, so the group starts over the log's last entry. It then
        // writes the first tile's entry, one entry per collected tile with the first tile's value,
        // and a final entry for the given tile whose fourth short holds tileCount.
        Board.moveLogSize -= 4;
        Board.moveLog[Board.moveLogSize++] = (short) ((this.firstX << 8) + (this.firstY << 4) + this.firstZ);
        Board.moveLog[Board.moveLogSize++] = 0;
        Board.moveLog[Board.moveLogSize++] = (short) (this.firstTile << 8 | 0);
        Board.moveLog[Board.moveLogSize++] = 0;
        for (int index = 0; index < this.tileCount; ++index) {
            Board.moveLog[Board.moveLogSize++] = (short) ((this.tileBoardX[index] << 8) + (this.tileBoardY[index] << 4) + this.tileBoardZ[index]);
            Board.moveLog[Board.moveLogSize++] = 0;
            Board.moveLog[Board.moveLogSize++] = (short) (this.firstTile << 8 | 0);
            Board.moveLog[Board.moveLogSize++] = 0;
        }
        Board.moveLog[Board.moveLogSize++] = (short) ((x << 8) + (y << 4) + z);
        Board.moveLog[Board.moveLogSize++] = 0;
        Board.moveLog[Board.moveLogSize++] = (short) (tile << 8 | 0);
        Board.moveLog[Board.moveLogSize++] = (short) this.tileCount;
    }

    // building move log, every collected tile keeps its own value
    private void logMoveWithValues(int tile, int x, int y, int z) {
        // Same layout as logMove, but each collected entry stores the tile's own value, so undo
        // restores converted tiles to what they were.
        Board.moveLogSize -= 4;
        Board.moveLog[Board.moveLogSize++] = (short) ((this.firstX << 8) + (this.firstY << 4) + this.firstZ);
        Board.moveLog[Board.moveLogSize++] = 0;
        Board.moveLog[Board.moveLogSize++] = (short) (this.firstTile << 8 | 0);
        Board.moveLog[Board.moveLogSize++] = 0;
        for (int index = 0; index < this.tileCount; ++index) {
            Board.moveLog[Board.moveLogSize++] = (short) ((this.tileBoardX[index] << 8) + (this.tileBoardY[index] << 4) + this.tileBoardZ[index]);
            Board.moveLog[Board.moveLogSize++] = 0;
            Board.moveLog[Board.moveLogSize++] = (short) (this.tileValues[index] << 8 | 0);
            Board.moveLog[Board.moveLogSize++] = 0;
        }
        Board.moveLog[Board.moveLogSize++] = (short) ((x << 8) + (y << 4) + z);
        Board.moveLog[Board.moveLogSize++] = 0;
        Board.moveLog[Board.moveLogSize++] = (short) (tile << 8 | 0);
        Board.moveLog[Board.moveLogSize++] = (short) this.tileCount;
    }

    /**
     * Returns false in mirror mode, so levels with an intro show it only in normal play.
     */
    private static boolean isStandardLevel() { // levels with an intro screen
        switch (Board.difficulty) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 12:
            case 15:
            case 18:
            case 19: {
                if (GameCanvas.isMirrored()) {
                    return false;
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Also false in mirror mode, except for 31, which is true either way.
     */
    private static boolean isSpecialLevel() { // levels with a transition text
        switch (Board.difficulty) {
            case 1:
            case 6:
            case 11:
            case 16:
            case 21:
            case 26: {
                if (GameCanvas.isMirrored()) {
                    return false;
                }
                return true;
            }
            case 31: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Shows the hint pair with the state 10 shake. A negative x2 means no second tile; secondTile
     * becomes 0 and drawTile then skips it.
     */
    public final void showHint(int x1, int y1, int z1, int x2, int y2, int z2) {
        int screenX1 = live.originX + (x1 * live.tileWidth) + (z1 << 1);
        int screenY1 = (live.originY + (y1 * live.tileHeight)) - (z1 << 1);
        int screenX2 = live.originX + (x2 * live.tileWidth) + (z2 << 1);
        int screenY2 = (live.originY + (y2 * live.tileHeight)) - (z2 << 1);
        this.firstTile = Board.board[x1][y1][z1];
        if (x2 < 0) {
            this.secondTile = 0;
        } else {
            this.secondTile = Board.board[x2][y2][z2];
        }
        this.firstScreenX = screenX1;
        this.firstScreenY = screenY1;
        this.secondScreenX = screenX2;
        this.secondScreenY = screenY2;
        this.frame = 0;
        setState(10);
    }

    private void drawMessage(Graphics graphics, int image, int message) {
        int messageY = (GameCanvas.screenHeight >> 1) - 40;
        if (image != -1) {
            // Images 43 and 47 are drawn as a pair: the image one width left of centre and the
            // next image one width right. Example: width 30 and centre 176 put them at 131 and
            // 191.
            if ((image != 43) && (image != 47)) {
                res.images.drawImage(graphics, image, (GameCanvas.screenWidth >> 1) - (res.images.getImageWidth(image) >> 1), (GameCanvas.screenHeight >> 1) + 6);
            } else {
                res.images.drawImage(graphics, image + 1, (GameCanvas.screenWidth >> 1) - (res.images.getImageWidth(image) >> 1) + res.images.getImageWidth(image), (GameCanvas.screenHeight >> 1) + 6);
                res.images.drawImage(graphics, image, (GameCanvas.screenWidth >> 1) - (res.images.getImageWidth(image) >> 1) - res.images.getImageWidth(image), (GameCanvas.screenHeight >> 1) + 6);
            }
        }
        if (message != -1) {
            GameCanvas.fontNumbers.drawRange(graphics, GameCanvas.screenWidth >> 1, messageY, 0, 6, message, 0, true, GameCanvas.fontNumbers.glyphHeight);
        }
    }

    /**
     * Draws image 78 with a black text area below y 147 and the transition text scrolled by
     * scrollOffset. An arrow (image 74) at the bottom shows more lines remain, and an arrow (image
     * 73) above the text shows the text has been scrolled. drawRange's result also sets the scroll
     * stop flags.
     */
    private void drawLevelTransition(Graphics graphics, int textCode) {
        graphics.setColor(6577265);
        int textY = 147 + res.images.getImageHeight(74) / 2;
        res.images.drawImage(graphics, 78, 0, 0);
        graphics.setColor(0);
        graphics.setClip(0, 147, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int linesLeft = GameCanvas.fontSmall.drawRange(graphics, 4, textY, 0 - this.scrollOffset, 7 - this.scrollOffset, textCode, 0, false, GameCanvas.fontSmall.glyphHeight);
        GameCanvas.stage.drawPrompt(graphics, 89, -1, -1, false, false);
        int arrowWidth = res.images.getImageWidth(74);
        // A non-zero result from drawRange means lines remain below the window.
        if (linesLeft != 0) {
            res.images.drawImage(graphics, 74, (GameCanvas.screenWidth - arrowWidth) >> 1, GameCanvas.screenHeight - res.images.getImageHeight(74));
        }
        if (this.scrollOffset != 0) {
            res.images.drawImage(graphics, 73, (GameCanvas.screenWidth - arrowWidth) >> 1, textY - 6);
        }
        if ((0 - this.scrollOffset) == 0) {
            this.scrollAtTop = true;
            this.scrollAtEnd = false;
        }
        if (linesLeft == 0) {
            this.scrollAtEnd = true;
        }
    }

    /**
     * Pauses only from play, animation, hint or tally states; other screens ignore the call.
     * Resetting the display and the board background makes the game redraw fully when it resumes.
     */
    public final void onPause() {
        if ((this.state == 2) || (this.state == 6) ||
                (this.state == 7) || (this.state == 8) || (this.state == 10) ||
                (this.state == 3)) {
            setState(1);
            resetDisplay();
            live.redrawBackground = true;
        }
    }
}
