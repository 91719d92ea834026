/*
 * Runs a layered tile-matching board: a 15×11×6 grid of byte tile values, where each tile covers a
 * 2×2 block of cells and is drawn two pixels right and up per layer. tick reads the keys through a
 * small state machine. That machine fills a first slot and an optional second slot, checks the
 * pair with canCombine and carries it out in applyMove, which clears tiles, scores, appends four
 * shorts to moveLog and hands an animation to the GameScreen. Painting is incremental:
 * markRegionDirty merges changed cells into dirtyRegion, and paint redraws that rectangle through
 * paintRegion unless a full redraw is pending. startLevel fills a layout's placeholder cells with
 * generateBoard, recountTiles rebuilds pair counts and hint lists after moves and undos, and the
 * move log drives undo, undoAll and the saved snapshot. The board, scores, lives, timer and log
 * are static, so every Board instance shares them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Board {

    /**
     * Allocates the fixed-size work arrays and an all-empty board, loads the game images and
     * derives the cell size and the board origin. The board itself is left empty; startLevel
     * builds a level.
     */
    public Board(ResourceLoader res, GameScreen status, int x, int y, int width, int height) {
        this.replaying = false;
        this.res = res;
        this.status = status;
        // dirtyRegion holds minX, maxX, minY, maxY in cells. A -1 in the first slot means no
        // repaint is pending.
        this.dirtyRegion = new byte[4];
        this.dirtyRegion[0] = -1;
        // typeCounts is indexed by tile value, so 43 slots cover values 0 to 42. specialCounts
        // holds the 14 values 46 to 59 at offset 46.
        this.typeCounts = new byte[43];
        this.specialCounts = new byte[14];
        this.lastTypeXArr = new byte[43];
        this.lastTypeYArr = new byte[43];
        this.lastTypeZArr = new byte[43];
        // Each hint list stores up to six entries at even indices, with normal pairs also using
        // the odd slot after them, hence 12 slots.
        this.specialType = new byte[12];
        this.specialX = new byte[12];
        this.specialY = new byte[12];
        this.specialZ = new byte[12];
        this.normalType = new byte[12];
        this.normalX = new byte[12];
        this.normalY = new byte[12];
        this.normalZ = new byte[12];
        // Four shorts per move, so 288 moves fit. generateBoard also borrows this array as scratch
        // for up to 990 packed cell positions (15×11×6).
        moveLog = new short[1152];
        moveLogSize = 0;
        // -1 marks an empty first or second slot; the code tests the X field to see whether a slot
        // is in use.
        this.firstZ = -1;
        this.firstY = -1;
        this.firstX = -1;
        this.secondZ = -1;
        this.secondY = -1;
        this.secondX = -1;
        board = new byte[15][11][6];
        this.res.loadGameImages();
        totalScore = 0;
        pendingScore = 0;
        // State 1 means no first tile is chosen. selectFirst moves to 2, undoMove to 3, and
        // applyMove to 5 or 6; tick handles each.
        this.state = 1;
        this.isStarted = false;
        // A tile image spans two cells plus a 2-pixel border, so the cell size is half of the
        // image size minus 2. For example, an image 26 pixels wide gives tileWidth 12.
        this.tileWidth = this.res.images.getImageWidth(1) - 2 >> 1;
        this.tileHeight = this.res.images.getImageHeight(1) - 2 >> 1;
        // The width is 16 cells, the 15 columns plus the second half of a tile anchored in the
        // last one, plus a 12-pixel margin. The board is then centred in the view and shifted 10
        // pixels down.
        int boardWidth = this.tileWidth * 16 + 12;
        int boardHeight = this.tileHeight * 12 + 12;
        this.originX = x + (width - boardWidth >> 1);
        this.originY = y + 10 + (height - boardHeight >> 1);
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        difficulty = 1;
        this.titleId = 109 + difficulty;
        // timeLeft drops once per second in tick, so this limit is in seconds.
        this.maxTime = 570;
        lives = 5;
        this.hasMoved = false;
        practice = false;
        this.needsRefresh = true;
    }

    /**
     * fullRedrawPending turns into a background redraw plus a whole-grid redraw, and the grid
     * redraw also forces the cursor. After that comes any dirty region, then the cursor.
     * redrawBackground stays set until the end, so when the background was just repainted, a
     * pending dirty region is discarded instead of drawn.
     */
    public final void paint(Graphics g) {
        if(this.fullRedrawPending) {
            this.fullRedrawPending = false;
            this.redrawBackground = true;
            this.redrawFrame = true;
        }

        if(this.redrawBackground) {
            g.setColor(6051458);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Image 77 is centred; the shift halves the leftover space. For example, a 240-pixel
            // screen and a 200-pixel image give 20.
            int bgX = GameCanvas.screenWidth - this.res.images.getImageWidth(77) >> 1;
            int bgY = GameCanvas.screenHeight - this.res.images.getImageHeight(77) >> 1;
            this.res.images.drawImage(g, 77, bgX, bgY);
        }

        if(this.redrawFrame) {
            this.redrawFrame = false;
            this.redrawCursor = true;
            // Cells 0–14 by 0–10 are the whole grid.
            this.paintRegion(g, 0, 14, 0, 10);
        }

        if(this.dirtyRegion[0] != -1) {
            if(!this.redrawBackground) {
                this.paintRegion(g, this.dirtyRegion[0], this.dirtyRegion[1], this.dirtyRegion[2], this.dirtyRegion[3]);
            }

            // The region is consumed here whether or not it was painted.
            this.dirtyRegion[0] = -1;
        }

        if(this.redrawCursor) {
            this.redrawCursor = false;
            this.paintCursor(g);
        }

        this.redrawBackground = false;
    }

    /**
     * Places image 63. When the cursor's tile is exposed, x is taken from the tile's anchor plus
     * one cell, the middle of its two-cell span, shifted two pixels per layer. Otherwise x comes
     * from the raw cursor cell plus a 4-pixel inset. y uses the same split, but also needs a
     * nonzero tile to use the anchor.
     */
    private void paintCursor(Graphics g) {
        if(!this.res.loaded) {
            return;
        }

        int x;
        if(!isCovered(this.cursorX, this.cursorY, this.cursorZ)) {
            x = this.originX + (this.cursorX + 1) * this.tileWidth + (this.cursorZ << 1);
        } else {
            x = this.originX + this.cursorCellX * this.tileWidth + (this.cursorCellZ << 1) + 4;
        }

        int y;
        if(!isCovered(this.cursorX, this.cursorY, this.cursorZ) && board[this.cursorX][this.cursorY][this.cursorZ] != 0) {
            y = this.originY + (this.cursorY + 1) * this.tileHeight - (this.cursorZ << 1);
        } else {
            y = this.originY + this.cursorCellY * this.tileHeight - (this.cursorCellZ << 1) + 4;
        }

        this.res.images.drawImage(g, 63, x, y);
    }

    public final void tick() {
        // applyMove and undoOneMove set needsRefresh, so the snapshot is written on the tick after
        // a board change.
        if(this.needsRefresh) {
            this.writeSnapshot();
            this.needsRefresh = false;
        }

        if(GameCanvas.isSkipIntro()) {
            this.status.setState(3);
            GameCanvas.setSkipIntro(false);
        }

        // Advances one level. Past 30 the level stays at 30 and the status screen switches to
        // state 12 with gameComplete set, but startLevel still rebuilds level 30.
        if(GameCanvas.isUnlocked()) {
            ++difficulty;
            if(difficulty > 30) {
                difficulty = 30;
                GameScreen.gameComplete = true;
                this.status.setState(12);
            }

            GameCanvas.setUnlocked(false);
            this.startLevel();
        }

        switch(this.state) {
            // State 4 is handled exactly like state 1: no first tile is chosen yet.
            case 1:
            case 4:
                // A selectable tile becomes the first choice, except values 50 and 55, which go to
                // the second slot. A blocked tile can still become first when the second slot
                // holds 50 or 55 and the tile is exposed, positive and not 43 or 44. With 55 in
                // the second slot, any cell is passed on, and selectFirst then ignores empty ones.
                if(KeyHandler.getKeyState(16) != 0) {
                    if(!this.hasMoved) {
                        this.hasMoved = true;
                    }

                    if(this.isSelectable(this.cursorX, this.cursorY, this.cursorZ)) {
                        if(board[this.cursorX][this.cursorY][this.cursorZ] != 50 && board[this.cursorX][this.cursorY][this.cursorZ] != 55) {
                            this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                        } else {
                            this.selectSecond(this.cursorX, this.cursorY, this.cursorZ);
                        }
                    } else if(this.isSelectable(this.cursorX, this.cursorY, this.cursorZ)) {
                        this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                    } else if(this.secondX != -1 && (board[this.secondX][this.secondY][this.secondZ] == 50 || board[this.secondX][this.secondY][this.secondZ] == 55) && !isCovered(this.cursorX, this.cursorY, this.cursorZ) && board[this.cursorX][this.cursorY][this.cursorZ] > 0 && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44) {
                        this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                    } else if(this.secondX != -1 && board[this.secondX][this.secondY][this.secondZ] == 55) {
                        this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                    }
                }

                // Held directions repeat faster over time. At repeatCount 0 the cooldown of 3 is
                // cut to 2 at the end of this tick, so the cursor steps every third tick. At
                // repeatCount 3 the cooldown is 0 and it steps every tick.
                if(KeyHandler.getKeyState2(15) != 0 && cooldown == 0) {
                    this.moveSelection();
                    cooldown = 3 - repeatCount;
                }

                // In this state hints are offered only while the status screen is in state 2.
                if(KeyHandler.getKeyState(32) != 0 && this.status.state == 2) {
                    this.showNextHint();
                }

                if(KeyHandler.getKeyState(262144) != 0) {
                    this.undoMove();
                }

                // hintRequested lets activateBonus accept tiles 43 and 44 as well.
                if(KeyHandler.getKeyState(64) != 0) {
                    this.hintRequested = true;
                    this.activateBonus();
                }
                break;
            case 2:
                // With a first tile chosen, key 16 either clears a slot, moves the first choice,
                // or completes a move through applyMove. The cursor tile is always the target and
                // the first tile the source.
                if(KeyHandler.getKeyState(16) != 0) {
                    // No move is made on 43 or 44 while the second slot holds 50 or 55; tick
                    // returns here.
                    if(this.secondX != -1 && (board[this.cursorX][this.cursorY][this.cursorZ] == 43 || board[this.cursorX][this.cursorY][this.cursorZ] == 44) && (board[this.secondX][this.secondY][this.secondZ] == 50 || board[this.secondX][this.secondY][this.secondZ] == 55)) {
                        return;
                    }

                    if(this.isSelectable(this.cursorX, this.cursorY, this.cursorZ)) {
                        // Pressing the first tile again clears it through selectFirst's toggle.
                        if(this.cursorX == this.firstX && this.cursorY == this.firstY && this.cursorZ == this.firstZ) {
                            this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                        } else if(this.cursorX == this.secondX && this.cursorY == this.secondY && this.cursorZ == this.secondZ) {
                            this.selectSecond(this.cursorX, this.cursorY, this.cursorZ);
                            this.selectFirst(this.firstX, this.firstY, this.firstZ);
                        } else if(canCombine(board[this.firstX][this.firstY][this.firstZ], board[this.cursorX][this.cursorY][this.cursorZ])) {
                            this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                        } else if(board[this.cursorX][this.cursorY][this.cursorZ] != 50 && board[this.cursorX][this.cursorY][this.cursorZ] != 55) {
                            if(this.secondX != -1 && (board[this.cursorX][this.cursorY][this.cursorZ] < 46 || board[this.cursorX][this.cursorY][this.cursorZ] > 59)) {
                                this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                            } else {
                                this.selectFirst(this.cursorX, this.cursorY, this.cursorZ);
                            }
                        } else {
                            this.selectSecond(this.cursorX, this.cursorY, this.cursorZ);
                            if(this.firstX != -1) {
                                this.selectFirst(this.firstX, this.firstY, this.firstZ);
                            }
                        }
                    } else if(this.secondX != -1 && (board[this.cursorX][this.cursorY][this.cursorZ] < 46 || board[this.cursorX][this.cursorY][this.cursorZ] > 59) && (board[this.secondX][this.secondY][this.secondZ] == 50 || board[this.secondX][this.secondY][this.secondZ] == 55) && !isCovered(this.cursorX, this.cursorY, this.cursorZ) && board[this.cursorX][this.cursorY][this.cursorZ] > 0 && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44) {
                        this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                    } else if(this.secondX != -1 && (board[this.cursorX][this.cursorY][this.cursorZ] < 46 || board[this.cursorX][this.cursorY][this.cursorZ] > 59) && board[this.secondX][this.secondY][this.secondZ] == 55 && (this.firstX != this.cursorX || this.firstY != this.cursorY || this.firstZ != this.cursorZ) && board[this.cursorX][this.cursorY][this.cursorZ] > 0) {
                        this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                    } else if(!isCovered(this.cursorX, this.cursorY, this.cursorZ) && canCombine(board[this.firstX][this.firstY][this.firstZ], board[this.cursorX][this.cursorY][this.cursorZ]) && board[this.firstX][this.firstY][this.firstZ] >= 46 && board[this.firstX][this.firstY][this.firstZ] <= 59) {
                        if(board[this.firstX][this.firstY][this.firstZ] == 51) {
                            if(this.isSelectable(this.cursorX, this.cursorY, this.cursorZ)) {
                                this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                            }
                        } else {
                            this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                        }
                    } else if(board[this.firstX][this.firstY][this.firstZ] == 59 && (board[this.cursorX][this.cursorY][this.cursorZ] < 46 || board[this.cursorX][this.cursorY][this.cursorZ] > 59) && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44 && board[this.cursorX][this.cursorY][this.cursorZ] > 0) {
                        this.applyMove(this.cursorX, this.cursorY, this.cursorZ, this.firstX, this.firstY, this.firstZ, this.secondX, this.secondY, this.secondZ);
                    }
                }

                if(KeyHandler.getKeyState2(15) != 0 && cooldown == 0) {
                    this.moveSelection();
                    cooldown = 3 - repeatCount;
                }

                if(KeyHandler.getKeyState(262144) != 0) {
                    this.undoMove();
                }

                if(KeyHandler.getKeyState(32) != 0) {
                    this.showNextHint();
                }

                if(KeyHandler.getKeyState(64) != 0) {
                    this.hintRequested = true;
                    this.activateBonus();
                }
                break;
            case 3:
                // Entered after undoMove has started its animation. The move is popped and its two
                // tiles restored. If the cursor's tile is now covered or gone, the cursor is
                // resolved again against the top layer.
                this.undoOneMove();
                this.state = 1;
                this.recountTiles();
                if(isCovered(this.cursorX, this.cursorY, this.cursorZ)) {
                    this.markRegionDirty(this.cursorX, this.cursorX + 1, this.cursorY, this.cursorY + 1);
                    this.updateHoverAndCursor();
                }
                break;
            case 5:
                // Entered after applyMove used a 59 as source, which cleared both tiles. The
                // source cell now receives the target's former value. For example, target 14 and
                // source 59 leave 14 in the old 59 cell and an empty target cell.
                board[this.lastFirstX][this.lastFirstY][this.lastFirstZ] = lastTypeAValue;
                this.recountAndNotify();
                if(this.remainingCount == 0 && !this.hasPlayableMove()) {
                    this.status.setState(4);
                }

                this.state = 1;
                break;
            case 6:
                // Entered after a 55 second tile, which leaves both chosen tiles in place. The
                // first tile's cell receives the cursor tile's value and the cursor cell receives
                // the first tile's value, swapping them.
                board[this.lastFirstX][this.lastFirstY][this.lastFirstZ] = lastTypeAValue;
                board[this.prevCursorX][this.prevCursorY][this.prevCursorZ] = lastTypeBValue;
                this.recountAndNotify();
                if(this.remainingCount == 0 && !this.hasPlayableMove()) {
                    this.status.setState(4);
                }

                this.state = 1;
                break;
            default:
                System.err.println("Unknown Tick State!");
                break;
        }

        // timeLeft counts down at most once per second of wall time and pauses while
        // GameCanvas.showGrid is set.
        if(System.currentTimeMillis() - this.lastTickTime > 1000L) {
            this.lastTickTime = System.currentTimeMillis();
            // The clock starts with the first selection.
            if(!GameCanvas.showGrid && (this.hasMoved && timeLeft == this.maxTime || timeLeft != this.maxTime)) {
                --timeLeft;
            }
        }

        if(cooldown > 0) {
            --cooldown;
        }

        // repeatCount climbs to 3 while the same nonzero key mask is held from tick to tick and
        // returns to 0 on any change.
        if(KeyHandler.keyMask2 == lastKeys && lastKeys != 0) {
            if(repeatCount < 3) {
                ++repeatCount;
            }
        } else {
            repeatCount = 0;
        }

        lastKeys = KeyHandler.keyMask2;
        // Running out of time costs a life outside practice and sends the status screen to state
        // 5.
        if(timeLeft <= 0) {
            if(!practice) {
                --lives;
            }

            this.status.setState(5);
        }
    }

    /**
     * Outlines a tile whose drawn corner is (x, y) across its two-cell span. Kind 1 marks the
     * first slot and kind 0 the second, each with a double rectangle, and each draws nothing while
     * its slot is empty. Kinds 2 and 3 draw a single rectangle for the cursor, each in its own
     * colour.
     */
    private void drawSelection(Graphics g, int x, int y, int kind) {
        if(this.firstX != -1 && kind == 1) {
            g.setColor(16744192);
            g.drawRect(x + 2, y, 2 * this.tileWidth - 1, 2 * this.tileHeight - 1);
            g.drawRect(x + 3, y + 1, 2 * this.tileWidth - 3, 2 * this.tileHeight - 3);
        } else if(this.secondX != -1 && kind == 0) {
            g.setColor(16733184);
            g.drawRect(x + 2, y, 2 * this.tileWidth - 1, 2 * this.tileHeight - 1);
            g.drawRect(x + 3, y + 1, 2 * this.tileWidth - 3, 2 * this.tileHeight - 3);
        } else if(kind == 2) {
            g.setColor('\uff00');
            g.drawRect(x + 2, y, 2 * this.tileWidth - 1, 2 * this.tileHeight - 1);
        } else if(kind == 3) {
            g.setColor(14079);
            g.drawRect(x + 2, y, 2 * this.tileWidth - 1, 2 * this.tileHeight - 1);
        }

    }

    /**
     * Cell (7,7) lies near the middle of the 15×11 grid. Both the raw cell and the tile anchor
     * start there before the layer and covering tile are resolved.
     */
    private void resetCursor() {
        this.cursorX = 7;
        this.cursorCellX = 7;
        this.cursorY = 7;
        this.cursorCellY = 7;
        this.updateCursorLayer();
        this.updateHoverCell();
    }

    /**
     * Marks the old cursor surroundings dirty before stepping and the new ones after. This erases
     * the previous outline and draws the new one; the cell range is widened because tiles anchored
     * up or left of a cell also cover it.
     */
    private void moveSelection() {
        this.markRegionDirty(this.cursorCellX - 1, this.cursorCellX + 1, this.cursorCellY - 1, this.cursorCellY + 1);
        this.markRegionDirty(this.cursorX, this.cursorX + 1, this.cursorY, this.cursorY + 1);
        int startX = this.cursorX;
        int startY = this.cursorY;
        int startZ = this.cursorZ;
        // Each direction steps the cursor cell until it lands on a different tile.
        if(KeyHandler.getKeyState2(1) != 0) {
            while(this.cursorX == startX && this.cursorY == startY && this.cursorZ == startZ) {
                --this.cursorCellY;
                if(this.cursorCellY < 0) {
                    this.cursorCellY = 10;
                }

                this.updateCursorLayer();
                this.updateHoverCell();
                this.hitTestCursor(0);
            }
        }

        if(KeyHandler.getKeyState2(2) != 0) {
            while(this.cursorX == startX && this.cursorY == startY && this.cursorZ == startZ) {
                ++this.cursorCellY;
                if(this.cursorCellY > 10) {
                    this.cursorCellY = 0;
                }

                this.updateCursorLayer();
                this.updateHoverCell();
                this.hitTestCursor(0);
            }
        }

        if(KeyHandler.getKeyState2(4) != 0) {
            while(this.cursorX == startX && this.cursorY == startY && this.cursorZ == startZ) {
                --this.cursorCellX;
                if(this.cursorCellX < 0) {
                    this.cursorCellX = 14;
                }

                this.updateCursorLayer();
                this.updateHoverCell();
                this.hitTestCursor(0);
            }
        }

        if(KeyHandler.getKeyState2(8) != 0) {
            while(this.cursorX == startX && this.cursorY == startY && this.cursorZ == startZ) {
                ++this.cursorCellX;
                if(this.cursorCellX > 14) {
                    this.cursorCellX = 0;
                }

                this.updateCursorLayer();
                this.updateHoverCell();
                this.hitTestCursor(0);
            }
        }

        this.markRegionDirty(this.cursorCellX - 1, this.cursorCellX + 2, this.cursorCellY - 1, this.cursorCellY + 1);
        this.markRegionDirty(this.cursorX, this.cursorX + 1, this.cursorY, this.cursorY + 1);
    }

    /**
     * Tests the point 8 pixels right and 4 down from the cursor cell's drawn corner against the
     * two-cell rectangle of every positive tile, from the cursor's layer upward. Layers are
     * scanned bottom up, so in mode 0 the last hit kept is on the highest layer containing the
     * point. Other modes only report whether anything was hit.
     */
    private boolean hitTestCursor(int mode) {
        boolean hit = false;

        for(int z = this.cursorZ; z < 6; ++z) {
            for(int x = 0; x < 15; ++x) {
                for(int y = 0; y < 11; ++y) {
                    if(board[x][y][z] > 0) {
                        int pointX = this.originX + this.cursorCellX * this.tileWidth + (this.cursorCellZ << 1) + 8;
                        int pointY = this.originY + this.cursorCellY * this.tileHeight - (this.cursorCellZ << 1) + 4;
                        int tileX = this.originX + x * this.tileWidth + (z << 1);
                        int tileY = this.originY + y * this.tileHeight - (z << 1);
                        if(tileX <= pointX && tileX + this.tileWidth * 2 >= pointX && tileY <= pointY && tileY + this.tileHeight * 2 >= pointY) {
                            if(mode == 0) {
                                this.cursorX = x;
                                this.cursorY = y;
                                this.cursorZ = z;
                            }

                            hit = true;
                        }
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Maps the cursor cell to the anchor of the tile covering it on layer cursorZ. A tile spans
     * its anchor and the cells right of and below it, so the candidates are checked in order: the
     * cell itself, its left, upper and upper-left neighbours. If none of them has a tile, the cell
     * itself is used. For example, a tile anchored at (4,6) is found from cell (5,7) by the
     * upper-left check.
     */
    private void updateHoverCell() {
        boolean found = false;
        if(board[this.cursorCellX][this.cursorCellY][this.cursorZ] != 0) {
            this.cursorX = this.cursorCellX;
            this.cursorY = this.cursorCellY;
        } else {
            if(this.cursorCellX - 1 >= 0 && board[this.cursorCellX - 1][this.cursorCellY][this.cursorZ] > 0) {
                this.cursorX = this.cursorCellX - 1;
                this.cursorY = this.cursorCellY;
                found = true;
            }

            if(this.cursorCellY - 1 >= 0 && !found && board[this.cursorCellX][this.cursorCellY - 1][this.cursorZ] > 0) {
                this.cursorX = this.cursorCellX;
                this.cursorY = this.cursorCellY - 1;
                found = true;
            }

            if(this.cursorCellY - 1 >= 0 && this.cursorCellX - 1 >= 0 && !found && board[this.cursorCellX - 1][this.cursorCellY - 1][this.cursorZ] > 0) {
                this.cursorX = this.cursorCellX - 1;
                this.cursorY = this.cursorCellY - 1;
                found = true;
            }

            if(!found) {
                this.cursorX = this.cursorCellX;
                this.cursorY = this.cursorCellY;
            }

        }
    }

    /**
     * Sets both layer fields to the highest layer holding a tile anchored at the cell or at its
     * left, upper or upper-left neighbour, the four anchors whose tiles can overlap the cell. When
     * none holds a tile, the result is layer 0.
     */
    private void updateCursorLayer() {
        this.cursorZ = 5;
        this.cursorCellZ = 5;

        int z;
        for(z = 5; z >= 0; --z) {
            this.cursorZ = z;
            this.cursorCellZ = z;
            if(board[this.cursorCellX][this.cursorCellY][this.cursorZ] > 0) {
                break;
            }
        }

        for(z = 5; z >= 0; --z) {
            if(this.cursorCellX - 1 >= 0 && board[this.cursorCellX - 1][this.cursorCellY][z] > 0) {
                if(z > this.cursorZ) {
                    this.cursorZ = z;
                    this.cursorCellZ = z;
                }
                break;
            }
        }

        for(z = 5; z >= 0; --z) {
            if(this.cursorCellY - 1 >= 0 && board[this.cursorCellX][this.cursorCellY - 1][z] > 0) {
                if(z > this.cursorZ) {
                    this.cursorZ = z;
                    this.cursorCellZ = z;
                }
                break;
            }
        }

        for(z = 5; z >= 0; --z) {
            if(this.cursorCellY - 1 >= 0 && this.cursorCellX - 1 >= 0 && board[this.cursorCellX - 1][this.cursorCellY - 1][z] > 0) {
                if(z > this.cursorZ) {
                    this.cursorZ = z;
                    this.cursorCellZ = z;
                }
                break;
            }
        }

    }

    /**
     * A tile can be picked when it exists, nothing covers it, and one long side is open. Columns
     * 0, 1, 13 and 14 always count as open. Elsewhere, rows y-1 to y+1 two columns to one side
     * must hold no positive value. Example: at x=5 with a tile at (7,y) and nothing at x=3, the
     * left side is open and the result is true. Negated cells count as empty here.
     */
    private boolean isSelectable(int x, int y, int z) {
        if(board[x][y][z] == 0) {
            return false;
        } else if(isCovered(x, y, z)) {
            return false;
        } else if(x != 14 && x != 13) {
            if(x != 0 && x != 1) {
                if(board[x + 2][y][z] > 0 || y != 10 && board[x + 2][y + 1][z] > 0 || y != 0 && board[x + 2][y - 1][z] > 0) {
                    if(board[x - 2][y][z] > 0 || y != 10 && board[x - 2][y + 1][z] > 0 || y != 0 && board[x - 2][y - 1][z] > 0) {
                        return false;
                    }

                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns true for an empty cell, so !isCovered also means the cell holds a tile. Otherwise a
     * tile is covered when any positive value one layer up is anchored in the 3×3 block around it;
     * these are exactly the anchors whose two-cell spans overlap it. Layer 5 is never covered.
     */
    private static boolean isCovered(int x, int y, int z) {
        if(board[x][y][z] == 0) {
            return true;
        } else if(z >= 5) {
            return false;
        } else if(board[x][y][z + 1] > 0) {
            return true;
        } else if(y > 0 && board[x][y - 1][z + 1] > 0) {
            return true;
        } else if(y < 10 && board[x][y + 1][z + 1] > 0) {
            return true;
        } else {
            if(x > 0) {
                if(board[x - 1][y][z + 1] > 0) {
                    return true;
                }

                if(y > 0 && board[x - 1][y - 1][z + 1] > 0) {
                    return true;
                }

                if(y < 10 && board[x - 1][y + 1][z + 1] > 0) {
                    return true;
                }
            }

            if(x < 14) {
                if(board[x + 1][y][z + 1] > 0) {
                    return true;
                }

                if(y > 0 && board[x + 1][y - 1][z + 1] > 0) {
                    return true;
                }

                if(y < 10 && board[x + 1][y + 1][z + 1] > 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Clamps the range to the grid and grows the pending rectangle to include it, so several
     * changes before a paint become one repaint. Example: pending 3–5 by 2–4 plus 6–7 by 0–1 gives
     * 3–7 by 0–4. It also requests a cursor redraw.
     */
    private void markRegionDirty(int minX, int maxX, int minY, int maxY) {
        this.redrawCursor = true;
        if(minX < 0) {
            minX = 0;
        }

        if(minY < 0) {
            minY = 0;
        }

        if(maxX > 14) {
            maxX = 14;
        }

        if(maxY > 10) {
            maxY = 10;
        }

        if(this.dirtyRegion[0] != -1)
        {
            if(this.dirtyRegion[0] > minX)
            {
                this.dirtyRegion[0] = (byte)minX;
            }
            if(this.dirtyRegion[1] < maxX)
            {
                this.dirtyRegion[1] = (byte)maxX;
            }
            if(this.dirtyRegion[2] > minY)
            {
                this.dirtyRegion[2] = (byte)minY;
            }
            if(this.dirtyRegion[3] < maxY)
            {
                this.dirtyRegion[3] = (byte)maxY;
            }
        } else
        {
            this.dirtyRegion[0] = (byte)minX;
            this.dirtyRegion[1] = (byte)maxX;
            this.dirtyRegion[2] = (byte)minY;
            this.dirtyRegion[3] = (byte)maxY;
        }
    }

    /**
     * Repaints cells minX–maxX by minY–maxY. It clips to that area, refills the background colour
     * and image 77, then redraws every tile of the range widened by four cells so tiles reaching
     * into the clip are restored, together with the outlines. The clip is widened to hold a tile's
     * second cell and its per-layer shift. A range touching a grid edge stretches its clip to the
     * view's edge.
     */
    public final void paintRegion(Graphics g, int minX, int maxX, int minY, int maxY) {
        if(!this.res.loaded) {
            return;
        }

        // Tiles up to four cells around the region may overlap it, so they are drawn again.
        int fromX = minX - 4;
        int toX = maxX + 4;
        int fromY = minY - 4;
        int toY = maxY + 4;
        if(fromX < 0) {
            fromX = 0;
        }

        if(fromY < 0) {
            fromY = 0;
        }

        if(toX > 14) {
            toX = 14;
        }

        if(toY > 10) {
            toY = 10;
        }

        int clipX = this.originX + minX * this.tileWidth;
        int clipY = this.originY + minY * this.tileHeight - 10;
        // Example with tileWidth 12: cells 3–5 give a clip (5-3+3)×12+10 = 70 pixels wide,
        // starting at originX+36.
        int clipWidth = (maxX - minX + 3) * this.tileWidth + 10;
        int clipHeight = (maxY - minY + 2) * this.tileHeight + 12;
        if(minX == 0) {
            clipX = this.viewX;
            clipWidth += this.originX - this.viewX;
        }

        if(minY == 0) {
            clipY = this.viewY;
            clipHeight += this.originY - this.viewY;
        }

        if(maxX == 14) {
            clipWidth = this.viewX + this.viewWidth - clipX;
        }

        if(maxY == 10) {
            clipHeight = this.viewY + this.viewHeight - clipY;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(6051458);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int bgX = GameCanvas.screenWidth - this.res.images.getImageWidth(77) >> 1;
        int bgY = GameCanvas.screenHeight - this.res.images.getImageHeight(77) >> 1;
        this.res.images.drawImage(g, 77, bgX, bgY);
        int diagonals = toX - fromX + (toY - fromY) + 1;

        // Layer by layer from the bottom, each layer along diagonals from the right, so nearer tiles overlap farther ones.
        for(int z = 0; z < 6; ++z) {
            for(int diagonal = 0; diagonal <= diagonals; ++diagonal) {
                // Diagonal d starts at column toX-d on row fromY. Once that column falls left of
                // fromX, the start moves down instead. For example, with fromX 2 and toX 6,
                // diagonal 6 starts at (2, fromY+2).
                int x = toX - diagonal;
                int y = fromY;
                if(x < fromX) {
                    y += fromX - x;
                    x = fromX;
                }

                int px = this.originX + x * this.tileWidth + (z << 1);
                int py = this.originY + y * this.tileHeight - (z << 1);

                while(x <= toX && y <= toY) {
                    if(board[x][y][z] > 0) {
                        // A tile is skipped when it is hidden on all three sides. Left: a tile two
                        // columns left, or tiles there both above and below. Bottom: the same two
                        // rows down. Top: a tile directly above, or a pair straddling it. It is
                        // also skipped when it is not on the grid's edge and all four diagonal
                        // cells one layer up are nonzero.
                        boolean leftHidden = false;
                        boolean bottomHidden = false;
                        boolean topHidden = false;
                        if(x >= 2 && (board[x - 2][y][z] != 0 || y >= 1 && y < 10 && board[x - 2][y - 1][z] != 0 && board[x - 2][y + 1][z] != 0)) {
                            leftHidden = true;
                        }

                        if(y < 9 && (board[x][y + 2][z] != 0 || x >= 1 && x < 14 && board[x - 1][y + 2][z] != 0 && board[x + 1][y + 2][z] != 0)) {
                            bottomHidden = true;
                        }

                        if(z < 5 && (board[x][y][z + 1] != 0 || x >= 1 && x < 14 && board[x - 1][y][z + 1] != 0 && board[x + 1][y][z + 1] != 0 || y >= 1 && y < 10 && board[x][y - 1][z + 1] != 0 && board[x][y + 1][z + 1] != 0)) {
                            topHidden = true;
                        }

                        if((!leftHidden || !bottomHidden || !topHidden) && (x < 1 || x >= 14 || y < 1 || y >= 10 || z >= 5 || board[x - 1][y - 1][z + 1] == 0 || board[x - 1][y + 1][z + 1] == 0 || board[x + 1][y - 1][z + 1] == 0 || board[x + 1][y + 1][z + 1] == 0)) {
                            // Value 45, the placeholder that generateBoard replaces, is never
                            // drawn, though its outline still can be.
                            if(board[x][y][z] != 45) {
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                                this.res.images.drawImage(g, board[x][y][z], px, py);
                            }

                            // Outline priority runs first slot, second slot, then the cursor. The
                            // cursor gets kind 2 when tick would act on it. That means a
                            // selectable tile, an exposed one while 50 or 55 is held, a 46 under a
                            // first 49, a 55 or 59 in play, or an exposed tile outside 28–42 under
                            // a first 47, 48 or 58. Otherwise it gets kind 3 when not selectable.
                            if(x == this.firstX && y == this.firstY && z == this.firstZ) {
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                                this.drawSelection(g, px, py, 1);
                            } else if(x == this.secondX && y == this.secondY && z == this.secondZ) {
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                                this.drawSelection(g, px, py, 0);
                            } else if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && (this.isSelectable(x, y, z) || this.secondX != -1 && !isCovered(x, y, z) && (board[this.secondX][this.secondY][this.secondZ] == 55 || board[this.secondX][this.secondY][this.secondZ] == 50)) && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44) {
                                this.drawSelection(g, px, py, 2);
                            } else if(this.firstX != -1 && board[this.firstX][this.firstY][this.firstZ] == 49 && x == this.cursorX && y == this.cursorY && z == this.cursorZ && board[x][y][z] == 46) {
                                this.drawSelection(g, px, py, 2);
                            } else if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && this.secondX != -1 && board[this.secondX][this.secondY][this.secondZ] == 55 && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44) {
                                this.drawSelection(g, px, py, 2);
                            } else if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && this.firstX != -1 && board[this.firstX][this.firstY][this.firstZ] == 59 && board[this.cursorX][this.cursorY][this.cursorZ] != 43 && board[this.cursorX][this.cursorY][this.cursorZ] != 44) {
                                this.drawSelection(g, px, py, 2);
                            } else if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && this.firstX != -1 && (board[this.firstX][this.firstY][this.firstZ] == 48 || board[this.firstX][this.firstY][this.firstZ] == 47 || board[this.firstX][this.firstY][this.firstZ] == 58) && !isCovered(this.cursorX, this.cursorY, this.cursorZ) && !(board[this.cursorX][this.cursorY][this.cursorZ] >= 28 && board[this.cursorX][this.cursorY][this.cursorZ] <= 30) && !(board[this.cursorX][this.cursorY][this.cursorZ] >= 31 && board[this.cursorX][this.cursorY][this.cursorZ] <= 34) && !(board[this.cursorX][this.cursorY][this.cursorZ] >= 39 && board[this.cursorX][this.cursorY][this.cursorZ] <= 42) && !(board[this.cursorX][this.cursorY][this.cursorZ] >= 35 && board[this.cursorX][this.cursorY][this.cursorZ] <= 38)) {
                                this.drawSelection(g, px, py, 2);
                            } else if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && !this.isSelectable(x, y, z)) {
                                this.drawSelection(g, px, py, 3);
                            }

                            // Drawn after the chain: under a first 47, 48 or 58, an exposed cursor
                            // tile in 28–42 gets kind 3 on top of any earlier outline. canCombine
                            // refuses exactly that range for those three values.
                            if(x == this.cursorX && y == this.cursorY && z == this.cursorZ && this.firstX != -1 && (board[this.firstX][this.firstY][this.firstZ] == 48 || board[this.firstX][this.firstY][this.firstZ] == 47 || board[this.firstX][this.firstY][this.firstZ] == 58) && !isCovered(this.cursorX, this.cursorY, this.cursorZ) && (board[this.cursorX][this.cursorY][this.cursorZ] >= 28 && board[this.cursorX][this.cursorY][this.cursorZ] <= 30 || board[this.cursorX][this.cursorY][this.cursorZ] >= 31 && board[this.cursorX][this.cursorY][this.cursorZ] <= 34 || board[this.cursorX][this.cursorY][this.cursorZ] >= 39 && board[this.cursorX][this.cursorY][this.cursorZ] <= 42 || board[this.cursorX][this.cursorY][this.cursorZ] >= 35 && board[this.cursorX][this.cursorY][this.cursorZ] <= 38)) {
                                this.drawSelection(g, px, py, 3);
                            }
                        }
                    }

                    ++x;
                    ++y;
                    px += this.tileWidth;
                    py += this.tileHeight;
                }
            }
        }
    }

    /**
     * The layer must be resolved first because updateHoverCell reads cursorZ.
     */
    private void updateHoverAndCursor() {
        this.updateCursorLayer();
        this.updateHoverCell();
    }

    /**
     * Clears both slots, regenerates the board for the current difficulty, folds the finished
     * level's pendingScore into totalScore, empties the move log and restarts the timer. It then
     * places the cursor, recounts, writes a snapshot and commits it. The limit is 420 seconds when
     * GameCanvas reports mirrored and 570 otherwise.
     */
    public final void startLevel() {
        this.state = 1;
        this.firstZ = -1;
        this.firstY = -1;
        this.firstX = -1;
        this.secondZ = -1;
        this.secondY = -1;
        this.secondX = -1;
        this.fullRedrawPending = true;

        do {
            // A failed generateBoard returns with negated tiles still on the board, so
            // loadBoardData runs again before every attempt.
            this.res.loadBoardData(difficulty);
        } while(!this.generateBoard());

        this.maxTime = !GameCanvas.isMirrored()?570:420;
        this.titleId = 109 + difficulty;
        totalScore += pendingScore;
        pendingScore = 0;
        GameScreen.setScore(pendingScore);
        moveLogSize = 0;
        lastTypeAValue = 0;
        lastTypeBValue = 0;
        this.hasMoved = false;
        GameCanvas.setUnlocked(false);
        this.state = 1;
        timeLeft = this.maxTime;
        this.resetCursor();
        GameScreen.resetDisplay();
        this.recountTiles();
        this.writeSnapshot();
        commitSave();
        this.status.scoreSaved = false;
    }

    /**
     * Any two of 35–38 match, as do any two of 39–42, and any two values from 43 and 44. 49 takes
     * only 46. 59 takes any positive value outside 46–59 and 43–44, and 51 takes any value outside
     * those. 47, 48 and 58 take values outside 28–59; 48 also refuses 9, 18 and 27, and 47 refuses
     * 1, 10 and 19. Otherwise the values must be equal and outside 46–59. Examples: (36,38) and
     * (12,12) are true, (48,9) is false.
     */
    private static boolean canCombine(int first, int second) {
        if(!(first < 35 || first > 38) && !(second < 35 || second > 38)) {
            return true;
        } else if(!(first < 39 || first > 42) && !(second < 39 || second > 42)) {
            return true;
        } else if((first != 43 && first != 44) || (second != 43 && second != 44)) {
            if(first == 49 && second == 46) {
                return true;
            } else if(first == 59 && (second < 46 || second > 59) && first != 43 && first != 44 && second != 43 && second != 44 && second > 0 && first > 0) {
                return true;
            } else if(first == 51 && (second < 46 || second > 59) && first != 43 && first != 44 && second != 43 && second != 44) {
                return true;
            } else if(first == 48 && (second < 39 || second > 42) && (second < 46 || second > 59) && (second < 31 || second > 34) && (second < 35 || second > 38) && (second < 28 || second > 30) && second != 9 && second != 18 && second != 27 && first != 43 && first != 44 && second != 43 && second != 44) {
                return true;
            } else if(first == 47 && (second < 39 || second > 42) && (second < 46 || second > 59) && (second < 31 || second > 34) && (second < 35 || second > 38) && (second < 28 || second > 30) && second != 1 && second != 10 && second != 19 && first != 43 && first != 44 && second != 43 && second != 44) {
                return true;
            } else if(first == 58 && (second < 39 || second > 42) && (second < 46 || second > 59) && (second < 31 || second > 34) && (second < 35 || second > 38) && (second < 28 || second > 30) && first != 43 && first != 44 && second != 43 && second != 44) {
                return true;
            } else if(first == second && (first < 46 || first > 59)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The sound plays even when the cell turns out empty. Choosing the current first tile again
     * clears it and returns to state 1. Otherwise the old first tile is redrawn, the new one
     * stored, and state 2 entered. A new first tile in 46–59, or 43 or 44 while a second tile
     * exists, also empties the second slot.
     */
    private void selectFirst(int x, int y, int z) {
        GameCanvas.soundPlayer.playOnce(13);
        if(board[x][y][z] <= 0) {
            return;
        } else if(this.firstX == x && this.firstY == y && this.firstZ == z) {
            this.firstZ = -1;
            this.firstY = -1;
            this.firstX = -1;
            this.markRegionDirty(x, x, y, y);
            this.state = 1;
        } else {
            if(board[x][y][z] >= 46 && board[x][y][z] <= 59 || (board[x][y][z] == 43 || board[x][y][z] == 44) && this.secondX != -1) {
                int oldX = this.secondX;
                int oldY = this.secondY;
                this.secondZ = -1;
                this.secondY = -1;
                this.secondX = -1;
                this.markRegionDirty(oldX, oldX, oldY, oldY);
            }

            if(this.firstX != -1) {
                this.markRegionDirty(this.firstX, this.firstX, this.firstY, this.firstY);
            }

            this.firstX = x;
            this.firstY = y;
            this.firstZ = z;
            this.markRegionDirty(this.firstX, this.firstX, this.firstY, this.firstY);
            this.state = 2;
        }
    }

    /**
     * Fills the second slot. Choosing the same tile again, or choosing 43 or 44, empties the slot
     * instead. Every path past the empty-cell check ends in state 1, so the state machine keeps
     * waiting for a first tile.
     */
    private void selectSecond(int x, int y, int z) {
        if(board[x][y][z] <= 0) {
            return;
        } else if(this.secondX == x && this.secondY == y && this.secondZ == z) {
            this.secondY = -1;
            this.secondY = -1;
            this.secondX = -1;
            this.markRegionDirty(x, x, y, y);
            this.state = 1;
        } else if(board[x][y][z] != 43 && board[x][y][z] != 44) {
            GameCanvas.soundPlayer.playOnce(13);
            if(this.secondX != -1) {
                this.markRegionDirty(this.secondX, this.secondX, this.secondY, this.secondY);
            }

            this.secondX = x;
            this.secondY = y;
            this.secondZ = z;
            this.markRegionDirty(this.secondX, this.secondX, this.secondY, this.secondY);
            this.state = 1;
        } else {
            this.secondY = -1;
            this.secondY = -1;
            this.secondX = -1;
            this.markRegionDirty(x, x, y, y);
            this.state = 1;
        }
    }

    /**
     * The target is the cursor tile, the source the first tile, and the power tile whatever the
     * second slot holds. The power tile is always removed. Target and source are removed here
     * unless the power is 50 or 55 or the source is 47, 48 or 58, in which case they stay on the
     * board.
     */
    private void applyMove(int targetX, int targetY, int targetZ, int sourceX, int sourceY, int sourceZ, int powerX, int powerY, int powerZ) {
        this.needsRefresh = true;
        byte target = board[targetX][targetY][targetZ];
        byte source = board[sourceX][sourceY][sourceZ];
        byte power = -1;
        boolean usesPower = false;
        if(this.secondX != -1) {
            usesPower = true;
            power = board[powerX][powerY][powerZ];
            board[this.secondX][this.secondY][this.secondZ] = 0;
        }

        if(power != 50 && power != 55 && source != 48 && source != 47 && source != 58) {
            board[targetX][targetY][targetZ] = 0;
            board[sourceX][sourceY][sourceZ] = 0;
            this.markRegionDirty(targetX, targetX, targetY, targetY);
            this.markRegionDirty(sourceX, sourceX, sourceY, sourceY);
        }

        // These copies let tick states 5 and 6 find the cells after the slots are cleared below.
        // prevSecond also gives the power tile's screen position for the animation.
        this.lastFirstX = this.firstX;
        this.lastFirstY = this.firstY;
        this.lastFirstZ = this.firstZ;
        this.prevCursorX = this.cursorX;
        this.prevCursorY = this.cursorY;
        this.prevCursorZ = this.cursorZ;
        this.prevSecondX = this.secondX;
        this.prevSecondY = this.secondY;
        this.prevSecondZ = this.secondZ;
        int oldSecondX = this.secondX;
        int oldSecondY = this.secondY;
        boolean keepState = false;
        boolean special = true;
        if(usesPower) {
            if(power == 50) {
                GameCanvas.soundPlayer.playOnce(1);
            } else if(power == 55) {
                GameCanvas.soundPlayer.playOnce(10);
                this.state = 6;
                keepState = true;
            }
        } else if(source >= 46 && source <= 59) {
            if(source == 49) {
                GameCanvas.soundPlayer.playOnce(3);
            } else if(source == 59) {
                GameCanvas.soundPlayer.playOnce(5);
                this.state = 5;
                keepState = true;
            } else if(source == 51) {
                GameCanvas.soundPlayer.playOnce(11);
            } else if(source == 58) {
                GameCanvas.soundPlayer.playOnce(4);
            } else if(source == 48) {
                GameCanvas.soundPlayer.playOnce(12);
            } else if(source == 47) {
                GameCanvas.soundPlayer.playOnce(2);
            }
        } else {
            special = false;
        }

        // Only moves without a 46–59 source or power score. Values 1–9, 10–18 and 19–27 score
        // their place in their run of nine, so target 14 scores 5. Values 28–34 score 10, and
        // 35–42 score 15; 43 and 44 score nothing. With no second tile power is -1, which passes
        // the test.
        int points = 0;
        if((source < 46 || source > 59) && (power < 46 || power > 59)) {
            if(target >= 1 && target <= 9) {
                points = 1 + (target - 1);
            } else if(target >= 19 && target <= 27) {
                points = 1 + (target - 19);
            } else if(target >= 10 && target <= 18) {
                points = 1 + (target - 10);
            } else if(target >= 31 && target <= 34 || target >= 28 && target <= 30) {
                points = 10;
            } else if(target >= 39 && target <= 42 || target >= 35 && target <= 38) {
                points = 15;
            }
        }

        // Matching the same kind as the previous pair earns a bonus.
        boolean combo = false;
        // The previous pair is lastTypeAValue, the prior target. An equal value counts, as does
        // any repeat within 35–38 or within 39–42, but never a value in 46–59.
        if((source < 46 || source > 59) && (power < 46 || power > 59) && (target == lastTypeAValue && (lastTypeAValue < 46 || lastTypeAValue > 59) || target >= 35 && target <= 38 && lastTypeAValue >= 35 && lastTypeAValue <= 38 || target >= 39 && target <= 42 && lastTypeAValue >= 39 && lastTypeAValue <= 42)) {
            combo = true;
        }

        // These become the previous pair for the next combo test and are what tick states 5 and 6
        // write back. After a 50 power the reference becomes 50 itself, which can never form a
        // combo.
        lastTypeAValue = target;
        lastTypeBValue = source;
        if(usesPower && power == 50) {
            lastTypeAValue = power;
            lastTypeBValue = 0;
        }

        pendingScore += points;
        if(combo) {
            pendingScore += 25;
            GameCanvas.soundPlayer.playOnce(8);
        } else if(!special) {
            GameCanvas.soundPlayer.playOnce(7);
        }

        // Four entries per move: target position, source position, both tile values, points scored.
        moveLog[moveLogSize++] = (short)((targetX << 8) + (targetY << 4) + targetZ);
        moveLog[moveLogSize++] = (short)((sourceX << 8) + (sourceY << 4) + sourceZ);
        moveLog[moveLogSize++] = (short)(target << 8 | source);
        moveLog[moveLogSize++] = (short)(combo?points + 25:points);
        this.secondZ = -1;
        this.secondY = -1;
        this.secondX = -1;
        this.firstZ = -1;
        this.firstY = -1;
        this.firstX = -1;
        if(!keepState) {
            this.state = 1;
        }

        // Redraws the old second slot without its outline. With no second tile this is -1, which
        // markRegionDirty clamps to cell 0.
        this.markRegionDirty(oldSecondX, oldSecondX, oldSecondY, oldSecondY);
        if(power != 50) {
            // Skipped after a 50 power, whose tiles are still on the board.
            this.recountTiles();
        }

        // A move involving 43 or 44 plays sound 0 and sets status state 3. Other moves set state 4
        // only when no pair and no special move remains.
        if(target != 43 && target != 44 && source != 43 && source != 44) {
            if(this.remainingCount == 0 && !this.hasPlayableMove()) {
                this.status.setState(4);
            }
        } else {
            GameCanvas.soundPlayer.playOnce(0);
            this.status.setState(3);
        }

        GameScreen.setScore(pendingScore);
        this.updateHoverAndCursor();
        // The animation always receives a 44 as its source, so when the target is 44 the two tiles
        // and their cells are swapped.
        if(target == 44) {
            byte swapTile = target;
            int swapX = targetX;
            int swapY = targetY;
            int swapZ = targetZ;
            target = source;
            targetX = sourceX;
            targetY = sourceY;
            targetZ = sourceZ;
            source = swapTile;
            sourceX = swapX;
            sourceY = swapY;
            sourceZ = swapZ;
        }

        int targetScreenX = this.originX + targetX * this.tileWidth + (targetZ << 1);
        int targetScreenY = this.originY + targetY * this.tileHeight - (targetZ << 1);
        int sourceScreenX = this.originX + sourceX * this.tileWidth + (sourceZ << 1);
        int sourceScreenY = this.originY + sourceY * this.tileHeight - (sourceZ << 1);
        int powerScreenX = 0;
        int powerScreenY = 0;
        if(usesPower) {
            powerScreenX = this.originX + this.prevSecondX * this.tileWidth + (this.prevSecondZ << 1);
            powerScreenY = this.originY + this.prevSecondY * this.tileHeight - (this.prevSecondZ << 1);
        }

        this.status.startMoveAnimation(target, targetScreenX, targetScreenY, targetX, targetY, targetZ, source, sourceScreenX, sourceScreenY, sourceX, sourceY, sourceZ, power, powerScreenX, powerScreenY, powerX, powerY, powerZ, points, combo, true);
    }

    /**
     * Reads the newest log entry without removing it. Outside replay, it clears both slots and
     * takes back the points unless a 46–59 value was involved. It then starts the undo animation
     * and enters state 3, where tick's undoOneMove removes the entry and restores the tiles. In
     * replay (undoAll) no animation runs. When the target value was 47, 48, 50, 51, 55 or 58, the
     * cells collected by status.initFromMove are written back instead.
     */
    public final void undoMove() {
        if(moveLogSize == 0) {
            return;
        }

        short points = moveLog[moveLogSize - 1];
        short tiles = moveLog[moveLogSize - 2];
        short sourcePos = moveLog[moveLogSize - 3];
        short targetPos = moveLog[moveLogSize - 4];
        byte target = (byte)(tiles >> 8);
        byte source = (byte)(tiles & 0xff);
        int targetX = targetPos >> 8;
        int targetY = targetPos >> 4 & 0xf;
        int targetZ = targetPos & 0xf;
        int sourceX = sourcePos >> 8;
        int sourceY = sourcePos >> 4 & 0xf;
        int sourceZ = sourcePos & 0xf;
        // The previous move's tile word lies six shorts back, since each move is four, and it
        // restores the combo reference; with no earlier move it resets to 0. Example: at size 8
        // the earlier move is entries 0–3 and its tile word is entry 2.
        if(moveLogSize >= 6) {
            lastTypeAValue = (byte)(moveLog[moveLogSize - 6] >> 8);
            lastTypeBValue = (byte)(moveLog[moveLogSize - 6] & 0xff);
        } else {
            lastTypeAValue = 0;
            lastTypeBValue = 0;
        }

        this.lastFirstX = targetX;
        this.lastFirstY = targetY;
        this.lastFirstZ = targetZ;
        if(!this.replaying) {
            if(this.firstX != -1) {
                this.markRegionDirty(this.firstX, this.firstX, this.firstY, this.firstY);
                this.firstZ = -1;
                this.firstY = -1;
                this.firstX = -1;
            }

            if(this.secondX != -1) {
                this.markRegionDirty(this.secondX, this.secondX, this.secondY, this.secondY);
                this.secondZ = -1;
                this.secondY = -1;
                this.secondX = -1;
            }

            if((target < 46 || target > 59) && (source < 46 || source > 59)) {
                pendingScore -= points;
                GameScreen.setScore(pendingScore);
            }
        }

        int targetScreenX = this.originX + targetX * this.tileWidth + (targetZ << 1);
        int targetScreenY = this.originY + targetY * this.tileHeight - (targetZ << 1);
        int sourceScreenX = this.originX + sourceX * this.tileWidth + (sourceZ << 1);
        int sourceScreenY = this.originY + sourceY * this.tileHeight - (sourceZ << 1);
        if(!this.replaying) {
            this.status.startUndoAnimation(targetScreenX, targetScreenY, sourceScreenX, sourceScreenY, target, source, lastTypeAValue, lastTypeBValue);
            this.state = 3;
            return;
        }

        if(target == 51 || target == 50 || target == 48 || target == 47 || target == 58 || target == 55) {
            this.status.initFromMove();

            for(int index = 0; index < this.status.tileCount; ++index) {
                board[this.status.tileBoardX[index]][this.status.tileBoardY[index]][this.status.tileBoardZ[index]] = (byte)this.status.tileValues[index];
            }
        }

        this.status.tileCount = 0;
    }

    /**
     * Rebuilds statistics from the topmost tile of each cell. remainingCount becomes the number of
     * selectable pairs, and up to six pairs and six special tiles are kept for showNextHint. The
     * first pass only looks for an exposed 46 on top of any cell.
     */
    private void recountTiles() {
        this.normalHintIndex = 0;
        this.specialHintIndex = 0;
        this.normalCount = 0;
        this.specialCount = 0;
        this.normalType[0] = -1;

        for(int index = this.typeCounts.length - 1; index >= 0; --index) {
            this.typeCounts[index] = 0;
        }

        for(int index = this.specialCounts.length - 1; index >= 0; --index) {
            this.specialCounts[index] = 0;
        }

        int pairs = 0;
        boolean brickFree = false;

        int x;
        int y;
        int z;
        for(x = 0; x < 15 && !brickFree; ++x) {
            for(y = 0; y < 11 && !brickFree; ++y) {
                // The loop body is empty on purpose: z stops on the topmost nonzero cell, or at -1
                // when the column is empty.
                for(z = 5; z >= 0 && board[x][y][z] == 0; --z) {
                }

                if(z >= 0 && board[x][y][z] == 46 && !isCovered(x, y, z)) {
                    brickFree = true;
                }
            }
        }

        for(x = 0; x < 15; ++x) {
            for(y = 0; y < 11; ++y) {
                for(z = 5; z >= 0 && board[x][y][z] == 0; --z) {
                }

                if(z >= 0) {
                    byte tile = board[x][y][z];
                    if(this.isSelectable(x, y, z)) {
                        // Specials are listed only when selectable. 46 is never listed, and 49
                        // only while an exposed 46 exists somewhere.
                        if(tile >= 46 && tile <= 59 && tile != 46 && (tile != 49 || brickFree)) {
                            ++this.specialCounts[tile - 46];
                            if(this.specialCount < 6) {
                                int index = this.specialCount << 1;
                                ++this.specialCount;
                                this.specialType[index] = tile;
                                this.specialX[index] = (byte)x;
                                this.specialY[index] = (byte)y;
                                this.specialZ[index] = (byte)z;
                            }
                        }

                        // Tiles that match within a group are counted under one kind.
                        if(tile >= 35 && tile <= 38) {
                            tile = 35;
                        }

                        if(tile >= 39 && tile <= 42) {
                            tile = 36;
                        }

                        if(tile == 43 || tile == 44) {
                            tile = 37;
                        }

                        // Each second tile of a kind completes a pair with the last one seen, so n
                        // selectable tiles of a kind make n/2 pairs, rounded down. For example,
                        // three 5s make one pair, hinted as the second and first found. 43 and 44
                        // share kind 37 and pair like any other; 45 and 46–59 are never counted.
                        if(tile < 38) {
                            ++this.typeCounts[tile];
                            if((this.typeCounts[tile] & 1) == 0) {
                                if(this.normalCount < 6) {
                                    int index = this.normalCount << 1;
                                    ++this.normalCount;
                                    this.normalType[index] = tile;
                                    this.normalX[index] = (byte)x;
                                    this.normalY[index] = (byte)y;
                                    this.normalZ[index] = (byte)z;
                                    ++index;
                                    this.normalType[index] = tile;
                                    this.normalX[index] = this.lastTypeXArr[tile];
                                    this.normalY[index] = this.lastTypeYArr[tile];
                                    this.normalZ[index] = this.lastTypeZArr[tile];
                                }

                                ++pairs;
                            }

                            this.lastTypeXArr[tile] = (byte)x;
                            this.lastTypeYArr[tile] = (byte)y;
                            this.lastTypeZArr[tile] = (byte)z;
                        }
                    }
                }
            }
        }

        // availableCount equals the number of special tiles recorded, which is at most six.
        this.remainingCount = pairs;
        this.availableCount = this.specialCount;
        this.status.setPairCount(this.remainingCount);
    }

    /**
     * Scans the top tile of every cell. It returns true for any selectable tile in 46–59 other
     * than 46 and 49, or for a selectable 49 together with an exposed 46 found in either order.
     * Otherwise it returns false.
     */
    public final boolean hasPlayableMove() {
        boolean bombFree = false;
        boolean brickFree = false;

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                int z;
                for(z = 5; z >= 0 && board[x][y][z] == 0; --z) {
                }

                if(z >= 0) {
                    byte tile;
                    if((tile = board[x][y][z]) == 46 && !isCovered(x, y, z)) {
                        if(bombFree) {
                            return true;
                        }

                        brickFree = true;
                    }

                    if(tile >= 46 && tile <= 59 && this.isSelectable(x, y, z)) {
                        if(tile == 49) {
                            if(brickFree) {
                                return true;
                            }

                            bombFree = true;
                        } else if(tile != 46) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Converts pixels to cells by dividing the offset from the origin by the cell size. Example
     * with originX 20 and tileWidth 12: x from 50 to 90 covers cells 2 to 5. Offsets left of or
     * above the origin clamp to 0.
     */
    public final void markScreenRect(int left, int top, int right, int bottom) {
        int minX = (left - this.originX) / this.tileWidth;
        int maxX = (right - this.originX) / this.tileWidth;
        int minY = (top - this.originY) / this.tileHeight;
        int maxY = (bottom - this.originY) / this.tileHeight;
        this.markRegionDirty(minX < 0?0:(minX > 14?15:minX), maxX < 0?0:(maxX > 14?15:maxX), minY < 0?0:(minY > 10?11:minY), maxY < 0?0:(maxY > 10?11:maxY));
    }

    /**
     * Replaces every 45 with tiles in an order in which they could be removed pair by pair. It
     * repeatedly takes two currently selectable blanks, gives them a pair from the fillTileCounts
     * pool, and negates them. Negated values count as empty in isSelectable and isCovered.
     * removeRandomBricks and removeRandomTiles negate special tiles the same way to open the
     * blanks under them.
     */
    private boolean generateBoard() {
        int blanks = 0;

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                for(int z = 0; z < 6; ++z) {
                    if(board[x][y][z] == 45) {
                        ++blanks;
                    }
                }
            }
        }

        fillTileCounts(blanks, this.typeCounts);
        // moveLog doubles as the list of free blank positions, packed like log entries. startLevel
        // resets moveLogSize after generation.
        short[] freeBlanks = moveLog;

        // Blanks are filled pair by pair with negated values so that finished pairs stay out of the next scan.
        while(true) {
            int freeCount = 0;
            int specials = 0;
            int bombs = 0;
            int bricks = 0;

            for(int x = 0; x < 15; ++x) {
                for(int y = 0; y < 11; ++y) {
                    for(int z = 0; z < 6; ++z) {
                        if(board[x][y][z] == 45 && this.isSelectable(x, y, z)) {
                            freeBlanks[freeCount++] = (short)((x << 8) + (y << 4) + z);
                        } else if(board[x][y][z] == 49 && this.isSelectable(x, y, z)) {
                            ++bombs;
                        } else if(board[x][y][z] == 46 && !isCovered(x, y, z)) {
                            ++bricks;
                        } else if(board[x][y][z] >= 46 && board[x][y][z] <= 59 && this.isSelectable(x, y, z)) {
                            ++specials;
                        }
                    }
                }
            }

            // With fewer than two free blanks no pair fits. When every blank is filled, or nothing
            // more can be opened, the attempt ends. Success turns every negated tile positive
            // again; failure leaves them and returns false.
            if(freeCount == 0 || freeCount == 1) {
                if(blanks == 0 || bombs == 0 && specials == 0) {
                    if(blanks != 0) {
                        return false;
                    }

                    for(int x = 0; x < 15; ++x) {
                        for(int y = 0; y < 11; ++y) {
                            for(int z = 0; z < 6; ++z) {
                                if(board[x][y][z] < 0) {
                                    board[x][y][z] = (byte)(-board[x][y][z]);
                                }
                            }
                        }
                    }

                    return true;
                }

                if(bombs > 0) {
                    this.removeRandomBricks(bombs, bricks);
                    continue;
                }

                if(specials > 0) {
                    this.removeRandomTiles(specials);
                    continue;
                }
            }

            // Even while blanks are free, a 1-in-7 chance opens a 49 with a 46, or another
            // special, so removals are interleaved with pair placement.
            if(bombs > 0 && bricks > 0 && (this.random.nextInt() & Integer.MAX_VALUE) % 7 == 0) {
                this.removeRandomBricks(bombs, bricks);
                continue;
            }

            if(specials > 0 && (this.random.nextInt() & Integer.MAX_VALUE) % 7 == 0) {
                this.removeRandomTiles(specials);
                continue;
            }

            // freeCount is at least 2 here, because for smaller counts the branch above either
            // continues or returns.
            int firstIndex = (this.random.nextInt() & Integer.MAX_VALUE) % freeCount;
            int secondIndex;
            do {
                secondIndex = (this.random.nextInt() & Integer.MAX_VALUE) % freeCount;
            } while(firstIndex == secondIndex);

            short firstPos = freeBlanks[firstIndex];
            short secondPos = freeBlanks[secondIndex];
            int firstX = firstPos >> 8;
            int firstY = firstPos >> 4 & 15;
            int firstZ = firstPos & 15;
            int secondX = secondPos >> 8;
            int secondY = secondPos >> 4 & 15;
            int secondZ = secondPos & 15;
            // The partner is the same value, or for 35–42 another member of the same group of
            // four. Both pool counts drop.
            int firstTile = this.pickWeighted(this.typeCounts);
            int secondTile = this.pickFromGroup(firstTile, this.typeCounts);
            board[firstX][firstY][firstZ] = (byte)(-firstTile);
            board[secondX][secondY][secondZ] = (byte)(-secondTile);
            blanks -= 2;
        }
    }

    /**
     * Draws a value with probability proportional to its remaining count among values 1–41 and
     * takes one from the pool. Example: counts[1]=4, counts[2]=4 and remaining 5 give tile 1,
     * remaining 1, then tile 2, remaining -3, so 2 is chosen.
     */
    private int pickWeighted(byte[] counts) {
        int total = 0;

        for(int tile = 1; tile < 42; ++tile) {
            total += counts[tile];
        }

        int remaining = (this.random.nextInt() & Integer.MAX_VALUE) % total;
        int tile = 0;

        for(; remaining >= 0; remaining -= counts[tile]) {
            ++tile;
        }

        --counts[tile];
        return tile;
    }

    /**
     * For 35–38 and 39–42, draws from the same group by weight. fillTileCounts gives each of those
     * values one copy, so after 36 is drawn the partner comes from 35, 37 and 38. Other values
     * pair with themselves.
     */
    private int pickFromGroup(int tile, byte[] counts) {
        if(tile >= 35 && tile <= 42) {
            int first;
            int last;
            if(tile >= 35 && tile <= 38) {
                first = 35;
                last = 38;
            } else {
                first = 39;
                last = 42;
            }

            int total = 0;

            for(int index = first; index <= last; ++index) {
                total += counts[index];
            }

            int remaining = (this.random.nextInt() & Integer.MAX_VALUE) % total;
            int picked = first - 1;

            for(; remaining >= 0; remaining -= counts[picked]) {
                ++picked;
            }

            --counts[picked];
            return picked;
        } else {
            --counts[tile];
            return tile;
        }
    }

    /**
     * Negates one random selectable 49 and one random exposed 46. The countdown hits the (N -
     * index)th match; for example, with three tiles and index 1 it picks the second one found.
     */
    private void removeRandomBricks(int bombs, int bricks) {
        if(bricks == 0) {
            System.err.println("Eee!  No bricks to blow up!");
        }

        int bombIndex = (this.random.nextInt() & Integer.MAX_VALUE) % bombs;
        int brickIndex = 0;
        if(bricks > 0) {
            brickIndex = (this.random.nextInt() & Integer.MAX_VALUE) % bricks;
        }

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                for(int z = 0; z < 6; ++z) {
                    if(board[x][y][z] == 49 && this.isSelectable(x, y, z) && --bombs == bombIndex) {
                        board[x][y][z] = -49;
                    }

                    if(board[x][y][z] == 46 && !isCovered(x, y, z) && --bricks == brickIndex) {
                        board[x][y][z] = -46;
                    }
                }
            }
        }

    }

    /**
     * Negates one random selectable tile in 46–59 other than 46 and 49, which removeRandomBricks
     * handles together.
     */
    private void removeRandomTiles(int count) {
        int pickIndex = (this.random.nextInt() & Integer.MAX_VALUE) % count;

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                for(int z = 0; z < 6; ++z) {
                    byte tile;
                    if((tile = board[x][y][z]) >= 46 && tile <= 59 && tile != 49 && tile != 46 && this.isSelectable(x, y, z) && --count == pickIndex) {
                        board[x][y][z] = (byte)(-tile);
                    }
                }
            }
        }

    }

    /**
     * Builds the tile pool for the given number of blanks. Each full set is one run of nine values
     * with four copies each, 36 tiles. The rest must be a sum of optional groups: 28–30 give 12
     * tiles, 31–34 give 16, and 35–42 give one copy each, 8.
     */
    private static void fillTileCounts(int blanks, byte[] counts) {
        int sets = blanks / 36;
        int extras = blanks % 36;

        for(int index = 0; index < counts.length; ++index) {
            counts[index] = 0;
        }

        boolean bonusSet = false;
        boolean windSet = false;
        boolean dragonSet = false;
        // An extra count of 0 trades one full set for all three groups, 12+16+8 = 36. Example: 116
        // blanks are 3 sets plus 8 extras, filled by 108 tiles from 1–27 and the eight values
        // 35–42.
        switch(extras) {
            case 0:
                --sets;
                dragonSet = true;
                windSet = true;
                bonusSet = true;
                break;
            case 8:
                bonusSet = true;
                break;
            case 12:
                dragonSet = true;
                break;
            case 16:
                windSet = true;
                break;
            case 20:
                bonusSet = true;
                dragonSet = true;
                break;
            case 24:
                bonusSet = true;
                windSet = true;
                break;
            case 28:
                dragonSet = true;
                windSet = true;
                break;
            default:
                System.err.println(new StringBuffer().append("Bad number of generic tiles.  Extras: ").append(extras).toString());
                break;
        }

        int tile;
        // Full sets fill 19–27 first, then 1–9, then 10–18, four copies each.
        if(sets >= 1) {
            for(tile = 19; tile <= 27; ++tile) {
                counts[tile] = 4;
            }
        }

        if(sets >= 2) {
            for(tile = 1; tile <= 9; ++tile) {
                counts[tile] = 4;
            }
        }

        if(sets >= 3) {
            for(tile = 10; tile <= 18; ++tile) {
                counts[tile] = 4;
            }
        }

        if(windSet) {
            for(tile = 31; tile <= 34; ++tile) {
                counts[tile] = 4;
            }
        }

        if(dragonSet) {
            for(tile = 28; tile <= 30; ++tile) {
                counts[tile] = 4;
            }
        }

        if(bonusSet) {
            for(tile = 35; tile <= 42; ++tile) {
                counts[tile] = 1;
            }
        }

    }

    /**
     * Does nothing while the status screen is in state 3, or in state 6 over a saved state 3. For
     * a cursor tile in 46–59, or 43 or 44 while hintRequested is set, the switch sets a level
     * number and the status screen moves to state 9. The previous level and mirrored setting are
     * kept in bonusSavedLevel and bonusSavedState. Values with no case restore the mirrored
     * setting and leave difficulty unchanged.
     */
    private void activateBonus() {
        if(this.status.state != 3 && (this.status.state != 6 || GameScreen.savedState != 3)) {
            boolean found = false;
            this.bonusActive = true;
            this.bonusSavedLevel = difficulty;
            this.bonusSavedState = GameCanvas.isMirrored();
            GameCanvas.setMirrored(false);
            if(board[this.cursorX][this.cursorY][this.cursorZ] >= 46 && board[this.cursorX][this.cursorY][this.cursorZ] <= 59 || (board[this.cursorX][this.cursorY][this.cursorZ] == 43 || board[this.cursorX][this.cursorY][this.cursorZ] == 44) && this.hintRequested) {
                switch(board[this.cursorX][this.cursorY][this.cursorZ]) {
                    case 43:
                    case 44:
                        difficulty = 1;
                        found = true;
                        break;
                    case 46:
                        difficulty = 3;
                        found = true;
                        break;
                    case 47:
                    case 48:
                        difficulty = 18;
                        found = true;
                        break;
                    case 49:
                        difficulty = 5;
                        found = true;
                        break;
                    case 50:
                        difficulty = 12;
                        found = true;
                        break;
                    case 51:
                        difficulty = 9;
                        found = true;
                        break;
                    case 55:
                        difficulty = 15;
                        found = true;
                        break;
                    case 58:
                        difficulty = 19;
                        found = true;
                        break;
                    case 59:
                        difficulty = 6;
                        found = true;
                        break;
                    default:
                        break;
                }
            }

            if(found) {
                this.status.setState(9);
            } else {
                GameCanvas.setMirrored(this.bonusSavedState);
                this.bonusActive = false;
            }

            this.hintRequested = false;
        }
    }

    /**
     * Shows the hints one after another. With 1 to 20 pairs left it shows the next stored pair:
     * with normalCount 3 the index runs 0, 2, 4, then 0 again. With no pairs but special tiles
     * recorded, it shows one special tile and passes -1 for the missing partner.
     */
    private void showNextHint() {
        if(this.remainingCount <= 20 && this.remainingCount > 0) {
            int index = this.normalHintIndex << 1;
            ++this.normalHintIndex;
            if(this.normalHintIndex >= this.normalCount) {
                this.normalHintIndex = 0;
            }

            this.status.showHint(this.normalX[index], this.normalY[index], this.normalZ[index], this.normalX[index + 1], this.normalY[index + 1], this.normalZ[index + 1]);
        } else if(this.remainingCount == 0 && this.availableCount > 0) {
            int index = this.specialHintIndex << 1;
            ++this.specialHintIndex;
            if(this.specialHintIndex >= this.specialCount) {
                this.specialHintIndex = 0;
            }

            this.status.showHint(this.specialX[index], this.specialY[index], this.specialZ[index], -1, -1, -1);
        }

    }

    /**
     * Scans each cell's column from the top. The first positive tile becomes the search kind, and
     * the method returns at once if that kind is in 46–59. A later tile of equal value, or from
     * the same group 28–30, 35–38 or 39–42, is stored as found. Covering is not checked. It
     * returns true whenever the board holds any tile and false only when it is empty.
     */
    public final boolean findMatchingTile() {
        this.searchValue = 0;
        this.searchKind = 0;
        this.searchZ = 0;
        this.searchY = 0;
        this.searchX = 0;
        this.foundZ = 0;
        this.foundY = 0;
        this.foundX = 0;

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                for(int z = 5; z >= 0; --z) {
                    if(this.searchKind > 0 && (board[x][y][z] >= 39 && board[x][y][z] <= 42 && this.searchKind >= 39 && this.searchKind <= 42 || board[x][y][z] >= 35 && board[x][y][z] <= 38 && this.searchKind >= 35 && this.searchKind <= 38 || board[x][y][z] >= 28 && board[x][y][z] <= 30 && this.searchKind >= 28 && this.searchKind <= 30 || this.searchKind == board[x][y][z])) {
                        this.searchValue = board[x][y][z];
                        this.foundX = x;
                        this.foundY = y;
                        this.foundZ = z;
                        return true;
                    }

                    if(this.searchKind == 0 && board[x][y][z] > 0) {
                        this.searchKind = board[x][y][z];
                        this.searchX = x;
                        this.searchY = y;
                        this.searchZ = z;
                        if(this.searchKind >= 46 && this.searchKind <= 59) {
                            return true;
                        }
                    }
                }
            }
        }

        if(this.searchKind != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void writeSnapshot() {
        if(practice) {
            return;
        } else {
            // After a 46–59 source, the slot tiles from GameScreen are saved in place of the last
            // pair's values.
            int leftValue = lastTypeAValue;
            int rightValue = lastTypeBValue;
            if(lastTypeBValue >= 46 && lastTypeBValue <= 59) {
                leftValue = GameScreen.leftSlotTile;
                rightValue = GameScreen.rightSlotTile;
            }

            RecordStorage.saveGame(lives, pendingScore, totalScore, difficulty, board, moveLog, timeLeft, moveLogSize, lastTypeAValue, lastTypeBValue, leftValue, rightValue, GameCanvas.isMirrored(), GameCanvas.pendingFlag);
        }
    }

    /**
     * Outside practice, stores the current timeLeft and flushes the data written by writeSnapshot.
     */
    public static void commitSave() {
        if(!practice) {
            RecordStorage.setSavedTime(timeLeft);
            RecordStorage.flushGameData();
        }
    }

    /**
     * Clears both slots and returns to state 1 without marking their cells dirty, then puts the
     * cursor back at (7,7).
     */
    public final void resetSelection() {
        this.secondZ = -1;
        this.secondY = -1;
        this.secondX = -1;
        this.firstZ = -1;
        this.firstY = -1;
        this.firstX = -1;
        this.state = 1;
        this.resetCursor();
    }

    public final void recountAndNotify() {
        this.recountTiles();
        this.status.setPairCount(this.remainingCount);
    }

    /**
     * Outcomes are checked in order. With no 43 left anywhere, the status moves to state 3 and is
     * confirmed. Otherwise an expired timer costs a life outside practice and moves to state 5
     * with scoreSaved set. Otherwise, no pair and no special move left moves it to state 4.
     */
    public final void checkLevelEnd() {
        GameScreen.bottomDirty = true;
        this.resetCursor();
        this.recountTiles();
        boolean found = false;

        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 11; ++y) {
                for(int z = 5; z >= 0; --z) {
                    if(board[x][y][z] == 43) {
                        found = true;
                        break;
                    }
                }
            }
        }

        if(!found) {
            this.status.setState(3);
            this.status.confirmed = true;
        } else if(timeLeft <= 0) {
            if(!practice) {
                --lives;
            }

            this.status.setState(5);
            this.status.scoreSaved = true;
        } else if(this.remainingCount == 0 && !this.hasPlayableMove()) {
            this.status.setState(4);
        }

        this.state = 1;
        this.titleId = 109 + difficulty;
    }

    /**
     * Replays the log backwards with replaying set. undoMove writes back any cells recorded by
     * status.initFromMove, and undoOneMove pops the entry and restores its tiles without animation
     * or repaint. One full redraw follows, with score reset to 0 and a saved snapshot.
     */
    public final void undoAll() {
        while(moveLogSize > 0) {
            this.replaying = true;
            this.undoMove();
            this.undoOneMove();
        }

        pendingScore = 0;
        GameScreen.setScore(pendingScore);
        this.replaying = false;
        this.recountAndNotify();
        this.fullRedrawPending = true;
        GameScreen.resetDisplay();
        this.writeSnapshot();
        commitSave();
    }

    /**
     * Pops one move: the first decrement skips the points word, and the next three read the tiles
     * and both positions. Both cells are restored unless the entry has source value 0 at cell
     * (0,0,0).
     */
    private void undoOneMove() {
        if(!this.replaying) {
            this.needsRefresh = true;
        }

        if(moveLogSize > 0) {
            --moveLogSize;
            short tiles = moveLog[--moveLogSize];
            short sourcePos = moveLog[--moveLogSize];
            short targetPos = moveLog[--moveLogSize];
            byte target = (byte)(tiles >> 8);
            byte source = (byte)(tiles & 0xff);
            int targetX = targetPos >> 8;
            int targetY = targetPos >> 4 & 0xf;
            int targetZ = targetPos & 0xf;
            int sourceX = sourcePos >> 8;
            int sourceY = sourcePos >> 4 & 0xf;
            int sourceZ = sourcePos & 0xf;
            if(source != 0 || sourceX != 0 || sourceY != 0 || sourceZ != 0) {
                board[targetX][targetY][targetZ] = target;
                board[sourceX][sourceY][sourceZ] = source;
            }

            if(!this.replaying) {
                this.markRegionDirty(targetX, targetX, targetY, targetY);
                this.markRegionDirty(sourceX, sourceX, sourceY, sourceY);
            }
        }

    }

    /**
     * Anchor of the tile the cursor points at. cursorCellX–Z further down hold the raw grid cell
     * that the direction keys move.
     */
    public int cursorX;
    public int cursorY;
    public int cursorZ;
    public int firstX;
    public int firstY;
    public int firstZ;
    public int secondX;
    public int secondY;
    public int secondZ;
    public int prevSecondX;
    public int prevSecondY;
    public int prevSecondZ;
    public int lastFirstX;
    public int lastFirstY;
    public int lastFirstZ;
    public int prevCursorX;
    public int prevCursorY;
    public int prevCursorZ;
    private byte[] dirtyRegion;
    public static boolean practice = false;
    public static int cooldown = 0;
    public static int repeatCount = 0;
    public static int lastKeys;
    public boolean replaying;
    public boolean fullRedrawPending;
    public boolean redrawBackground;
    public boolean redrawFrame;
    public boolean redrawCursor;
    private ResourceLoader res;
    private GameScreen status;
    /**
     * Indexed [x][y][z] over 15 columns, 11 rows and 6 layers. Each tile is stored once, at its
     * anchor cell on its layer, with 0 for empty; negative values appear while generateBoard runs.
     */
    public static byte[][][] board;
    public int state;
    public static int totalScore;
    public static int pendingScore;
    /**
     * Selectable pairs as counted by recountTiles.
     */
    public int remainingCount;
    public int availableCount;
    public int titleId;
    public int maxTime;
    public static int lives;
    public static int difficulty;
    public static int timeLeft;
    private long lastTickTime;
    /**
     * Results of findMatchingTile: the first tile met, its value as the kind and its cell, then
     * the first later tile that matches it.
     */
    public int searchKind;
    public int searchValue;
    public int searchX;
    public int searchY;
    public int searchZ;
    public int foundX;
    public int foundY;
    public int foundZ;
    private boolean needsRefresh;
    public boolean isStarted;
    private byte[] typeCounts;
    private byte[] specialCounts;
    private byte[] specialX;
    private byte[] specialY;
    private byte[] specialZ;
    private byte[] specialType;
    private byte[] normalX;
    private byte[] normalY;
    private byte[] normalZ;
    private byte[] normalType;
    private byte specialCount;
    private byte normalCount;
    private int normalHintIndex;
    private int specialHintIndex;
    private byte[] lastTypeXArr;
    private byte[] lastTypeYArr;
    private byte[] lastTypeZArr;
    private boolean hasMoved;
    private int cursorCellX;
    private int cursorCellY;
    private int cursorCellZ;
    /**
     * Target and source values of the newest move, used by the combo test, tick states 5 and 6,
     * and writeSnapshot.
     */
    public static byte lastTypeAValue;
    public static byte lastTypeBValue;
    public static short[] moveLog;
    public static int moveLogSize;
    public int tileWidth;
    public int tileHeight;
    public int originX;
    public int originY;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private Random random = new Random();
    public int bonusSavedLevel;
    public boolean bonusActive;
    public boolean bonusSavedState;
    public boolean hintRequested = false;

}
