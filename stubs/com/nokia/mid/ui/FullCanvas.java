// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas that takes the whole
// screen, so the soft keys reach the canvas as key codes -6 and -7. Compiled for the class-path
// start and the tests only; it is left out of the MIDlet jar, since a Nokia phone has its own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas declares soft-key constants such as KEY_SOFTKEY1; this stub declares none.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
