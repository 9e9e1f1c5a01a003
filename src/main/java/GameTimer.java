/**
 * Handles per-tick player movement, the sprite animation, and level-end transitions.
 */
class GameTimer {
    
    // Sprite frame sequences for player animation
    static final byte[] frameSeqUpDown = { 45, 45, 46, 46, 45, 45, 46, 46 };
    /**
     * Each table has 8 entries, indexed by (walkTick >> 3) & 7, so each frame lasts 8 ticks.
     */
    static final byte[] frameSeqRight = { 37, 37, 38, 39, 40, 40, 39, 38 };
    static final byte[] frameSeqLeft = { 44, 44, 43, 42, 41, 41, 42, 43 };
    static final byte[] blinkFrames = { 35, 30, 36, 30 };

    static void reset() {
        GameState.playerX = GameState.targetX = LevelLoader.startX;
        GameState.playerY = GameState.targetY = LevelLoader.startY;
        GameState.moveDirection = 0;
        GameState.moveStep = 0;
        GameState.walkTick = 0;
        // Tile 30 marks the cell the player occupies.
        TileGrid.setTile(GameState.playerX, GameState.playerY, 30);
        GameState.playerFrame = 30;
        GameState.deathTimer = 0;
        GameState.idleTicks = 0;
    }

    static void checkTarget() {
        if (TileGrid.getTile(GameState.playerX, GameState.playerY) == 30)
            TileGrid.setTile(GameState.playerX, GameState.playerY, 6);
    }

    private static void updateBlink() {
        // deathTimer counts the ticks of the death blink: it cycles blinkFrames, shows
        // tile 6 after 64, and at 128 requests state 64.
        GameState.playerFrame = blinkFrames[GameState.deathTimer & 3];
        if (GameState.deathTimer > 64)
            GameState.playerFrame = 6;
        GameState.deathTimer++;
        if (GameState.deathTimer >= 128)
            StateMachine.requestState(64);
    }

    private static void startMove() {
        // Input is read only on ticks where tickPhase is 0, and never during a step already in
        // progress.
        if (GameState.tickPhase != 0 || GameState.moveDirection != 0)
            return;

        for (int i = 0; i < 4; i++) {
            // keyStates 0 to 3 map to directions 1 to 4 (up, down, left, right); the lowest
            // pressed index wins.
            if (KeyInput.keyStates[i] != 0) {
                GameState.moveDirection = (byte)(i + 1);
                break;
            }
        }

        if (GameState.moveDirection != 0) {
            // computeMove may clear moveDirection to cancel a blocked move, so the direction is
            // checked again afterwards.
            TileGrid.computeMove();
            if (GameState.moveDirection != 0) {
                GameState.targetX = GameState.playerX;
                GameState.targetY = GameState.playerY;
                switch (GameState.moveDirection) {
                case 1:
                    GameState.targetY--;
                    break;
                case 2:
                    GameState.targetY++;
                    break;
                case 3:
                    GameState.targetX--;
                    break;
                case 4:
                    GameState.targetX++;
                    break;
                }
            }
        }
    }

    private static void animateMove() {
        if (GameState.moveDirection != 0) {
            GameState.idleTicks = 0;
            GameState.moveStep++;
            GameState.walkTick++;
            // Masking to 0x3F keeps the frame index within 0 to 7.
            GameState.walkTick &= 0x3F;

            int frameIndex = (GameState.walkTick >> 3) & 7;
            switch (GameState.moveDirection) {
            case 1:
            case 2:
                GameState.playerFrame = frameSeqUpDown[frameIndex];
                break;
            case 3:
                GameState.playerFrame = frameSeqLeft[frameIndex];
                break;
            case 4:
                GameState.playerFrame = frameSeqRight[frameIndex];
                break;
            }

            // A move takes 16 ticks; commitMove then finalizes the new position.
            if (GameState.moveStep >= 16) {
                TileGrid.commitMove();
                GameState.moveDirection = 0;
                GameState.moveStep = 0;
            }
        }
    }

    private static void animateIdle() {
        GameState.idleTicks++;
        // After 512 idle ticks, idleTicks stays between 512 and 767, and bits 6 to 7 choose a
        // blink frame; for example 600 gives index 1.
        if (GameState.idleTicks >= 512) {
            GameState.idleTicks &= 0xFF;
            GameState.idleTicks |= 512;
            GameState.playerFrame = blinkFrames[(GameState.idleTicks >> 6) & 3];
        }
    }

    static void update() {
        // The level is cleared once no diamonds and no eggs remain; a negative levelIndex moves
        // straight on to the next stage.
        if (GameState.diamondsLeft <= 0 && GameState.eggCount <= 0) {
            if (GameState.levelIndex < 0) {
                nextStage();
                return;
            }
            // unlockedLevel keeps the highest stage unlocked, stored one above the index of the
            // cleared level.
            if (GameState.unlockedLevel < GameState.levelIndex + 1)
                GameState.unlockedLevel = GameState.levelIndex + 1;
            KeyInput.saveRecord();
            StateMachine.requestState(2);
        }
    }

    static void step() {
        // While the blink is running, all other updates stop.
        if (GameState.deathTimer > 0) {
            updateBlink();
            return;
        }
        if (GameState.tickPhase == 0)
            Physics.fallAll();

        startMove();
        animateMove();
        animateIdle();
        Enemy.moveAll();
        if ((KeyInput.keyStates[4] & 2) != 0)
            StateMachine.requestState(1);
        // tickPhase cycles 0 to 3, so checks for 0 happen on one tick in four.
        GameState.tickPhase++;
        GameState.tickPhase &= 3;
        GameState.animCount++;
    }

    static void nextStage() {
        // Beyond maxLevel, state 14 is requested instead of another stage.
        if (GameState.levelIndex >= GameState.maxLevel) {
            StateMachine.requestState(14);
            return;
        }
        GameState.levelIndex++;
        StateMachine.requestState(65);
    }
}
