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
	 * The callback fires only when the active flag actually changes, but the state is stored on
	 * every call.
	 */
	public final void setActive(boolean b, int state) {
		if (this.active != b) {
			this.active = b;
			onActiveChanged(b);
		}
		this.state = state;
		System.gc();
	}

	public void onActiveChanged(boolean b) {
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean canEnter(int st) {
		return true;
	}

	public boolean paintOverlay(Graphics g, int m) {
		return false;
	}

	public boolean handleEvent(Graphics g, int t, Object o, int x, int y, int key) {
		return false;
	}

	public void drawEvent(Graphics g, int t, Object o, int x, int y, int key) {
	}
}
