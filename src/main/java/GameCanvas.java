/*
 * Draws through Renderer and turns key presses and releases into KeyInput calls with 1 for a press
 * and 0 for a release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas
{
  protected void paint(Graphics g)
  {
    // Renderer draws through this Graphics only for the length of the paint call.
    Renderer.graphics = g;
    Renderer.paint();
    Renderer.graphics = null;
  }
  
  protected void keyPressed(int keyCode)
  {
    KeyInput.onKey(keyCode, 1);
  }
  
  protected void keyReleased(int keyCode)
  {
    KeyInput.onKey(keyCode, 0);
  }     
}
