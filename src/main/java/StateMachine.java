/*
 * Switches between numbered app states with a fade. requestState stores a pending state and starts
 * fading out. updateFade lowers fadeLevel by 8 on each call until it reaches 0, then calls
 * enterState and fades back in by 8 on each call. enterState runs the exit work for the old state,
 * resolves the pseudo-states 64-67 into real ones, loads that state's image and resets its
 * variables.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

class StateMachine
{
  static int loadStateImage()
  {    
    String imageName = null;
    
    switch(GameState.state)
    {            
      case 0:
        imageName = "mainR";
        break;
      case 1:
        imageName = "statusR";
        break;
      case 2:        
        imageName = "finish";
        break;
      case 5:        
        // State 5 redraws the render buffer instead of loading a title image, and state 14 reloads
        // the tile images.
        Renderer.redrawBuffer();
        break;
      case 6:
        imageName = "select";
        break;
      case 7:
        imageName = "pracR";
        break;
      case 8:
        imageName = "splash";
        break;        
      case 9:
        imageName = "died";
        break;
      case 10:
      case 11:
        imageName = "gameover";
        break;
      case 14:
        ImageLoader.loadAllImages();
        break;       
      default:
        break;        
    }    

    if (imageName!=null)
    {     
      try
      {
        // The title image is loaded untinted. If loading fails, titleImage stays null, because
        // leaveState has already cleared it.
        ImageLoader.titleImage = Image.createImage("/data/"+imageName+".png");
      }
      catch(IOException ex) {}
    }
	  
    return 0;
  }
    
  // Exit the old game state
  static void leaveState()
  {
    switch(GameState.state)
    {     
      case 0:
        // Saved here so that updateStateVars can restore the menu position when state 0 is entered
        // again.
        GameState.lastMenuPos = GameState.menuPos;
        break;
      case 14:
        ImageLoader.clearImages();        
        break;
    }    
    
    // Dispose of image
    ImageLoader.titleImage = null;
  }
  
  // Initialise state variables
  static void updateStateVars()
  {    
    GameState.animStep = 0;
    GameState.animTick = 0;
    GameState.menuPos = 0;
    
    if (GameState.state == 0) GameState.menuPos = GameState.lastMenuPos;
    if (GameState.state == 1) GameState.menuPos = 2;
    if (GameState.state == 5)
    {
      // Centres the view on the player's 6-pixel map cell, so tile (4,2) gives (27,15).
      GameState.viewX = GameState.playerX*6 + 3;
      GameState.viewY = GameState.playerY*6 + 3;
    }
    if (GameState.state == 6)
    {
      GameState.menuPos = GameState.levelIndex;
      if (GameState.menuPos < 0) GameState.menuPos = 0;
    }    
    if (GameState.state == 13) GameState.viewY = 0;            
  }      
    
  // Handle additional level transition
  static void handleTransitions()
  {      
    if (GameState.state < 64) return;
    
    // Player died
    if (GameState.state == 64)
    {
      GameTimer.checkTarget();        
      GameState.lives--;
      
      // These checks run one after another, so a death that uses the last life sets state 67 and
      // is handled as game over within the same call.
      if (GameState.lives > 0)
      {
        GameTimer.reset();
        GameState.state = 9;
      }
      else GameState.state = 67;
    }
       
    // Load level
    if (GameState.state == 65)
    {
      LevelLoader.startLevel();               
      GameState.state = 4;
      
      // A negative level index after loading leads to state 12 instead of play.
      if (GameState.levelIndex < 0) GameState.state = 12;
    }
            
    // Exit
    if (GameState.state == 66) Engine.midlet.destroyApp(true);
        
    // Game over
    if (GameState.state == 67)
    {
      // A new high score is saved at once and shows state 11. Otherwise the game goes to state 10,
      // which uses the same image.
      if (GameState.score > GameState.highScore) 
      {
        GameState.highScore = GameState.score;
        KeyInput.saveRecord();
        GameState.state = 11;
      }
      else GameState.state = 10;
    }
  }
    
  // Start the new game state
  static void enterState()
  {
    leaveState();
    GameState.state = GameState.pendingState;
    // Transitions are resolved before the image is loaded, so the image matches the final state.
    handleTransitions();
    loadStateImage();
    updateStateVars();    
  }
  
  // Fade to black and jump in to the new state
  static void updateFade()
  {
    // Starting from 256, 32 calls bring the level to 0. The next call switches state, and 32 more
    // calls fade back up to 256.
    if (GameState.fadingIn) GameState.fadeLevel += 8; else
    {
      if (GameState.fadeLevel <= 0)
      {
        enterState();
        GameState.fadeLevel = 0;
        GameState.fadingIn=true;
      }
      
      GameState.fadeLevel -= 8;
    }
    
    if (GameState.fadeLevel <= 0) GameState.fadeLevel = 0;
    if (GameState.fadeLevel >= 256) GameState.fadeLevel = 256;        
  }  

  static void requestState(int state)
  {
    // A second request made before the fade finishes replaces the pending state. A request made
    // while fading in starts fading out from the current level.
    GameState.pendingState = (byte)state;
    GameState.fadingIn = false;
  }
}
