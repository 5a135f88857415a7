/*
 * Ties the MIDlet lifecycle to a GameCanvas: the constructor builds it, startApp shows it,
 * pauseApp pauses it, destroyApp clears the static GameCanvas instance.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.GameCanvas;

public class MainMIDlet extends MIDlet
{

    public MainMIDlet()
    {
        canvas = new GameCanvas(this);
        resumeRequest();
    }

    public void startApp()
    {
        // The canvas keeps its own Display reference, assigned on each start before it is made
        // current.
        canvas.display = Display.getDisplay(this);
        canvas.display.setCurrent(canvas);
    }

    public void pauseApp()
    {
        canvas.pause();
        notifyPaused();
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
        GameCanvas.instance = null;
    }

    private GameCanvas canvas;
}
