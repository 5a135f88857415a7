/*
 * Runs the game's screens on one full-screen canvas. The first showNotify sets up the screen
 * metrics, the menu and the icons, then starts a GameCore thread and this canvas's own loop. run
 * ticks about every 20 ms: it slides the menu bar in, advances the quest and repaints. showScreen
 * sets the screen id that keyPressed and paint dispatch on, sending work to the menu, to the quest
 * or to the text screens drawn here. Pause, sound, fonts and screen size are shared through static
 * GameCore fields.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.quest.QuestCanvas;
import common.GameCore;
import common.MainMIDlet;
import common.MenuPanel;

/**
 * The full-screen canvas: starts the game, runs its loop, reads the keys and shows the current screen.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; vibrate reaches the display through it and skips while it is null.
	 */
	public static GameCanvas instance;
	public Display display;
	//menu slides, scaled by the frame's ms; the menu's bar; soft-key icons
	public int scrollSpeed, barHeight, barAreaHeight, barOffset;
	public int leftKey = -1, rightKey = -1;

	private MainMIDlet midlet;
	private MenuPanel menu;
	private QuestCanvas quest;
	private Image icons;
	/**
	 * 67 is never stored: showScreen turns it into a fresh menu at 64.
	 */
	private int screen; //0 loading, 64 menu, 65 help, 66 about, 68 high scores, 128 play
	/**
	 * Counts paints of the help and about screens; halved, it is the scroll offset, and it returns
	 * to 0 on showScreen and when the text has scrolled through.
	 */
	private int textScroll;
	/**
	 * started keeps the setup to the first showNotify; running keeps run looping until goBack
	 * clears it.
	 */
	private boolean started, running;

	public GameCanvas(MainMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
	}

	/**
	 * barHeight is read from GameCore.lineHeight after initScreen; with lineHeight 12, barHeight
	 * is 16 and barAreaHeight and barOffset are 32, so the bar starts fully offset and run slides
	 * it in.
	 */
	protected final void showNotify() {
		GameCore.paused = false;
		if (!started) {
			started = true;
			GameCore.initScreen(this);
			barHeight = GameCore.lineHeight + 4;
			barAreaHeight = barOffset = barHeight << 1;
			icons = GameCore.loadImage("ICON");
			menu = new MenuPanel(this);
			running = true;
			new Thread(new GameCore(this)).start();
			new Thread(this).start();
		} else if (screen > 0 && screen < 128) {
			// On a resume, only the menu-family screens (1 to 127) restart the music; loading and
			// play stay silent.
			GameCore.playSound(1, true);
		}
	}

	/**
	 * While paused is set, run skips ticking and painting but keeps sleeping; showNotify clears
	 * it.
	 */
	public final void pause() {
		GameCore.paused = true;
		GameCore.stopSound();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int ms = (int) (now - last);
			last = now;
			// The clamp keeps a long stall, such as after a pause, from becoming one huge step.
			if (ms > 100) ms = 100;
			if (!GameCore.paused) {
				scrollSpeed = ms >> 1;
				// The bar moves 1 + ms/16 pixels per frame: at 40 ms that is 3, so 32 pixels take
				// 11 frames. It is then clamped to 0 and the menu is marked shown.
				if (screen == 64 && barOffset > 0 && (barOffset -= 1 + (ms >> 4)) <= 0) {
					barOffset = 0;
					menu.shown = true;
				}
				if (screen == 128 && quest != null) quest.tick(ms);
				repaint();
				// Waits for paint to finish before the sound is flushed and the next step runs.
				serviceRepaints();
				GameCore.flushPendingSound();
			}
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	/**
	 * 67 drops the quest, builds a new menu and resets the bar for its slide-in, then goes on as
	 * 64; 128 builds a new quest in state 10.
	 */
	public final void showScreen(int id) {
		if (id == 67) {
			quest = null;
			menu = new MenuPanel(this);
			barOffset = barAreaHeight;
			id = 64;
		}
		if (id == 64) {
			GameCore.playSound(1, true);
		} else if (id == 128) {
			quest = new QuestCanvas(this);
			quest.setState((byte) 10);
		}
		textScroll = 0;
		screen = id;
	}

	protected final void keyPressed(int keyCode) {
		// Soft keys -6 and -7 become -50 and -51, key 0 is kept, and other keys become game
		// actions. On a text screen any key returns to the menu; loading ignores keys.
		int code = keyCode == -6 ? -50 : keyCode == -7 ? -51 : keyCode == KEY_NUM0 ? KEY_NUM0 : getGameAction(keyCode);
		if (screen == 64) menu.handleKey(code);
		else if (screen == 128 && quest != null) quest.onKeyPressed(code);
		else if (screen > 64) screen = 64;
	}

	protected final void keyReleased(int keyCode) {
		if (screen == 128) QuestCanvas.onKeyReleased(getGameAction(keyCode));
	}

	protected final void paint(Graphics g) {
		if (screen == 64) {
			menu.paint(g);
		} else if (screen == 128) {
			if (quest != null) quest.paint(g);
		} else {
			GameCore.fillScreen(g, 2641548);
			GameCore.drawBorder(g);
			if (screen == 0) {
				GameCore.drawText(g, GameCore.getString(35), GameCore.centerX, GameCore.centerY, 1);
				return;
			}
			GameCore.selectFont(0);
			// The title string follows the screen: 16 for help, 17 for about, 44 for high scores.
			GameCore.drawText(g, GameCore.getString(screen == 65 ? 16 : screen == 66 ? 17 : 44), GameCore.centerX, 5, 1);
			GameCore.selectFont(1);
			int y = GameCore.lineHeight + 10;
			if (screen == 68) {
				// Five rows of names on the left and scores aligned right, each row lineHeight + 2
				// pixels below the last.
				for (int i = 0; i < 5; i++, y += GameCore.lineHeight + 2) {
					GameCore.drawText(g, GameCore.highScores[i][0], 10, y, 0);
					GameCore.drawText(g, GameCore.highScores[i][1], GameCore.screenWidth - 10, y, 2);
				}
			} else {
				String text = screen == 65 ? GameCore.getString(100) : GameCore.getString(156) + "\n" + GameCore.version;
				// The text advances every second paint and restarts at 0 when drawScrollingText
				// returns true; its height leaves 16 pixels at the bottom for the 13-pixel icons.
				if (GameCore.drawScrollingText(g, text, 10, y, GameCore.screenWidth - 20, GameCore.screenHeight - y - 16, ++textScroll >> 1, 0)) textScroll = 0;
			}
			drawKeys(g, -1, 4);
			GameCore.selectFont(0);
		}
	}

	//soft-key icons in the bottom corners
	public final void drawKeys(Graphics g, int left, int right) {
		drawIcon(g, left, 1, GameCore.screenHeight - 13);
		drawIcon(g, right, GameCore.screenWidth - 17, GameCore.screenHeight - 13);
	}

	/**
	 * Icons are 16-pixel columns in one strip, so icon 4 starts at x 64; the clip is widened to
	 * the whole screen because earlier drawing may leave a narrow one.
	 */
	public final void drawIcon(Graphics g, int icon, int x, int y) {
		if (icon < 0) return;
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.drawRegion(icons, icon << 4, 0, 16, 13, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	//the menu's exit: release the sound and leave
	public final void goBack() {
		// The loop ends after its current sleep.
		running = false;
		GameCore.shutdownSound();
		midlet.destroyApp(true);
	}

	public static final void vibrate(int ms) {
		if (GameCore.vibrationEnabled && instance != null && instance.display != null) instance.display.vibrate(ms);
	}
}
