/**
 * Runs up to four enemies stored in GameState.actors, each driven by a phase counter. spawn claims
 * a free slot at phase 1, and animate advances the phase on one tick in four. At phase 32 the
 * enemy appears and its cell becomes tile 6. From phase 64, moveAll steps it one cell per 16 ticks
 * toward the player. Any shown enemy on the player's cell, or moving enemy heading into the
 * player's target cell, sets deathTimer. despawnAt and deactivateAll put slots back to phase 0.
 */
class Enemy {
    byte homeX;
    byte homeY;
    byte targetX;
    byte targetY;
    /**
     * Sprite number; once shown it starts at 34 and animate flips it between 34 and 33 with XOR 3.
     */
    byte frame;
    byte direction;
    /**
     * Counts the 16 ticks of one step; a new direction is chosen only when it is 0.
     */
    byte moveTimer;
    /**
     * 0 means the slot is free, 1 to 31 hidden, 32 to 63 shown but still, and 64 moving.
     */
    byte phase;
    byte animTimer;

    static void animate() {
        for (int i = 0; i < 4; i++) {
            Enemy e;
            if ((e = GameState.actors[i]).phase > 0) {
                if (e.phase >= 32) {
                    e.animTimer++;
                    if (e.animTimer >= 5) {
                        // animate runs every fourth tick, so a toggle every fifth call happens
                        // every 20 ticks.
                        e.frame ^= 3;
                        e.animTimer = 0;
                    }
                }
                // Phase stops at 64; starting from 1 it reaches 32 after 31 calls, about 124
                // ticks.
                if (e.phase < 64) {
                    e.phase++;
                    if (e.phase == 32) {
                        TileGrid.setTile(e.homeX, e.homeY, 6);
                        e.frame = 34;
                    }
                }
                GameState.actors[i] = e;
            }
        }
    }

    static void moveAll() {
        // Animation runs on one frame in four, when tickPhase has cycled back to 0.
        if (GameState.tickPhase == 0)
            animate();

        for (int i = 0; i < 4; i++) {
            Enemy e;
            if ((e = GameState.actors[i]).phase >= 32) {
                // Touching the player sets deathTimer; once an enemy has appeared, this holds
                // even before it starts moving.
                if (GameState.playerX == e.homeX && GameState.playerY == e.homeY)
                    GameState.deathTimer = 1;
                if (e.phase >= 64) {
                    if (e.moveTimer == 0) {
                        // A random bit picks a vertical or horizontal chase, and ties go down or
                        // right. For example, with the player at (5,2), the enemy at (5,5) and a
                        // vertical pick, the direction is 1 and the target is (5,4).
                        if ((Engine.nextRandom() & 1) != 0) {
                            if (GameState.playerY < e.homeY)
                                e.direction = 1;
                            else
                                e.direction = 2;
                        } else if (GameState.playerX < e.homeX)
                            e.direction = 3;
                        else
                            e.direction = 4;
                        e.targetX = e.homeX;
                        e.targetY = e.homeY;
                        switch (e.direction) {
                        case 1:
                            e.targetY--;
                            break;
                        case 2:
                            e.targetY++;
                            break;
                        case 3:
                            e.targetX--;
                            break;
                        case 4:
                            e.targetX++;
                            break;
                        }
                        byte tile = TileGrid.getTile(e.targetX, e.targetY);
                        int walkable = 0;
                        // Only tiles 6 and 30 can be entered; otherwise the enemy waits in place
                        // for a full 16-tick step.
                        if (tile == 6 || tile == 30)
                            walkable = 1;
                        if (walkable == 0) {
                            e.direction = 0;
                            e.targetX = e.homeX;
                            e.targetY = e.homeY;
                        }
                    }
                    if (e.targetX == GameState.targetX && e.targetY == GameState.targetY)
                        GameState.deathTimer = 1;
                    e.moveTimer++;
                    if (e.moveTimer >= 16) {
                        e.homeX = e.targetX;
                        e.homeY = e.targetY;
                        e.moveTimer = 0;
                    }
                    GameState.actors[i] = e;
                }
            }
        }
    }

    static void deactivateAll() {
        for (int i = 0; i < 4; i++)
            GameState.actors[i].phase = 0;
    }

    static void spawn(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Enemy e;
            // Takes the first free slot; with all four busy the spawn is dropped.
            if ((e = GameState.actors[i]).phase <= 0) {
                e.homeX = e.targetX = (byte)x;
                e.homeY = e.targetY = (byte)y;
                e.moveTimer = 0;
                e.phase = 1;
                GameState.actors[i] = e;
                return;
            }
        }
    }

    static void despawnAt(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Enemy e;
            // Every active enemy whose current or destination cell matches is removed, so one call
            // can remove more than one.
            if ((e = GameState.actors[i]).phase > 0 &&
                    (x == e.homeX && y == e.homeY ||
                            x == e.targetX && y == e.targetY)) {
                e.phase = 0;
                GameState.actors[i] = e;
                // Each enemy removed this way lowers monstersLeft by one.
                GameState.monstersLeft--;
            }
        }
    }
}
