/*
 * Full-screen canvas that lends its Graphics to Renderer only during paint and passes key presses
 * as 1 and releases as 0 to KeyInput.onKey.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class GameCanvas2 extends FullCanvas {
    protected void paint(Graphics g) {
        Renderer.graphics = g;
        Renderer.paint();
        Renderer.graphics = null;
    }

    protected void keyPressed(int keyCode) {
      KeyInput.onKey(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
      KeyInput.onKey(keyCode, 0);
    }

    static void create() {
        Engine.canvas = new GameCanvas2();
    }
}
