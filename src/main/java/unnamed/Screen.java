/*
 * Base type for game screens: it holds activity, state and redraw flags, and gives subclasses
 * default hooks that allow entry, draw no overlay and handle no events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public boolean active;

	public int state;

	public Game2 game;

	public boolean dirty;

	/** Whether the screen below shows through. */
	public boolean transparent;

	public Screen(Game2 game) {
		this.dirty = true;
		this.game = game;
	}

	/**
	 * onActiveChanged runs only when activity actually changes, while state is replaced and
	 * garbage collection requested on every call.
	 */
	public final void setActive(boolean active, int state) {
		if (this.active != active) {
			this.active = active;
			onActiveChanged(active);
		}
		this.state = state;
		System.gc();
	}

	public void onActiveChanged(boolean active) {
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean canEnter(int level) {
		return true;
	}

	public boolean paintOverlay(Graphics g, int level) {
		return false;
	}

	public boolean handleEvent(Graphics g, int level, Object entry, int index, int x, int y) {
		return false;
	}

	public void drawEvent(Graphics g, int level, Object entry, int index, int x, int y) {
	}
}
