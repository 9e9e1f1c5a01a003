/**
 * Moves falling tiles once every four ticks. fallAll scans the grid bottom-up and right to left,
 * so a tile that drops into an already scanned row moves once per pass. fallOne drops a tile
 * straight down or rolls it diagonally depending on probe. placeTile handles what the landing tile
 * does to enemies and the player.
 */
class Physics {

    // 0 = free, 1 = blocked, 2 = can roll off either side, 3 = only left, 4 = only right
    static int probe(int x, int y) {
        switch (TileGrid.getTile(x, y)) {
        case 0:
        case 1:
        case 25:
        case 55:
            return 2;
        case 6:
            // An empty cell counts as blocked while the player is moving into it.
            return (x == GameState.targetX && y == GameState.targetY) ? 1 : 0;
        case 12:
        case 17:
            return 3;
        case 13:
        case 18:
            return 4;
        default:
            return 1;
        }
    }

    static boolean tryPush(int x, int y, byte dir) {
        byte tile = TileGrid.getTile(x, y);
        int nx = x, ny = y;
        switch (dir) {
        case 1:
        case 2: return false;
        case 3: nx--; break;
        case 4: nx++; break;
        default: break;
        }
        if (probe(nx, ny) != 0) return false;

        TileGrid.setTile(x, y, 6);
        TileGrid.setTile(nx, ny, tile);
        Enemy.despawnAt(nx, ny);
        return true;
    }

    static void placeTile(int x, int y, int tile) {
        TileGrid.setTile(x, y, tile);
        Enemy.despawnAt(x, y);

        // A tile landing directly above the player sets deathTimer.
        if (x == GameState.playerX && y + 1 == GameState.playerY)
            GameState.deathTimer = 1;

        // A tile 24 that comes to rest on anything but a free cell turns into tile 47 and spawns
        // an enemy there.
        if (tile == 24 && probe(x, y + 1) != 0) {
            TileGrid.setTile(x, y, 47);
            Enemy.spawn(x, y);
        }
    }

    static int fallOne(int x, int y, byte tile) {
        int below = probe(x, y + 1);
        if (below == 1) return 0;

        if (below == 0) {
            TileGrid.setTile(x, y, 6);
            placeTile(x, y + 1, tile);
            return 1;
        }
        // Rolling left needs the support below to allow it (codes 2 or 3), plus a free cell to the
        // left and a free cell below that; rolling right is tried only after left fails.
        if ((below == 2 || below == 3) &&
            probe(x - 1, y) == 0 && probe(x - 1, y + 1) == 0) {
            TileGrid.setTile(x, y, 6);
            placeTile(x - 1, y + 1, tile);
            return 1;
        }
        if ((below == 2 || below == 4) &&
            probe(x + 1, y) == 0 && probe(x + 1, y + 1) == 0) {
            TileGrid.setTile(x, y, 6);
            placeTile(x + 1, y + 1, tile);
            return 1;
        }
        return 0;
    }

    static void fallAll() {
        for (int y = LevelLoader.mapHeight - 1, idx = LevelLoader.mapSize - 1; y >= 0; y--) {
            for (int x = LevelLoader.mapWidth - 1; x >= 0; x--, idx--) {
                byte tile = LevelLoader.tiles[idx];
                if ((tile == 0 || tile == 24) && fallOne(x, y, tile) != 0)
                    Engine.idle(200, 5);
            }
        }
    }
}
