class GameState
{   
  // Saved data
  static int unlockedLevel;           // Highest unlocked level index
  static int highScore;               // High score


  // Display
  static byte state;                  // Current application state index
  static int fadeLevel;               // Screen brightness factor 0-256
  static boolean fadingIn;            // True if we are fading in
  static byte pendingState;           // Application state that we are about to enter 
  
  // Level info
  static byte skinIndex;              // Index of current graphic skin      
  static byte levelIndex;             // Index to current level 
  static byte maxLevel;               // Maximum level index   
  static String name; 
  static byte menuPos;                // Menu position selection index
  static byte lastMenuPos;            // Previous menu position 
  static int tintColor;               // Tint colour of the current level
  static byte tickPhase;              // Tick counter cycling 0-3; some updates run only at 0
  static int monstersLeft;            // Monsters still remaining, hatched or not
  static Enemy[] actors;              // Actors
  static byte eggCount;               // Number of eggs 
  static int deathTimer;              // Ticks of the death blink, 0 while alive
  
  // Position and movement info
  static byte lives;                  // Remaining lives
  static int score;                   // Current score 
  static int diamondsLeft;            // Number of diamonds left (diamonds are tiles type 1 or 22) 
  static int playerX;                 // Player X position in tile units
  static int playerY;                 // Player Y position in tile units
  static int targetX;                 // X position of tile we are about to try to enter in tile units
  static int targetY;                 // Y position of tile we are about to try to enter in tile units
  static byte moveDirection;          // Current direction we are moving in
  static byte moveStep;               // Ticks into the current move, 0-16
  static byte walkTick;               // Walk animation counter, 0-63
  static byte playerFrame;            // Skin tile index of the player image
  static int idleTicks;               // Idle animation counter
  // View position and animation info
  static int viewX;                   // Map view centre X, in map pixels
  static int viewY;                   // Map view centre Y, or the credits scroll
  static int animCount;               // Animation count
  static int animStep;                // Animation step
  static int animTick;                // Animation tick 
  
  // Initialise game
  static int initGame()
  {    
    actors = new Enemy[4];
    if (actors==null) return 1;
    
    for(int i=0; i<4; i++)
      actors[i] = new Enemy();     
    
    // Adjust the level decode table
    LevelLoader.decodeTable[6] = 60;
    LevelLoader.decodeTable[7] = 1;
    LevelLoader.decodeTable[0] = 2;
    
    // Menu images are loaded before the renderer is initialised.
    ImageLoader.loadMenuImages();
    LevelLoader.initLevelNames();
    
    Renderer.createBuffers();
    
    // Splash screen
    StateMachine.requestState(8);
    
    return 0;
  }    
  
  // Get rid of any data we don't need
  static void releaseGame()
  {
    LevelLoader.reset();

    actors = null;        
  }       
}
