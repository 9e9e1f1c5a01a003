import java.io.IOException;
import java.io.InputStream;

class LevelLoader
{     
  // Information about level in memory
  static int mapWidth, mapHeight;     
  static int mapSize;
  static String levelName;
  static byte[] tiles;               
  static int startX, startY;       
    
  // Tile returned for positions outside the map
  static byte outsideTile;      

  // Level data decode key (placeholder values)
  static byte[] decodeTable =
  {
    0, 0, 0, 0, 0, 0, 0, 0
  };
  
  // Decode state
  static int decodeIndex;
  static int decodeState;  
      
  static String[] levelNames;   // Level names
  
  // Open resource containing level data
  private static InputStream openLevelResource()
  {    
    return Engine.midlet.getClass().getResourceAsStream("/rmp/r1.rmp");    
  }
  
  // Decode a byte from the resource
  private static byte decodeByte(int b)
  {
    int c=decodeState;
    
    decodeState += decodeTable[b & 0x07];
    
    b ^= decodeTable[decodeIndex & 0x07];
    c += decodeTable[(decodeIndex >> 3) & 0x07];
    
    decodeIndex++;   
    
    return (byte)(b - c);        
  }
  
  // Read level data offset
  private static int readLevelOffset(int level)
  {
    int pos;
    InputStream rin;
    byte[] block;
    
    rin = openLevelResource();
    // Returns offset 0 if the resource is missing.
    if (rin==null) return 0;
    
    try
    {
      // The level n offset is stored at byte 4n+4. The bytes before it are decoded only to advance
      // the decode state.
      pos = (level << 2)+4;
      decodeIndex=0;
      decodeState=0;
      
      for(int i=0; i<pos; i++)
        decodeByte(rin.read());
      
      block = new byte[4];
      
      for(int i=0; i<4; i++)
        block[i] = decodeByte(rin.read());
      
      rin.close();     
      return GameLoop.readInt(block, 0);
    }
    catch(IOException ex) { return 0; }
      
  }
    
  // Load level into memory
  private static int loadLevelData(InputStream rin)
  {
    int r;
    byte[] block;
    byte b;
    
    try
    {
      block = new byte[32];
      // Header layout: byte 1 holds the colour bits, bytes 2 to 11 the name (up to 10 characters,
      // ending at a zero byte), and bytes 12 and 13 the width and height, up to 127 each. One read
      // may return fewer bytes than asked, so read until the header is full or the stream ends.
      for(int i=0; i<block.length && (r = rin.read(block, i, block.length-i)) > 0; i+=r);
    
      decodeIndex = 0;
      decodeState = 0;
      for(int i=0; i<block.length; i++)
        block[i] = decodeByte(block[i]);
        
      // Lookup RGB color
      b=block[1];
      GameState.tintColor=0;
      if ((b & 0x01)!=0)
        GameState.tintColor |= 0xFF0000;
      if ((b & 0x02)!=0)
        GameState.tintColor |= 0x00FF00;
      if ((b & 0x04)!=0)
        GameState.tintColor |= 0x0000FF;
          
      levelName="";
        
      for(int i=2; i<12; i++)
      {
        b = block[i];
        if (b==0) break;         
        levelName = levelName+(char)b;
      }
        
      mapWidth = block[12] & 0x7F;
      mapHeight = block[13] & 0x7F;
      // 53 is solid, so positions off the map block movement.
      outsideTile = 53;
        
      mapSize = mapWidth*mapHeight;
       
      tiles = new byte[mapSize];
      if (tiles==null) return 1;         
        
      for(int i=0; i<mapSize; i++)
      {
        r = rin.read();
        if (r<0) break;        
        // Tiles are stored in reverse, so the first byte read is the last tile. A short stream
        // leaves the remaining tiles as 0.
        tiles[mapSize - 1 - i] = decodeByte((byte)r);
      }        
    }
    catch(IOException ex) { return 1; }                
       
    return 0;
  }  
  
  private static int loadLevel(int level)
  {
	int pos;
	
    InputStream rin;
    
    try
    {    
      rin = openLevelResource();
      if (rin==null) return 1;
      rin.close();
      
      pos=readLevelOffset(level);
      
      rin = openLevelResource();
      if (rin==null) return 1;
      
      // The offset is measured from the start of the resource. skip() may pass fewer bytes than
      // asked, so read up to it.
      while (pos > 0 && rin.read() >= 0) pos--;
    
      loadLevelData(rin);
      
      rin.close();     
    }
    catch(IOException ex) { return 1; }
    
    return 0;
  }
     
  // Count tiles that are needed to complete the level
  private static void countTiles()
  {
	int x, y;
	byte t;
	
    int index = 0;    
    
    GameState.diamondsLeft = 0;
    GameState.monstersLeft = 0;   
    GameState.eggCount = 0;
  
    for(y=0; y<mapHeight; y++)
    {
      for(x=0; x<mapWidth; x++)
      {
        t = tiles[index];
        
        switch(t)
        {
          case 1:
          case 22:
            GameState.diamondsLeft++;
            break;
          case 24:            
            GameState.monstersLeft++;                        
            break;
          case 27:
        	GameState.eggCount++;
        	break;
          // If the map holds several 30 tiles, the last one scanned becomes the start.
          case 30:
            startX = x;
            startY = y;            
            break;
          case 31:
            // Tile 31 counts as nothing and is turned into tile 6 on load.
            tiles[index]=6;
            break;
        }
        
        index++;
      }
    }        
  }
  
  static int startLevel()
  {
    clearLevel();
    
    if (GameState.levelIndex > GameState.maxLevel) GameState.levelIndex = 0;      
    
    // Resource level numbers are offset by 4 from levelIndex.
    loadLevel(GameState.levelIndex + 4);

    countTiles();
    ImageLoader.loadAllImages();
    
    GameTimer.reset();
    Enemy.deactivateAll();
    
    GameState.animCount = 0;
    
    return 0;
  }
    
  static void clearLevel()
  {
    GameTimer.checkTarget();                
    ImageLoader.clearImages();               
    
    mapSize = 0;
    mapHeight = 0;           
    mapWidth = 0;
    levelName = null;    
    tiles = null;        
  }    
  
  private static int readLevelCount()
  {
    InputStream rin;      
    byte[] block;
    
    block = new byte[4];    
      
    rin = openLevelResource();
    if (rin==null) return 1;    
    
    try
    {
      for(int i=0; i<4; i++)
        block[i] = decodeByte(rin.read());        
    
      rin.close();        
    }
    catch(IOException ex) { return 1; }
          
    // The count byte minus 4 gives the number of levels, at least 1. For example, 20 gives 16
    // levels and maxLevel 15.
    int count = block[1] - 4;
    if (count <= 1) count = 1;
    GameState.maxLevel = (byte)(count-1);     
    
    return 0;
  }
  
  static int initLevelNames()
  {
    readLevelCount();
                 
    // Only entries 4 to 6 are filled; the rest stay null.
    levelNames = new String[7];
    levelNames[4] = "Stocking";
    levelNames[5] = "Rudolph";
    levelNames[6] = "Santa";       
  
    return 0;
  }
    
  static void reset()
  {
    clearLevel();
  }
}
