/*
 * Draws a GameWorld's tile map and the units, projectiles and overlays on it, and moves the camera
 * toward the player. follow moves the world's camera centre. drawMap draws floor tiles through a
 * wrapping off-screen buffer that repaints only the columns and rows that newly come into view.
 * drawUnits walks the grid in draw order and interleaves decorations with units and projectiles
 * taken from ordered lists. The other methods update shake offsets and paint white flash, blackout
 * and letterbox bars. Much of the scroll state is static, so every instance shares it.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {

    private GameWorld game;
    /**
     * Last value of packed counter 2 seen during a full redraw.
     */
    private int cachedIndex = -1;

    /**
     * Previous and current camera origin in map pixels, shared by all instances because they are
     * static.
     */
    private static int lastCameraX = 0;
    private static int lastCameraY = 0;
    private static int cameraX = 0;
    private static int cameraY = 0;
    /**
     * Off-screen tile cache used as a ring buffer: tile cells land at their pixel position modulo
     * the buffer size.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    private short viewWidth = 0;
    private short viewHeight = 0;
    /**
     * Tile range the buffer currently holds; drawMap compares it with the new visible range to
     * pick the strips to repaint.
     */
    private static int firstCol = 0;
    private static int lastCol = 0;
    private static int firstRow = 0;
    private static int lastRow = 0;
    /**
     * Forces drawMap to repaint the whole visible range on its next call; reset sets it for every
     * instance because it is static.
     */
    private static boolean needsFullRedraw = true;
    private static int tickCounter = 0;
    /**
     * Shake countdown in calls to prepare; bit 1 of shakeFlags freezes shakeX and bit 2 freezes
     * shakeY.
     */
    protected short shakeTime;
    protected byte shakeFlags;
    protected byte shakeX;
    protected byte shakeY;
    /**
     * While positive, even values make drawTransition paint white, and drawUnits shows decorations
     * only on odd values.
     */
    protected byte flashCount;
    protected boolean blackout;
    protected boolean active = false;
    /**
     * Letterbox target; barHeight moves toward 40 or 0 by 4 pixels on each drawLetterbox call.
     */
    protected boolean letterboxOn;
    protected short barHeight;

    public TileLayer(GameWorld gw) {
        this.game = gw;
        this.viewWidth = Utils.screenWidth;
        // Height comes from the world's view bounds rather than the screen, so the map area can be
        // shorter than the display.
        this.viewHeight = this.game.viewBounds[3];
    }

    /**
     * Clears every effect and forces a full buffer repaint on the next drawMap.
     */
    public final void reset() {
        needsFullRedraw = true;
        flashCount = 0;
        blackout = false;
        shakeTime = 0;
        shakeFlags = 0;
        shakeY = 0;
        shakeX = 0;
        letterboxOn = false;
        barHeight = 0;
    }

    /**
     * Moves the camera one step toward the player on each axis. When the gap is more than 8
     * pixels, the step is twice state[22]. A smaller gap closes by half that step, or snaps onto
     * the player when the gap is smaller than the half step. For example, with state[22] = 3 the
     * step is 6 and the half step is 3, so a gap of 20 closes by 6, a gap of 5 by 3, and a gap of
     * 2 by 2.
     */
    public final void follow(Unit player) {
        short oldX = game.cameraCenterX;
        short oldY = game.cameraCenterY;
        int unitSpeed = player.state[22] << 1;
        int speedHalf = unitSpeed / 2;
        short playerX = player.stats[0];
        short playerY = player.stats[1];
        if (playerX > game.cameraCenterX) {
            if (playerX - game.cameraCenterX > 8) {
                game.cameraCenterX += unitSpeed;
            } else if (speedHalf > playerX - game.cameraCenterX) {
                game.cameraCenterX += playerX - game.cameraCenterX;
            } else {
                game.cameraCenterX += speedHalf;
            }
        } else if (playerX < game.cameraCenterX) {
            if (playerX - game.cameraCenterX < -8) {
                game.cameraCenterX -= unitSpeed;
            } else if (speedHalf > game.cameraCenterX - playerX) {
                game.cameraCenterX -= game.cameraCenterX - playerX;
            } else {
                game.cameraCenterX -= speedHalf;
            }
        }
        if (playerY > game.cameraCenterY) {
            if (playerY - game.cameraCenterY > 8) {
                game.cameraCenterY += unitSpeed;
            } else if (speedHalf > playerY - game.cameraCenterY) {
                game.cameraCenterY += playerY - game.cameraCenterY;
            } else {
                game.cameraCenterY += speedHalf;
            }
        } else if (playerY < game.cameraCenterY) {
            if (playerY - game.cameraCenterY < -8) {
                game.cameraCenterY -= unitSpeed;
            } else if (speedHalf > game.cameraCenterY - playerY) {
                game.cameraCenterY -= game.cameraCenterY - playerY;
            } else {
                game.cameraCenterY -= speedHalf;
            }
        }
        // Clamping and setting the dirty bit happen only when the player differs from the camera
        // centre as it was before this step.
        if (playerY != oldY || playerX != oldX) {
            game.clampCamera(game.cameraCenterX, game.cameraCenterY, false, false);
            game.dirtyFlags |= 2;
        }
    }

    /**
     * Turns the given offsets into map pixels by subtracting viewRect[6] and [7] and creates the
     * buffer on first use. It paints into the buffer only the tile strips that scrolled into view,
     * then copies the visible window to g in one, two or four pieces, depending on where it wraps
     * around the buffer edge.
     */
    public final synchronized void drawMap(Graphics g, int cx, int cy) {
        cameraX = -game.viewRect[6] + cx;
        cameraY = -game.viewRect[7] + cy;
        if (buffer == null) {
            // The buffer has two spare tiles on each axis, so a scroll of one tile fits without
            // overwriting visible cells; a 240-pixel view gives (10 + 2) * 24 = 288 pixels.
            bufferWidth = (viewWidth / 24 + 2) * 24;
            bufferHeight = (viewHeight / 24 + 2) * 24;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        if (needsFullRedraw) {
            int chunkIdx = game.accessPackedCounter(2, 0, false);
            if (cachedIndex != chunkIdx) {
                cachedIndex = chunkIdx;
                cameraX = -game.viewRect[6] + cx;
                cameraY = -game.viewRect[7] + cy;
            }
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }
        if (lastCameraX != cameraX || lastCameraY != cameraY) {
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }

        Graphics gptr = g;
        TileLayer me = this;
        int camX = cameraX;
        int camY = cameraY;
        // The visible range adds viewWidth / 24 + 1 tiles so a tile partly shown at the far edge
        // is included; camX 50 with a 240-wide view gives col 2 and endCol 13.
        int col = camX / 24;
        int row = camY / 24;
        int endCol = col + me.viewWidth / 24 + 1;
        int endRow = row + me.viewHeight / 24 + 1;

        // A full redraw records its range as the buffer contents, so the incremental checks below
        // find nothing left to paint this frame.
        if (needsFullRedraw) {
            needsFullRedraw = false;
            me.redrawTiles(me.bufferGraphics, col, row, endCol, endRow);
            firstCol = col;
            firstRow = row;
            lastCol = endCol;
            lastRow = endRow;
        }

        // Scrolling right paints only the columns from the old lastCol + 1 up to endCol. Scrolling
        // left paints only col up to the old firstCol - 1. Rows are limited to the new visible
        // range.
        if (firstCol != col) {
            int redrawStart, redrawEnd;
            if (firstCol < col) {
                redrawStart = lastCol + 1;
                redrawEnd = endCol;
            } else {
                redrawStart = col;
                redrawEnd = firstCol - 1;
            }
            me.redrawTiles(me.bufferGraphics, redrawStart, row, redrawEnd, endRow);
            firstCol = col;
            lastCol = endCol;
        }
        // The same strip logic runs vertically after the column update, across the new column
        // range col to endCol.
        if (firstRow != row) {
            int rowStart, rowEnd;
            if (firstRow < row) {
                rowStart = lastRow + 1;
                rowEnd = endRow;
            } else {
                rowStart = row;
                rowEnd = firstRow - 1;
            }
            me.redrawTiles(me.bufferGraphics, col, rowStart, endCol, rowEnd);
            firstRow = row;
            lastRow = endRow;
        }

        // These are the buffer positions of the view's start and end corners. When an end is not
        // greater than its start, the view wraps on that axis: with a 288 buffer and camX 100, bx
        // is 100 and ex is 340 % 288 = 52.
        int bx = camX % me.bufferWidth;
        int by = camY % me.bufferHeight;
        int ex = (camX + me.viewWidth) % me.bufferWidth;
        int ey = (camY + me.viewHeight) % me.bufferHeight;

        // In the wrapped cases, the part before the buffer edge goes to the destination origin.
        // The part starting at buffer 0 is placed at viewWidth - ex or viewHeight - ey.
        if (ex > bx) {
            if (ey > by) {
                me.drawTile(gptr, bx, by, me.viewWidth, me.viewHeight, 0, 0);
            } else {
                me.drawTile(gptr, bx, by, me.viewWidth, me.viewHeight - ey, 0, 0);
                me.drawTile(gptr, bx, 0, me.viewWidth, ey, 0, 0 + me.viewHeight - ey);
            }
        } else {
            if (ey > by) {
                me.drawTile(gptr, bx, by, me.viewWidth - ex, me.viewHeight, 0, 0);
                me.drawTile(gptr, 0, by, ex, me.viewHeight, me.viewWidth - ex, 0);
            } else {
                me.drawTile(gptr, bx, by, me.viewWidth - ex, me.viewHeight - ey, 0, 0);
                me.drawTile(gptr, bx, 0, me.viewWidth - ex, ey, 0, 0 + me.viewHeight - ey);
                me.drawTile(gptr, 0, by, ex, me.viewHeight - ey, me.viewWidth - ex, 0);
                me.drawTile(gptr, 0, 0, ex, ey, me.viewWidth - ex, 0 + me.viewHeight - ey);
            }
        }

        // drawTile leaves the clip set to its last piece, so the clip is reset to the whole map
        // view.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Copies a w by h buffer region starting at (srcX, srcY) to (destX, destY). It clips to the
     * destination and draws the whole buffer, shifted so the source point lands on the
     * destination.
     */
    private void drawTile(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        g.setClip(destX, destY, w, h);
        g.drawImage(buffer, destX - srcX, destY - srcY, 0);
    }

    /**
     * Clamps the range to the grid, then paints each cell at its wrapped buffer position. A cell
     * gets its floor sprite, or a black square when there is no usable floor index. A decoration
     * is painted too when its sprite parameter field is 40.
     */
    private void redrawTiles(Graphics g, int col, int row, int endCol, int endRow) {
        if (row < 0) row = 0;
        if (endRow > game.tileGrid.length - 1) endRow = game.tileGrid.length - 1;
        if (col < 0) col = 0;
        if (endCol > game.tileGrid[0].length - 1) endCol = game.tileGrid[0].length - 1;
        short[] tileRect = {0, 0, (short) bufferWidth, (short) bufferHeight};
        // Tile row r always maps to the same buffer slot; with a 288-pixel buffer, row 13 starts
        // at 312 % 288 = 24.
        int py = row * 24 % bufferHeight;

        for (int r = row; r <= endRow; r++) {
            int px = col * 24 % bufferWidth;

            for (int c = col; c <= endCol; c++) {
                int tileType;
                // The floor index is read from the bits at tileConfig[1], masked, and doubled. A
                // result of 2 selects tileAttrs[0] and 4 selects tileAttrs[2]; results of zero or
                // above tileAttrs.length fall back to black.
                if ((tileType = (game.tileGrid[r][c] >> game.tileConfig[1] & game.bitMasks[0]) << 1) > 0 && tileType <= game.tileAttrs.length) {
                    game.canvas.drawSprite(g, game.tileAttrs[tileType - 2], px + 12, py + 12, null);
                } else {
                    // The fill overwrites whatever an earlier tile left in this reused buffer
                    // slot.
                    g.setClip(px, py, 24, 24);
                    g.setColor(0);
                    g.fillRect(px, py, 24, 24);
                }

                int decorType;
                // Decorations whose parameter field is 40 are drawn into the buffer here;
                // drawUnits draws every other decoration each frame, interleaved with units.
                if ((decorType = game.tileGrid[r][c] >> game.tileConfig[2] & game.bitMasks[1]) > 0 && (game.canvas.spriteParams[game.tilesetIds[0][decorType - 1]] >> 4 & 63) == 40) {
                    game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[0][decorType - 1]][0], px + 12, py + 12, 0, -1, tileRect);
                }

                // Steps one cell right and wraps to the buffer's left edge, matching the modulo
                // used for the starting position.
                px += 24;
                if (px >= bufferWidth) {
                    px -= bufferWidth;
                }
            }

            py += 24;
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    /**
     * Walks columns startCol to endCol - 1, and in each column rows from endRow down to startRow,
     * stepping the screen position by tileConfig offsets. At each cell it draws the cell's
     * decoration, then every unit and projectile that comes before the next cell. Each list is
     * read with a single advancing index, so sortedObjects and spawner.projectiles must be ordered
     * by state[1] or attributes[1] ascending, then by state[0] or attributes[0] descending.
     */
    public final void drawUnits(Graphics backBuffer, int layerCamX, int layerCamY) {
        if (game.tileGrid == null) {
            return;
        }

        // Map 31 extends the walk ten rows past viewRect[4] and starts at row 0, and it widens the
        // margins below to 30 tiles.
        int endRow = game.viewRect[4] + 1;
        if (game.scriptRunner.mapId == 31) {
            endRow = game.viewRect[4] + 10;
        }
        if (endRow > game.tileGrid[0].length - 1) {
            endRow = game.tileGrid[0].length - 1;
        }
        game.gridToScreen(endRow, game.viewRect[3], game.viewRect);
        int baseX = game.viewRect[0] + game.viewRect[6] - layerCamX;
        // The walk starts from viewRect[0] and [1] as they stand after gridToScreen, offset by
        // viewRect[6] and [7] and shifted by the layer camera.
        int baseY = game.viewRect[1] + game.viewRect[7] - layerCamY;
        int colStartIdx = 0;
        int halfColW = game.tileConfig[10] >> 1;
        int halfRowH = game.tileConfig[11] >> 1;
        int projectileIdx = 0;
        int overlayIdx = 0;
        short startCol = game.viewRect[3];
        int endCol = game.viewRect[5] + 1;
        int startRow = game.viewRect[2] - 1;
        if (startRow < 0) {
            startRow = 0;
        }
        if (game.scriptRunner.mapId == 31) {
            startRow = 0;
        }

        if (endCol > game.tileGrid.length) {
            endCol = game.tileGrid.length;
        }

        int i;
        for (i = startCol; i < endCol; i++) {
            int px = baseX;
            int py = baseY;

            for (int j = endRow; j >= startRow; j--) {
                boolean isProjectileCol = false;
                boolean inClipRegion = false;
                int clipL = 240;
                int clipB = 288;

                if (game.scriptRunner.mapId == 31) {
                    clipL = 30 * game.tileSize[0];
                    clipB = 30 * game.tileSize[1];
                }
                // A cell counts as visible when its half-size box overlaps the view bounds,
                // widened by clipL on both sides and by clipB below; the top edge gets no margin.
                if (px + halfColW > game.viewBounds[0] - clipL && py + halfRowH > game.viewBounds[1] && px - halfColW < game.viewBounds[2] + clipL && py - halfRowH < game.viewBounds[3] + clipB) {
                    inClipRegion = true;
                    isProjectileCol = true;
                    int decorIdx;
                    // Parameter-40 decorations were already drawn into the floor buffer, so they
                    // are skipped. The others are hidden during blackout and while flashCount is
                    // even and positive.
                    if ((decorIdx = game.tileGrid[i][j] >> game.tileConfig[2] & game.bitMasks[1]) > 0 && !blackout && (flashCount == 0 || flashCount % 2 == 1) && (game.canvas.spriteParams[game.tilesetIds[0][decorIdx - 1]] >> 4 & 63) != 40) {
                        game.canvas.drawSprite(backBuffer, game.canvas.sprites[game.tilesetIds[0][decorIdx - 1]][0], px, py, game.counters[0] / 2, -1, game.viewBounds);
                        // On map 31, all objects are drawn right after each visible decoration,
                        // instead of being interleaved by grid position.
                        if (game.scriptRunner.mapId == 31) {
                            for (int k = 0; k < game.sortedObjects.size(); k++) {
                                Unit unit;
                                if ((unit = (Unit) game.sortedObjects.elementAt(k)) == game.player) {
                                    // Only the player gets level marks, and the player is drawn
                                    // only when not hidden.
                                    if (!game.player.hidden) {
                                        unit.drawSprite(backBuffer, game.viewBounds);
                                        unit.drawBadge(backBuffer, game.viewBounds);
                                        unit.drawEffects(backBuffer);
                                        unit.drawLevelMarks(backBuffer);
                                    }
                                } else {
                                    unit.drawSprite(backBuffer, game.viewBounds);
                                    unit.drawBadge(backBuffer, game.viewBounds);
                                    unit.drawEffects(backBuffer);
                                }
                            }
                        }
                    }
                }

                if (game.scriptRunner.mapId != 31) {
                    // A unit outside the clip region is still consumed, so the index stays in step
                    // with the walk.
                    while (colStartIdx < game.sortedObjects.size()) {
                        Unit nearUnit = (Unit) game.sortedObjects.elementAt(colStartIdx);
                        if (nearUnit.state[1] > i || nearUnit.state[1] == i && nearUnit.state[0] < j) {
                            break;
                        }
                        if (inClipRegion) {
                            if (nearUnit == game.player) {
                                if (!game.player.hidden) {
                                    nearUnit.drawSprite(backBuffer, game.viewBounds);
                                    nearUnit.drawBadge(backBuffer, game.viewBounds);
                                    nearUnit.drawEffects(backBuffer);
                                    nearUnit.drawLevelMarks(backBuffer);
                                }
                            } else {
                                nearUnit.drawSprite(backBuffer, game.viewBounds);
                                nearUnit.drawBadge(backBuffer, game.viewBounds);
                                nearUnit.drawEffects(backBuffer);
                            }
                        }
                        colStartIdx++;
                    }
                }

                while (projectileIdx < game.spawner.projectiles.size()) {
                    Projectile proj = (Projectile) game.spawner.projectiles.elementAt(projectileIdx);
                    // Projectiles with attributes[3] == -1 are passed over without drawing them or
                    // stopping the scan.
                    if (proj.attributes[3] == -1) {
                        projectileIdx++;
                        continue;
                    }
                    if (proj.attributes[1] > i || proj.attributes[1] == i && proj.attributes[0] < j) {
                        break;
                    }
                    if (isProjectileCol) {
                        proj.draw(backBuffer, game.viewBounds);
                    }
                    projectileIdx++;
                }

                // Each row step moves left by tileConfig[6] and down by tileConfig[7]; each column
                // step adds tileConfig[9] and [8].
                px -= game.tileConfig[6];
                py += game.tileConfig[7];
            }

            baseX += game.tileConfig[9];
            baseY += game.tileConfig[8];
        }
        // A second walk draws unit overlays after all units and decorations, so overlays always
        // sit on top. It starts from viewRect without subtracting the layer camera and uses fixed
        // margins of 144 and 192 pixels.
        int colEndOffsetX = game.viewRect[0] + game.viewRect[6];
        int colOffsetY = game.viewRect[1] + game.viewRect[7];

        for (int ci = startCol; ci < endCol; ci++) {
            int rowOffsetX = colEndOffsetX;
            int rowOffsetY = colOffsetY;

            for (int ri = endRow; ri >= startRow; ri--) {
                boolean inExtendedRegion = false;
                if (rowOffsetX + halfColW > game.viewBounds[0] - 144 && rowOffsetY + halfRowH > game.viewBounds[1] && rowOffsetX - halfColW < game.viewBounds[2] + 144 && rowOffsetY - halfRowH < game.viewBounds[3] + 192) {
                    inExtendedRegion = true;
                }
                while (overlayIdx < game.sortedObjects.size()) {
                    Unit shadowUnit = (Unit) game.sortedObjects.elementAt(overlayIdx);
                    if (shadowUnit.state[1] > ci || shadowUnit.state[1] == ci && shadowUnit.state[0] < ri) {
                        break;
                    }
                    if (inExtendedRegion && (shadowUnit != game.player || !game.player.hidden)) {
                        shadowUnit.drawOverlays(backBuffer, game.viewBounds);
                    }
                    overlayIdx++;
                }
                rowOffsetX -= game.tileConfig[6];
                rowOffsetY += game.tileConfig[7];
            }
            colEndOffsetX += game.tileConfig[9];
            colOffsetY += game.tileConfig[8];
        }

        // When player state[10] is 11 or 12, the player sprite and level marks are drawn again
        // above everything else.
        if ((game.player.state[10] == 11 || game.player.state[10] == 12) && !game.player.hidden) {
            game.player.drawSprite(backBuffer, game.viewBounds);
            game.player.drawLevelMarks(backBuffer);
        }

        // While shakeAmount or shakeTimer is positive, the first tileset-1 entry whose parameter
        // field is 62 is drawn at the top centre, falling back to entry 0. The frame is the count
        // minus one, and shakeAmount takes priority: shakeAmount 3 gives frame 2.
        if (game.shakeAmount > 0 || game.shakeTimer > 0) {
            int crystalTileId = 0;
            for (int k = 0; k < game.tilesetIds[1].length; k++) {
                int tileAttr;
                short spriteId = game.tilesetIds[1][k];
                if ((tileAttr = game.canvas.spriteParams[spriteId] >> 4 & 63) == 62) {
                    crystalTileId = k;
                    break;
                }
            }
            int frameIdx;
            if (game.shakeAmount > 0) {
                frameIdx = game.shakeAmount - 1;
            } else {
                frameIdx = game.shakeTimer - 1;
            }

            game.canvas.drawSprite(backBuffer, game.canvas.sprites[game.tilesetIds[1][crystalTileId]][frameIdx], Utils.screenWidth / 2, 80, game.counters[0], -1, game.viewBounds);
            return;
        }
    }

    /**
     * Counts the shake down and picks a new offset of (randomInt(3) - 1) * 3 for each axis not
     * frozen by shakeFlags, which is -3, 0 or 3 when the result is 0 to 2. The call that reaches
     * zero resets both offsets, and the next call clears the flags.
     */
    protected final void prepare() {
        if (shakeTime <= 0) {
            shakeFlags = 0;
            return;
        }
        if (shakeTime > 0) {
            shakeTime--;
        }
        if ((shakeFlags & 1) == 0) {
            shakeX = (byte) ((game.randomInt(3) - 1) * 3);
        }
        if ((shakeFlags & 2) == 0) {
            shakeY = (byte) ((game.randomInt(3) - 1) * 3);
        }
        if (shakeTime <= 0) {
            shakeX = shakeY = 0;
        }
    }

    /**
     * Returns true only on frames painted white; flashCount is not changed here.
     */
    final boolean drawTransition(Graphics g) {
        if (flashCount <= 0) {
            return false;
        }
        if (flashCount % 2 == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return true;
        }
        return false;
    }

    final boolean drawBlackout(Graphics g) {
        if (blackout) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return true;
        }
        return false;
    }

    /**
     * Bars grow 4 pixels per call up to 40 while on, so opening takes 10 calls, and shrink 4 per
     * call to 0 when off.
     */
    final void drawLetterbox(Graphics g) {
        if (letterboxOn) {
            if (barHeight < 40) {
                barHeight += 4;
            }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, barHeight);
            g.fillRect(0, Utils.screenHeight - barHeight, viewWidth, Utils.screenHeight);
        } else if (barHeight > 0) {
            barHeight -= 4;
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, barHeight);
            g.fillRect(0, Utils.screenHeight - barHeight, viewWidth, Utils.screenHeight);
        }
    }
}
