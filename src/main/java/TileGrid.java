class TileGrid
{
  /**
   * Outside the map this returns outsideTile. Level loading sets it to 53, which isSolid treats as
   * solid, so the map edge blocks movement.
   */
  static byte getTile(int x, int y)
  {
    if (x < 0 || y < 0) return LevelLoader.outsideTile;
    if (x >= LevelLoader.mapWidth || y >= LevelLoader.mapHeight) return LevelLoader.outsideTile;

    return LevelLoader.tiles[x+y*LevelLoader.mapWidth];
  }
  
  /**
   * Returns 1 and writes nothing when the position is outside the map.
   */
  static int setTile(int x, int y, int t)
  {
    if (x < 0 || y < 0) return 1;
    if (x >= LevelLoader.mapWidth || y >= LevelLoader.mapHeight) return 1;

    LevelLoader.tiles[x+y*LevelLoader.mapWidth] = (byte)t;
    return 0;    
  }    
  
  // True if this type of tile is solid
  static boolean isSolid(byte t)
  {
    if (t >= 7 && t <= 23) return true;
    
    // Egg is solid while diamonds remain
    if (t == 27 && GameState.diamondsLeft > 0) return true;
    
    if (t >= 47 && t <= 55) return true;
    
    return false;
  } 
    
  /**
   * moveDirection is 1 up, 2 down, 3 left, 4 right. A blocked move sets it to 0. Any other value
   * tests the player's own tile.
   */
  static void computeMove()
  {      
	// The destination tile is the one we are trying to move into
    int x = GameState.playerX;
    int y = GameState.playerY;
        
    switch(GameState.moveDirection)
    {
      case 1:
        y--;        
        break;        
      case 2:
        y++;
        break;
      case 3:
        x--;
        break;
      case 4:
        x++;
        break;
    }
        
    // Get the destination tile
    byte t = TileGrid.getTile(x, y);
    
    // Destination tile is solid, so move is invalid
    if (TileGrid.isSolid(t))
    {
      GameState.moveDirection = 0;
      return;
    }
    
    // Tiles 0 and 24 must be pushed; if that fails we can't go there
    if ((t == 0 || t == 24) && !Physics.tryPush(x, y, GameState.moveDirection)) GameState.moveDirection = 0;
  }     
  
  // Open every safe: replace all tiles of type 22 with type 1
  static void openSafes()
  {
    for(int index=0; index < LevelLoader.mapSize;index++)
    {               
      if (LevelLoader.tiles[index] == 22) LevelLoader.tiles[index] = 1;                 
    }  
  }
                
  // Finish moving the player
  static void commitMove()
  {                     
    // Clear the tile we are leaving
    TileGrid.setTile(GameState.playerX, GameState.playerY, 6);   
      
    // Update position
    GameState.playerX = GameState.targetX;
    GameState.playerY = GameState.targetY;
         
    // Check if we collected anything
    switch(TileGrid.getTile(GameState.playerX, GameState.playerY))
    {
      case 1:
        GameState.diamondsLeft--;
        GameState.score+=50;
        Engine.idle(1500, 20);
        break;
      case 2:
      case 3:
      case 56:
        GameState.score++;
        break;
      case 5:
        // Returning here skips placing the player tile and the timer update.
        GameState.deathTimer = 1;
        return;     
      case 25:
        openSafes();        
        break;        
      case 27:
        GameState.eggCount--;
        Engine.idle(1200, 20);        
        break;  
    }
     
    // Player tile
    TileGrid.setTile(GameState.playerX, GameState.playerY, 30);                    
    
    GameTimer.update();       
  }     
}
