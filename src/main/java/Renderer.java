/*
 * Draws each game screen onto one shared MIDP Graphics, and paint() chooses the screen from
 * GameState.state. Static fields hold the screen size, the Graphics target, and the camera's
 * world-pixel position. drawGameWorld writes that camera position and drawActors then subtracts
 * it, so actors must be drawn after the camera is computed. The scrolling map view keeps
 * scrollBuffer as a cache of 6px map tiles whose top-left sits at scrollOffsetX/Y. drawMap moves
 * that cache in 6px steps through scrollMap, which repaints only the edge strip that is uncovered.
 * graphics and the screen size must be set before paint(), and createBuffers must run before the
 * map view, because scrollMap reads both buffers without a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Renderer {
    /**
     * Set from outside this class and read by every drawing method to centre, clear and clip to
     * the full screen.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Target for every method here except drawTiles, which draws into the Graphics it is passed,
     * usually one of the scroll buffers.
     */
    static Graphics graphics;

    /* anchor combos.. */
    static final int ANCHOR_TOP_LEFT = Graphics.LEFT | Graphics.TOP;
    static final int ANCHOR_TOP_CENTER = Graphics.HCENTER | Graphics.TOP;
    static final int ANCHOR_TOP_RIGHT = Graphics.RIGHT | Graphics.TOP;
    
    /**
     * World-pixel position of the screen's top-left corner in the game view. drawGameWorld writes
     * it each frame and drawActors reads it to place actors relative to the screen.
     */
    static int cameraX;
    static int cameraY;

    /**
     * Off-screen copy of the map view, 6px wider and taller than the screen. Its pixel (0,0) shows
     * map pixel (scrollOffsetX, scrollOffsetY).
     */
    static Image scrollBuffer;
    /**
     * Scratch image that scrollMap draws the shifted copy into before the two buffers are swapped.
     */
    static Image scrollBufferBack;
    /**
     * Map-pixel coordinates drawn at scrollBuffer's top-left. scrollMap changes them together with
     * the buffer contents, so they must never be changed alone.
     */
    static int scrollOffsetX;
    static int scrollOffsetY;

    /*────────────────────────────────────────────────────────
      Helpers
    ────────────────────────────────────────────────────────*/
    private static void drawCenteredImage(Image img) {
        // Clears to black first, so an image smaller than the screen leaves black borders rather
        // than the previous screen.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(img, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Fills one font-height row at y and centres the label in it. A negative menuIndex marks a
     * disabled entry: dark red on black, with the label wrapped in parentheses.
     */
    static void drawMenuItem(int menuIndex, int y, String label) {
        int bgColor = 0x202020;
        int fgColor = 0xA0A0A0;
        if (menuIndex < 0) {
            fgColor = 0x800000;
            bgColor = 0x000000;
            label = new StringBuffer().append('(').append(label).append(')').toString();
        }

        // Checked after the disabled styling, so the selected row always gets the green colours,
        // even when it is disabled. A disabled label keeps its parentheses.
        if (GameState.menuPos == menuIndex) {
            bgColor = 0x40FF40;
            fgColor = 0x003000;
        }

        graphics.setColor(bgColor);
        graphics.fillRect(0, y, screenWidth, Engine.fontHeight);
        graphics.setColor(fgColor);
        graphics.drawString(label, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    /*────────────────────────────────────────────────────────
      Renderers
    ────────────────────────────────────────────────────────*/
    private static void drawMainMenu() {
        // Draws nothing at all until all four menu images are loaded.
        if (ImageLoader.nameImage == null || ImageLoader.titleImage == null || ImageLoader.mainImage == null || ImageLoader.mainImageHighlight == null) {
            return;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.nameImage, 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(ImageLoader.titleImage, screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

        // Centres the 101x102 logo image, then moves it 6px right. The highlight regions below are
        // measured from this same corner.
        int logoX = (screenWidth - 101) >> 1;
        logoX += 6;
        int logoY = (screenHeight - 102) >> 1;

        /* menu highlight regions, one per menu entry */
        int[] hiliteRegions = { 0,0,101,20, 0,20,101,44, 0,44,101,75, 0,75,101,102 };

        /* draw static logo */
        graphics.drawImage(ImageLoader.mainImage, logoX, logoY, ANCHOR_TOP_LEFT);

        /* draw highlight */
        int regionIdx = (GameState.menuPos & 3) << 2;
        // menuPos & 3 wraps any value into one of the four bands, and << 2 turns it into the
        // offset of that band's x1,y1,x2,y2 group. For example, menuPos 2 gives offset 8, which is
        // the band from y 44 to 75. The clip is then logoX, logoY+44, 101 wide and 31 tall.
        int clipX1 = hiliteRegions[regionIdx + 0];
        int clipY1 = hiliteRegions[regionIdx + 1];
        int clipX2 = hiliteRegions[regionIdx + 2];
        int clipY2 = hiliteRegions[regionIdx + 3];
        graphics.setClip(logoX + clipX1, logoY + clipY1, clipX2 - clipX1, clipY2 - clipY1);
        // The highlight copy of the logo is drawn whole, but the clip lets only the selected band
        // show over the plain logo.
        graphics.drawImage(ImageLoader.mainImageHighlight, logoX, logoY, ANCHOR_TOP_LEFT);

        // Restores the full-screen clip so the score text, and anything drawn later in this frame,
        // is not cut to the highlight band.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        String scoreTxt = new StringBuffer().append("Hi-score: ").append(GameState.highScore).toString();
        graphics.setColor(0xFFFFFF);
        graphics.drawString(scoreTxt, screenWidth - 1, 1, ANCHOR_TOP_RIGHT);
    }

    /**
     * Draws four label/value rows, one font height apart, starting at startY. Labels are
     * right-aligned to end 4px left of statX, and values start at statX. statX is 5/8 of the
     * width, for example 88 + 22 = 110 on a 176px screen.
     */
    private static void drawStats(int startY) {
        int y = startY;
        int lineStep = Engine.fontHeight;
        int statX = (screenWidth >> 1) + (screenWidth >> 3);

        graphics.setColor(0xC0C0C0);
        graphics.drawString("score:", statX - 4, y, ANCHOR_TOP_RIGHT);
        String scoreTxt = Integer.toString(GameState.score);
        graphics.setColor(0xFFFF00);
        graphics.drawString(scoreTxt, statX, y, ANCHOR_TOP_LEFT);
        y += lineStep;

        graphics.setColor(0xC0C0C0);
        graphics.drawString("diamonds:", statX - 4, y, ANCHOR_TOP_RIGHT);
        String diamondTxt = Integer.toString(GameState.diamondsLeft);
        // Any count above 6 shows "Plenty!" instead of the number. Counts from 0 to 6 show as
        // digits.
        if (GameState.diamondsLeft > 6) diamondTxt = "Plenty!";
        graphics.setColor(0xFFFF00);
        graphics.drawString(diamondTxt, statX, y, ANCHOR_TOP_LEFT);
        y += lineStep;

        graphics.setColor(0xC0C0C0);
        graphics.drawString("time taken:", statX - 4, y, ANCHOR_TOP_RIGHT);
        // animCount is read as hundredths of a second, and only the tenths digit is kept. For
        // example, 1234 shows as "12.3s".
        String timeTxt = new StringBuffer()
                .append(GameState.animCount / 100)
                .append(".")
                .append((GameState.animCount / 10) % 10)
                .append("s")
                .toString();
        graphics.setColor(0xFFFF00);
        graphics.drawString(timeTxt, statX, y, ANCHOR_TOP_LEFT);
        y += lineStep;

        graphics.setColor(0xC0C0C0);
        graphics.drawString("lives:", statX - 4, y, ANCHOR_TOP_RIGHT);
        String livesTxt = Integer.toString(GameState.lives);
        graphics.setColor(0xFFFF00);
        graphics.drawString(livesTxt, statX, y, ANCHOR_TOP_LEFT);
        y += lineStep;
    }

    /**
     * Same layout as the main menu, but uses the 86x81 status panel and its highlight, followed by
     * a heading and the stats block.
     */
    private static void drawStory() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.nameImage, 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        // Centres the panel and moves it 24px down, leaving room for the heading and the stats
        // text above it.
        int icoX = (screenWidth - 86) >> 1;
        int icoY = ((screenHeight - 81) >> 1) + 24;

        int[] icoRegions = { 0,0,86,22, 0,22,86,43, 0,43,86,63, 0,63,86,81 };

        graphics.drawImage(ImageLoader.statusImage, icoX, icoY, ANCHOR_TOP_LEFT);

        // Unlike the main menu, a menuPos outside the table falls back to region 0 rather than
        // wrapping. menuPos 4 gives 16, which is more than 12, so it becomes 0.
        int icoIdx = GameState.menuPos << 2;
        if (icoIdx > icoRegions.length - 4) icoIdx = 0;
        // A negative menuPos also falls back to region 0, so the array index stays in range.
        if (icoIdx < 0) icoIdx = 0;
        int clipX1 = icoRegions[icoIdx + 0];
        int clipY1 = icoRegions[icoIdx + 1];
        int clipX2 = icoRegions[icoIdx + 2];
        int clipY2 = icoRegions[icoIdx + 3];
        graphics.setClip(icoX + clipX1, icoY + clipY1, clipX2 - clipX1, clipY2 - clipY1);
        graphics.drawImage(ImageLoader.statusImageHighlight, icoX, icoY, ANCHOR_TOP_LEFT);

        // Resets the clip before the title image, which is drawn flush with the bottom-right
        // corner.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

        // The heading sits 2px from the top, and drawStats starts one line below it.
        int y = 0;
        int lineStep = Engine.fontHeight;
        y += 2;

        graphics.setColor(0x808080);
        graphics.drawString("The story so far...", 1, y, ANCHOR_TOP_LEFT);
        y += lineStep;
        drawStats(y);
    }

    /**
     * Shows a black banner that grows from the centre to 160px wide, holds, then shrinks, and
     * prints the level name only while the banner is at full width. The width is animCount*4,
     * mirrored around 750. For example, animCount 50 gives 200, capped to 160. animCount 360 gives
     * 1440, mirrored to 60. animCount 376 gives 1504, mirrored to -4, so nothing is drawn.
     */
    static void drawNameBar() {
        int timeLeft = GameState.animCount << 2;
        if (timeLeft >= 750) timeLeft = 1500 - timeLeft;
        if (timeLeft < 0) return;
        if (timeLeft > 160) timeLeft = 160;

        // Subtraction binds tighter than the shift, so this is (screenWidth - timeLeft) / 2, which
        // centres the banner.
        int filledX = screenWidth - timeLeft >> 1;

        graphics.setColor(0x000000);
        graphics.fillRect(filledX, 10, timeLeft, 30);
        graphics.setColor(0xE0E0E0);
        if (timeLeft >= 160) {
            graphics.drawString(LevelLoader.levelName, screenWidth >> 1, 18, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws nothing until the tile images are loaded.
     */
    private static void drawGameWorld() {
        if (ImageLoader.skinTiles == null) return;

        /* compute camera pos */
        cameraX = GameState.playerX << 4;
        // The player position is in tiles. Multiplying by 16 gives sub-tile units, so moveStep
        // below can add a part-tile offset.
        cameraY = GameState.playerY << 4;

        switch (GameState.moveDirection) {
            // GameState.moveStep adds the part-way step along moveDirection: 1 and 2 move y down
            // and up in value, and 3 and 4 do the same for x.
            case 1: cameraY -= GameState.moveStep; break;
            case 2: cameraY += GameState.moveStep; break;
            case 3: cameraX -= GameState.moveStep; break;
            case 4: cameraX += GameState.moveStep; break;
        }

        // Adds half a tile (8 of 16 units) to aim at the tile's centre. The next lines scale by
        // TILE_SIZE/16 to get pixels, then subtract half the screen to get the top-left corner.
        // For example, with 28px tiles and playerX 3 at rest: (48+8)*28>>4 = 98 = 3*28+14.
        cameraX += 8;
        cameraY += 8;
        /* scale 16-unit tile coords to 28px tiles */
        cameraX *= ImageLoader.TILE_SIZE;
        cameraX >>= 4;
        cameraY *= ImageLoader.TILE_SIZE;
        cameraY >>= 4;
        cameraX -= screenWidth >> 1;
        cameraY -= screenHeight >> 1;

        /* draw background tiles */
        int tileX;
        // Java integer division truncates toward zero, so a plain divide would turn -5 into tile
        // 0. Subtracting TILE_SIZE-1 first rounds down instead: (-5-27)/28 = -1. That way the
        // first column starts at or left of the screen edge.
        if (cameraX >= 0) tileX = cameraX / ImageLoader.TILE_SIZE; else tileX = (cameraX - ImageLoader.TILE_SIZE + 1) / ImageLoader.TILE_SIZE;
        int tileY;
        if (cameraY >= 0) tileY = cameraY / ImageLoader.TILE_SIZE; else tileY = (cameraY - ImageLoader.TILE_SIZE + 1) / ImageLoader.TILE_SIZE;

        // Row offset into the flat tiles array. It can be negative or past the end, but it is only
        // used when rowValid is true.
        int idx = tileY * LevelLoader.mapWidth;
        // Screen x of the first column's left edge. It is 0 or negative, so a partly visible tile
        // fills the left edge.
        int startX = tileX * ImageLoader.TILE_SIZE - cameraX;
        int startY = tileY * ImageLoader.TILE_SIZE - cameraY;

        int endX = screenWidth;
        int endY = screenHeight;
        int x = startX;
        int y = startY;

        // Each loop steps one tile and stops once the next tile would start past the screen edge,
        // so a partial last row and column are still drawn.
        while (y < endY) {
            // Rows and columns outside the map draw outsideTile, so the view may extend past the map
            // edges without indexing out of the tiles array.
            boolean rowValid = tileY >= 0 && tileY < LevelLoader.mapHeight;
            x = startX;
            int mapX = tileX;
            while (x < endX) {
                byte tileVal = LevelLoader.outsideTile;
                if (rowValid && mapX >= 0 && mapX < LevelLoader.mapWidth) {
                    tileVal = LevelLoader.tiles[idx + mapX];
                }
                // Only the low 6 bits choose the image, so higher bits in a tile byte do not
                // affect how it is drawn.
                int tileIndex = tileVal & 63;
                if (tileIndex == 30) tileIndex = 6; // tile 30 is drawn with image 6
                graphics.drawImage(ImageLoader.skinTiles[tileIndex], x, y, Graphics.LEFT | Graphics.TOP);
                x += ImageLoader.TILE_SIZE;
                mapX++;
            }
            y += ImageLoader.TILE_SIZE;
            tileY++;
            idx += LevelLoader.mapWidth;
        }

        /* draw Repton centered */
        int spriteX = screenWidth - ImageLoader.TILE_SIZE >> 1;
        // Subtraction binds before the shift, so the player tile is centred on screen. This
        // matches the camera, which was aimed at the centre of the player's tile.
        int spriteY = screenHeight - ImageLoader.TILE_SIZE >> 1;

        // GameState.playerFrame is used directly as the skinTiles index of the player image.
        graphics.drawImage(ImageLoader.skinTiles[GameState.playerFrame], spriteX, spriteY, ANCHOR_TOP_LEFT);

        /* draw enemies/actors */
        drawActors();
        // Drawn last so the name banner covers both the tiles and the actors.
        drawNameBar();
    }

    /**
     * Draws each of the four actor slots whose phase is 32 or more. Every slot must hold an Enemy,
     * because the fields are read with no null check. Positions use the same 16-units-per-tile
     * scheme as the camera but without the +8, because actors are anchored at their top-left.
     */
    static void drawActors() {
        for (int t = 0; t < 4; t++) {
            Enemy actor = GameState.actors[t];
            if (actor.phase >= 32) {
                int locX = actor.homeX << 4;
                int locY = actor.homeY << 4;
                switch (actor.direction) {
                    case 1: locY -= actor.moveTimer; break;
                    case 2: locY += actor.moveTimer; break;
                    case 3: locX -= actor.moveTimer; break;
                    case 4: locX += actor.moveTimer; break;
                }
                /* scale */
                int px = locX * ImageLoader.TILE_SIZE >> 4;
                // The multiply happens before the shift. For example, with 28px tiles, homeX 5
                // moving right with moveTimer 8 gives locX 88 and px 88*28>>4 = 154, which is five
                // and a half tiles.
                int py = locY * ImageLoader.TILE_SIZE >> 4;
                int drawX = px - cameraX;
                int drawY = py - cameraY;
                // Subtracting cameraX/Y converts world pixels to screen pixels, so this depends on
                // drawGameWorld having set the camera earlier in the same frame.
                graphics.drawImage(ImageLoader.skinTiles[actor.frame], drawX, drawY, ANCHOR_TOP_LEFT);
            }
        }
    }

    /**
     * Same clip-highlight scheme as the main menu, using a 95x90 panel with five stacked bands.
     * The panel is centred, then raised 12px.
     */
    private static void drawPracticeMenu() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.nameImage, 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        int panelX = (screenWidth - 95) >> 1;
        int panelY = (screenHeight - 90) >> 1;
        panelY -= 12;

        int[] panelRegions = { 0,0,95,17, 0,17,95,36, 0,36,95,52, 0,52,95,71, 0,71,95,90 };

        graphics.drawImage(ImageLoader.pracImage, panelX, panelY, ANCHOR_TOP_LEFT);

        int regIdx = GameState.menuPos << 2;
        // A menuPos above 4 falls back to band 0 instead of wrapping. For example, menuPos 5 gives
        // 20, which is more than 16, so it becomes 0.
        if (regIdx > panelRegions.length - 4) regIdx = 0;
        if (regIdx < 0) regIdx = 0;
        int x1 = panelRegions[regIdx + 0];
        int y1 = panelRegions[regIdx + 1];
        int x2 = panelRegions[regIdx + 2];
        int y2 = panelRegions[regIdx + 3];

        // Clipping to the band lets only the selected entry of the highlight panel show over the
        // plain panel.
        graphics.setClip(panelX + x1, panelY + y1, x2 - x1, y2 - y1);
        graphics.drawImage(ImageLoader.pracImageHighlight, panelX, panelY, ANCHOR_TOP_LEFT);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Uses the same hundredths format as drawStats. The line is drawn three quarters of the way
     * down, below the title image, which is centred 24px above the middle.
     */
    private static void drawTimeTaken() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, screenWidth >> 1, (screenHeight >> 1) - 24, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setColor(0xFFFF00);
        int secs = GameState.animCount / 100;
        int tenths = (GameState.animCount / 10) % 10;
        String txt = new StringBuffer()
                .append("Time taken: ")
                .append(secs)
                .append(".")
                .append(tenths)
                .append("s")
                .toString();
        graphics.drawString(txt, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Lists levels 0 to maxLevel, one per 12px row, from the top. Each row shows the name
     * right-aligned and its letter (A, B, ...) just to the right of it.
     */
    private static void drawLevelList() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

        int maxLevel = GameState.maxLevel;
        // xOff slides the rows in. It is 200px at animStep 0 and shrinks by 4 per step until it
        // reaches 0 at animStep 50.
        int xOff = 200 - (GameState.animStep << 2);
        if (xOff < 0) xOff = 0;

        int y = 0;
        for (int i = 0; i <= maxLevel; ++i) {
            int colorPrimary = 0x808080;
            // The name array is read with an offset of 4, so levelNames needs at least maxLevel +
            // 5 entries.
            String levelName = LevelLoader.levelNames[i + 4];
            // Levels up to unlockedLevel are white and the rest grey. The selected row's yellow
            // overrides both.
            if (i <= GameState.unlockedLevel) colorPrimary = 0xFFFFFF;
            if (GameState.menuPos == i) colorPrimary = 0xFFF000;
            graphics.setColor(colorPrimary);
            graphics.drawString(levelName, screenWidth - 20 + xOff, y, ANCHOR_TOP_RIGHT);
            graphics.setColor(0xE0E0E0);
            String letter = String.valueOf((char)('A' + i));
            graphics.drawString(letter, screenWidth - 16 + xOff, y, ANCHOR_TOP_LEFT);
            // Flipping the sign for each row makes even rows enter from the right and odd rows
            // from the left.
            xOff = -xOff;
            y += 12;
        }
    }

    /**
     * Shows the message at (20, 15), then the stats block two lines lower. The title image is
     * anchored at the bottom centre.
     */
    private static void drawLifeLost() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

        int lineStep = Engine.fontHeight;
        int y = 15;
        int x = 20;
        graphics.setColor(0xE0E0E0);
        graphics.drawString("You lost a life!", x, y, ANCHOR_TOP_LEFT);
        y += lineStep + lineStep;
        drawStats(y);
    }

    /**
     * Serves states 10 and 11. Both show the score, and only state 11 adds the new high-score line
     * under it.
     */
    private static void drawScoreSummary() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageLoader.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        int lineStep = Engine.fontHeight;
        int y = 24;
        String scoreLine = new StringBuffer().append("score: ").append(GameState.score).toString();
        graphics.setColor(0xFFFF00);
        graphics.drawString(scoreLine, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;

        if (GameState.state == 11) {
            String highScoreTxt = "New Hi-score!";
            graphics.setColor(0xFFFFFF);
            graphics.drawString(highScoreTxt, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Shows one help page for each levelIndex from -4 to -1. Each page has a white title, one
     * blank line, then grey body lines at one font height each. Any other levelIndex leaves a
     * blank black screen.
     */
    private static void drawHelpText() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int centerX = screenWidth >> 1;
        int y = 4;
        int lineStep = Engine.fontHeight;

        if (GameState.levelIndex == -4) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Diamonds", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep + lineStep;
            graphics.setColor(0xC0C0C0);
            graphics.drawString("Repton loves", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Diamonds. His aim", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("in life is to collect", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("every diamond he", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("can find.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Some diamonds are", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("hidden inside Safes", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("which can only be", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("opened by finding", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("a Key", centerX, y, Graphics.HCENTER | Graphics.TOP);
        }

        if (GameState.levelIndex == -3) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Rocks", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep + lineStep;
            graphics.setColor(0xC0C0C0);
            graphics.drawString("Most levels have", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Rocks. These are", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("round and fall off", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("curved surfaces.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Letting a rock fall", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("onto Repton's head", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("will be fatal.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Repton can however", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("push unobstructed", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("rocks sideways.", centerX, y, Graphics.HCENTER | Graphics.TOP);
        }

        if (GameState.levelIndex == -2) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Monsters", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep + lineStep;
            graphics.setColor(0xC0C0C0);
            graphics.drawString("Eggs found in the", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("mazes hatch into", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Monsters when they", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("are dropped or", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("pushed.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Monsters will chase", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("Repton and kill on", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("contact - but they", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("can be flattened", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("under rocks.", centerX, y, Graphics.HCENTER | Graphics.TOP);
        }

        if (GameState.levelIndex == -1) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Repton Shuffle", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep + lineStep;
            graphics.setColor(0xC0C0C0);
            graphics.drawString("An essential move.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("If Repton has a", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("rock resting on his", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("head, by quickly", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("moving sideways", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("then back he can", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("push it across", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("as it falls.", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("This level is full", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("of opportunities to", centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineStep;
            graphics.drawString("perfect this skill.", centerX, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawCredits() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int lineStep = Engine.fontHeight;
        // The credits below occupy 26 line slots, counting blank gaps, so adding or removing lines
        // must change 26. The clamp writes viewY back. When the text is shorter than the screen,
        // maxScroll is negative and the second clamp wins.
        int maxScroll = 26 * lineStep - screenHeight;
        // viewY is the scroll offset in pixels, so a value below 0 would push the text downward.
        if (GameState.viewY < 0) GameState.viewY = 0;
        if (GameState.viewY > maxScroll) GameState.viewY = maxScroll;

        int centerX = screenWidth >> 1;
        // Starting at -viewY makes increasing viewY move the whole block up.
        int y = -GameState.viewY;
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Bytefield", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Check www.bytefield.example", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("for Repton", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("hints & news.", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Code: Alex Carter", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Graphics: Sam Porter", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep + lineStep;
        graphics.drawString("Level design:", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Chris Miller,", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Jordan Blake,", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Robin Hayes,", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Sam Porter,", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Lee Morgan", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep + lineStep;
        graphics.drawString("Crestline Media", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Originally released", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("as Repton in 1985", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Created by Chris Miller", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep + lineStep;
        graphics.drawString("Repton (c) 1985-2002", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("Crestline Games", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep + lineStep;
        graphics.drawString("Xmas Repton", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep;
        graphics.drawString("(c) 2002 Bytefield", centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += lineStep + lineStep;
        // Only the final version line is green. It reads Engine.VERSION.
        graphics.setColor(0x00FF00);
        graphics.drawString(new StringBuffer().append("ver. ").append(Engine.VERSION).toString(), centerX, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws scrolling tile columns beside a centred message and an animated trophy tile. All
     * motion is driven by animStep.
     */
    private static void drawGameComplete() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        /* scroll effect using 28px tiles */
        int offsetV = (GameState.animStep >> 1) & 31;
        for (int y = -32; y < screenHeight; y += 32) {
            int yy = y + offsetV;
            graphics.drawImage(ImageLoader.skinTiles[0], ImageLoader.TILE_SIZE, yy, ANCHOR_TOP_LEFT);
            graphics.drawImage(ImageLoader.skinTiles[0], screenWidth - (ImageLoader.TILE_SIZE << 1), yy, ANCHOR_TOP_LEFT);
        }
        // offsetH uses every animStep, so the outer skinTiles[1] columns at both edges move twice
        // as fast as the inner ones.
        int offsetH = GameState.animStep & 31;
        for (int x = -32; x < screenHeight; x += 32) {
            int xx = x + offsetH;
            graphics.drawImage(ImageLoader.skinTiles[1], 0, xx, ANCHOR_TOP_LEFT);
            graphics.drawImage(ImageLoader.skinTiles[1], screenWidth - ImageLoader.TILE_SIZE, xx, ANCHOR_TOP_LEFT);
        }

        int lineStep = Engine.fontHeight;
        int centerX = screenWidth >> 1;
        // The three text lines start two lines plus 20px above the middle. The trophy goes 16px
        // below the last line.
        int y = (screenHeight >> 1) - (lineStep << 1);
        y -= 20;
        graphics.setColor(0xFFFFFF);
        graphics.drawString("GAME", centerX, y, ANCHOR_TOP_CENTER);
        y += lineStep;
        graphics.drawString("COMPLETE", centerX, y, ANCHOR_TOP_CENTER);
        y += lineStep;
        graphics.drawString("Well Done!", centerX, y, ANCHOR_TOP_CENTER);
        y += lineStep + 16;

        /* animation frames as tile indices */
        final byte[] trophyTiles = {30, 45, 30, 46};
        // The frame changes every 16 animSteps and runs through 30, 45, 30, 46. For example,
        // animStep 40 gives index 2, which is tile 30.
        int idx = (GameState.animStep >> 4) & 3;
        graphics.drawImage(ImageLoader.skinTiles[trophyTiles[idx]], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    /*────────────────────────────────────────────────────────
      Scrolling map view
    ────────────────────────────────────────────────────────*/
    static void drawTiles(Graphics gfx, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Fills the rectangle from (clipLeft, clipTop) to (clipRight, clipBottom) of gfx with 6px
        // map tiles. Local pixel (0,0) shows map pixel (scrollOffsetX, scrollOffsetY). Returns
        // without drawing when mapTiles is not loaded.
        if (ImageLoader.mapTiles == null) return;

        int startMapX;
        int mapX;
        // Rounds down for negative map pixels as well. For example, -1 gives (-1-5)/6 = -1, not 0.
        // This way the first tile drawn covers clipLeft.
        if (scrollOffsetX + clipLeft >= 0) startMapX = (scrollOffsetX + clipLeft) / 6; else startMapX = (scrollOffsetX + clipLeft - 5) / 6;
        mapX = startMapX;

        int startMapY;
        int mapY;
        if (scrollOffsetY + clipTop >= 0) startMapY = (scrollOffsetY + clipTop) / 6; else startMapY = (scrollOffsetY + clipTop - 5) / 6;
        mapY = startMapY;

        // Row offset into tiles. It is only dereferenced when inRangeY holds.
        int tileIdx = mapY * LevelLoader.mapWidth;
        int tileDrawStartX = mapX * 6 - scrollOffsetX;
        int tileDrawStartY = mapY * 6 - scrollOffsetY;

        int drawX;
        int drawY = tileDrawStartY;

        while (drawY < clipBottom) {
            boolean inRangeY = mapY >= 0 && mapY < LevelLoader.mapHeight;
            drawX = tileDrawStartX;
            int curTileX = mapX;
            while (drawX < clipRight) {
                byte tileVal = LevelLoader.outsideTile;
                if (inRangeY && curTileX >= 0 && curTileX < LevelLoader.mapWidth) {
                    tileVal = LevelLoader.tiles[tileIdx + curTileX];
                }
                // Positions outside the map use outsideTile, and the low 6 bits select the
                // mapTiles image.
                gfx.drawImage(ImageLoader.mapTiles[tileVal & 63], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawX += 6;
                curTileX++;
            }
            drawY += 6;
            mapY++;
            tileIdx += LevelLoader.mapWidth;
        }
    }

    /* shifts the buffered map and redraws only the uncovered edge */
    static void scrollMap(int dx, int dy) {
        // Offsets are updated first, so the drawTiles calls below fill the uncovered strip with
        // the tiles for the new position.
        scrollOffsetX += dx;
        scrollOffsetY += dy;

        Graphics gfx = scrollBufferBack.getGraphics();
        if (gfx != null) {
            // Copies the old buffer shifted by -dx,-dy. For dx 6 the content moves 6px left, which
            // leaves the rightmost 6px column to be redrawn.
            gfx.drawImage(scrollBuffer, -dx, -dy, ANCHOR_TOP_LEFT);

            /* swap buffers */
            Image tmp = scrollBuffer;
            // After the swap, scrollBuffer holds the shifted image and the old image becomes the
            // next scratch target.
            scrollBuffer = scrollBufferBack;
            scrollBufferBack = tmp;

            gfx = scrollBuffer.getGraphics();
            if (gfx != null) {
                int w = scrollBuffer.getWidth();
                int h = scrollBuffer.getHeight();
                // Only the strip uncovered by the shift is repainted, on the side opposite the
                // direction of motion. drawMap shifts one axis at a time, so usually only one of
                // these four calls runs.
                if (dx < 0) drawTiles(gfx, 0, 0, -dx, h);
                if (dx > 0) drawTiles(gfx, w - dx, 0, w, h);
                if (dy < 0) drawTiles(gfx, 0, 0, w, -dy);
                if (dy > 0) drawTiles(gfx, 0, h - dy, w, h);
            }
        }
    }

    /**
     * This keeps viewX/Y, the view centre in 6px map pixels, from showing past the map edges; a
     * map smaller than the view is centred instead. For example, mapWidth 40 gives 240px, and with
     * a 176px screen halfW is 82, so viewX stays in [82, 158].
     */
    static void clampCamera() {
        int mapPixelWidth = LevelLoader.mapWidth * 6;
        int mapPixelHeight = LevelLoader.mapHeight * 6;

        int halfW = (screenWidth - 12) >> 1;
        // A map narrower than the screen minus 12px is centred instead of clamped.
        if (mapPixelWidth < screenWidth - 12) {
            GameState.viewX = mapPixelWidth >> 1;
        } else {
            if (GameState.viewX > mapPixelWidth - halfW) GameState.viewX = mapPixelWidth - halfW;
            if (GameState.viewX < halfW) GameState.viewX = halfW;
        }

        int halfH = (screenHeight - 12) >> 1;
        // The vertical test uses 28px rather than 12, and the upper bound allows 16px more than
        // the horizontal one. For example, mapHeight 50 gives 300px, and with a 208px screen halfH
        // is 98, so viewY stays in [98, 218].
        if (mapPixelHeight < screenHeight - 28) {
            GameState.viewY = mapPixelHeight >> 1;
        } else {
            if (GameState.viewY > mapPixelHeight - halfH + 16) GameState.viewY = mapPixelHeight - halfH + 16;
            if (GameState.viewY < halfH) GameState.viewY = halfH;
        }
    }

    /**
     * Clamps the view, moves the cached buffer until it covers the view, then copies it to the
     * screen. The level name is drawn on top, with a single selectable entry at the bottom.
     */
    static void drawMap() {
        clampCamera();

        // camX/camY are the map pixels at the screen's top-left.
        int camX = GameState.viewX - (screenWidth >> 1);
        int camY = GameState.viewY - (screenHeight >> 1);

        while (camX < scrollOffsetX) scrollMap(-6, 0);
        while (camX > scrollOffsetX + 6) scrollMap(6, 0);
        while (camY < scrollOffsetY) scrollMap(0, -6);
        while (camY > scrollOffsetY + 6) scrollMap(0, 6);

        // The offset is between 0 and -6, so the buffer's extra width and height fill the screen.
        graphics.drawImage(scrollBuffer, scrollOffsetX - camX, scrollOffsetY - camY, ANCHOR_TOP_LEFT);

        /* level name + single item */
        graphics.setColor(0xFFFFFF);
        graphics.drawString(LevelLoader.levelName, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);

        // Index 0 makes this entry appear selected only while menuPos is 0.
        drawMenuItem(0, screenHeight - 15, "BACK TO GAME");
    }

    static void createBuffers() {
        // Both buffers are 6px larger than the screen in each direction, which gives drawMap room
        // for a part-tile offset. This must run after screenWidth and screenHeight are set.
        scrollBuffer = Image.createImage(screenWidth + 6, screenHeight + 6);
        scrollBufferBack = Image.createImage(screenWidth + 6, screenHeight + 6);
    }

    /**
     * Does nothing if createBuffers has not run. Otherwise it sets scrollOffsetX/Y from viewX/Y
     * plus half the screen size and repaints every tile of scrollBuffer from that offset.
     */
    static void redrawBuffer() {
        if (scrollBuffer != null) {
            scrollOffsetX = GameState.viewX + (screenWidth >> 1);
            scrollOffsetY = GameState.viewY + (screenHeight >> 1);

            Graphics gfx = scrollBuffer.getGraphics();
            if (gfx != null) {
                drawTiles(gfx, 0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
            }
        }
    }

    /*────────────────────────────────────────────────────────
      Paint dispatch
    ────────────────────────────────────────────────────────*/
    static void paint() {
        // The font is set on every call, so each screen measures text with Engine.font and
        // Engine.fontHeight agrees with it.
        graphics.setFont(Engine.font);

        // Any state value not listed here, such as 3, draws no screen, and only the fps box and
        // the fade below are drawn.
        switch (GameState.state) {
            case 0: drawMainMenu(); break;
            case 1: drawStory(); break;
            case 2: drawTimeTaken(); break;
            case 4: drawGameWorld(); break;
            case 5: drawMap(); break;
            case 6: drawLevelList(); break;
            case 7: drawPracticeMenu(); break;
            case 8: drawCenteredImage(ImageLoader.titleImage); break;
            case 9: drawLifeLost(); break;
            case 10:
            case 11: drawScoreSummary(); break;
            case 12: drawHelpText(); break;
            case 13: drawCredits(); break;
            case 14: drawGameComplete(); break;
        }

        /* fps counter when flagged */
        if (Engine.showFps) {
            // Drawn after the screen so the 35x18 box sits on top of it in the top-left corner.
            String fpsTxt = new StringBuffer().append(Engine.framesPerSecond).append("fps").toString();
            graphics.setColor(0xE0E0E0);
            graphics.fillRect(0, 0, 35, 18);
            graphics.setColor(0x000000);
            graphics.drawString(fpsTxt, 1, 1, ANCHOR_TOP_LEFT);
        }

        /* fade-in letterbox */
        int fade = GameState.fadeLevel;
        // Any fadeLevel above 256 draws no bars. At or below 256, two bars close in from the top
        // and bottom. The multiply binds before the shift, so each bar is
        // screenHeight*(256-fade)/512 tall. For example, 208px and fade 128 give 52px bars. Values
        // of 16 or less count as 0, where each bar is half the screen and together they cover it.
        if (fade <= 256) {
            if (fade <= 16) fade = 0;
            int fadeHeight = screenHeight * (256 - fade) >> 9;
            graphics.setColor(0x202020);
            graphics.fillRect(0, 0, screenWidth, fadeHeight);
            graphics.fillRect(0, screenHeight - fadeHeight, screenWidth, fadeHeight);
        }
    }
}
