/*
 * The app lifecycle: starting gives the engine this midlet and runs it, and destroying saves
 * progress and exits.
 */
import javax.microedition.midlet.MIDlet;

public class Repton extends MIDlet
{  
  public void startApp()
  {
    Engine.midlet = this;
    Engine.startGame();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    Engine.stopGame();
    notifyDestroyed();
    Engine.midlet = null;
  }  
}
