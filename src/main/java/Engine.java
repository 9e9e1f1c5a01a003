/*
 * Starts and runs the game. startGame picks a canvas type, shows it, sets up images and saved
 * progress, then enters the frame loop, and stopGame saves progress and frees data. Each pumpFrame
 * runs as many 10 ms logic steps through MenuController.runFrame as are needed to catch up with
 * the clock, then repaints and waits for the paint to finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

class Engine
{
  static Repton midlet;   

  static String VERSION = "1.0121";
  
  static Display display;
  static Canvas canvas;
  
  static GameLoop gameThread;
  
  /**
   * The time, in milliseconds, at which the next logic step is due. pumpFrame moves it on 10 ms
   * per step, which aims at 100 steps a second.
   */
  static long frameDeadline;
  
  static long randomSeed; 
  
  static Font font;
  static int fontHeight;
  
  static long lastFrameTime;  
  static int frameRateAvg;
  static int framesPerSecond;
  static int frameCount;
  
  static boolean hasFullCanvas;
  
  static boolean showFps;
  
  static int startGame()
  {
    checkFullCanvas();
    
    if (hasFullCanvas)
      GameCanvas2.create();
    else
      canvas = new GameCanvas();
        
    Renderer.screenWidth = canvas.getWidth();
    Renderer.screenHeight = canvas.getHeight();
    
    display = Display.getDisplay(midlet);
    display.setCurrent(canvas);        
    
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    fontHeight = font.getHeight();
   
    gameThread = new GameLoop();  
    if (gameThread==null) return 1;
    
    // The table must exist before initGame loads the menu images, because tinting rewrites each
    // palette checksum and crc32 returns 0 until the table is built.
    GameLoop.initCrcTable();
    
    GameState.initGame();
    KeyInput.loadRecord();
    
    // initGame has set maxLevel by this point, so a saved level beyond the current level set falls
    // back to level 0.
    GameState.levelIndex = (byte)GameState.unlockedLevel;    
    if (GameState.levelIndex > GameState.maxLevel) GameState.levelIndex = 0;
    
    frameDeadline = System.currentTimeMillis();
    randomSeed = frameDeadline;
            
    gameThread.run();
    
    return 0;
  }
    
  static void stopGame() 
  {      
    KeyInput.saveRecord();
    GameState.releaseGame(); 
  }
  
  static void idle(int time, int effect)
  {    
    // Not implemented for now
  }
  
  // Same linear congruential generator as java.util.Random
  static int nextRandom()
  {
    randomSeed = (randomSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    // This keeps the top 31 of the 48 seed bits, so the result is never negative.
    return (int)(randomSeed >>> (48 - 31));         
  }
    
  static void pumpFrame()
  {
    long currentTime;
    int deadline, limit;
    
    currentTime = System.currentTimeMillis();
    updateFrameRate();
    
    limit = 0;
    
    // This counts the steps needed until the deadline is no longer behind. For example, 25 ms
    // behind checks -25, -15, -5 and then +5, so three logic steps run. A deadline still ahead
    // runs no steps and only repaints.
    while(limit < 12)
    {
      deadline = (int)(frameDeadline - currentTime);        
      if (deadline >= 0) break;
      frameDeadline += 10;
      limit++;
    }
    
    // A gap of more than 110 ms ends the loop at 12 steps, and the deadline jumps to now, so
    // catching up never runs more than 12 steps.
    if (limit >= 12) frameDeadline = currentTime;
    
    for(int i=0; i<limit; i++)
    {
      MenuController.runFrame();
    }    
    
    canvas.repaint();
    canvas.serviceRepaints();
  }  
  
  static void updateFrameRate()
  {
    long currentTime = System.currentTimeMillis();
    int lastFrameDuration = (int)(currentTime - lastFrameTime);
    
    // new = (3*old + 10*duration)/4, which settles at ten times the frame time. Steady 50 ms
    // frames give 500, so framesPerSecond becomes 20, refreshed every 16 frames.
    frameRateAvg *= 3;
    frameRateAvg += lastFrameDuration * 10;
    frameRateAvg >>= 2;
    
    lastFrameTime = currentTime;
    
    if ((frameCount&0x0F) == 0x0F && frameRateAvg > 0) framesPerSecond = 10000/frameRateAvg;
    
    frameCount++;      
  }
  
  static void checkFullCanvas()
  {
    hasFullCanvas=true;
    
    try
    {
      Class.forName("com.nokia.mid.ui.FullCanvas");
    }
    catch (ClassNotFoundException cnfex)
    {
      hasFullCanvas=false;
    }
  }
}
