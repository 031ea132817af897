/*
 * Drives the map screen. load parses a map file into tile rows and event tables and sets the music
 * name. update moves the hero and queues the commands of events on the new tile. paint draws
 * tiles, hero and clouds through a camera that follows the hero. Nothing moves while a dialog is
 * open, and event commands are deferred, so they run after the step that set them off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map: 16-pixel tiles, the hero moved a tile a press, clouds drifting over it, and events
 * that run their commands when the hero steps on one of their tiles. The soft keys open the
 * menu.
 */
public final class MapScreen extends Screen {
    private int columns;
    private int rows;
    private short[][] tiles;
    private Vector events = new Vector();
    private FloatingSprite[] clouds = new FloatingSprite[0];

    public MapScreen(Game2 game) {
        super(game);
    }

    /**
     * A map file: "COLUMNS ROWS MUSIC", a line of comma-separated tile frames for each row, then
     * events: "event X,Y X,Y ..." followed by its command lines.
     */
    public final void load(String[] lines) {
        Assets.load("/map/tiles.png", "tiles", 16, 16);
        Assets.load("/map/hero.png", "hero");
        Assets.load("/map/cloud.png", "cloud");
        String[] head = Utils.split(lines[0], ' ');
        columns = Integer.parseInt(head[0]);
        rows = Integer.parseInt(head[1]);
        game.musicIndex = head[2];
        tiles = new short[rows][];
        for (int r = 0; r < rows; r++) {
            tiles[r] = Utils.parseShorts(lines[1 + r]);
        }
        events.removeAllElements();
        Vector keys = null;
        Vector values = null;
        // Runs one step past the last line so the final event is stored too.
        for (int i = 1 + rows; i <= lines.length; i++) {
            // Each event line closes the event before it; its spots are parsed as short pairs for
            // PairTable.find.
            if (i == lines.length || lines[i].startsWith("event ")) {
                if (keys != null) {
                    Object[] keyArray = new Object[keys.size()];
                    Object[] valueArray = new Object[values.size()];
                    keys.copyInto(keyArray);
                    values.copyInto(valueArray);
                    events.addElement(new PairTable(keyArray, valueArray));
                }
                if (i < lines.length) {
                    keys = new Vector();
                    values = new Vector();
                    String[] spots = Utils.split(lines[i].substring(6), ' ');
                    for (int s = 0; s < spots.length; s++) {
                        keys.addElement(Utils.parseShorts(spots[s]));
                    }
                }
            } else {
                // Any other line is a command of the current event, kept whole and split into
                // words only when it runs.
                values.addElement(lines[i]);
            }
        }
        clouds = new FloatingSprite[4];
        for (int c = 0; c < clouds.length; c++) {
            clouds[c] = new FloatingSprite(Assets.getSprite("cloud"), columns, rows, c * 5);
        }
    }

    public final void update() {
        if (!game.transition.isDone()) {
            return;
        }
        // Either soft key opens the menu screen at state 0 and clears the keys, so the menu does
        // not see the same press.
        if (Input.isPressed(0) || Input.isPressed(1)) {
            Input.clear();
            game.setScreen(3, 0);
            return;
        }
        int x = game.heroX;
        int y = game.heroY;
        // Takes only one direction a tick, checked in the order up, down, left, right.
        if (Input.isPressed(2)) {
            y--;
        } else if (Input.isPressed(3)) {
            y++;
        } else if (Input.isPressed(4)) {
            x--;
        } else if (Input.isPressed(5)) {
            x++;
        } else {
            return;
        }
        // Clearing held keys means a held direction moves just one tile per press.
        Input.clear();
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return;
        }
        game.heroX = x;
        game.heroY = y;
        // Every event with a spot on this tile queues its commands, so several can fire on one
        // step.
        for (int e = 0; e < events.size(); e++) {
            Object[] commands = ((PairTable) events.elementAt(e)).find(x, y);
            for (int i = 0; commands != null && i < commands.length; i++) {
                game.runScript(Utils.split((String) commands[i], ' '), true);
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        int camX = camera(game.heroX, columns, Config.screenWidth);
        int camY = camera(game.heroY, rows, Config.screenHeight);
        Sprite sheet = Assets.getSprite("tiles");
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                sheet.draw(g, tiles[r][c], c * 16 - camX, r * 16 - camY);
            }
        }
        Sprite hero = Assets.getSprite("hero");
        // Centres the hero across its tile, standing on the tile's bottom edge.
        hero.draw(g, 0, game.heroX * 16 + (16 - hero.getWidth()) / 2 - camX, game.heroY * 16 + 16 - hero.getHeight() - camY);
        for (int c = 0; c < clouds.length; c++) {
            clouds[c].drawWrapping(g, -camX, -camY);
        }
    }

    /** The left (top) edge of the view that keeps the hero in the middle and the map in view. */
    private static int camera(int tile, int count, int view) {
        int size = count * 16;
        if (size <= view) {
            // A map smaller than the view gets a negative offset that centres it: 10 columns (160
            // px) in a 240 px view give -40.
            return (size - view) / 2;
        }
        // Otherwise the tile centre goes to mid-view, clamped to the map: 40 columns (640 px),
        // view 240, tile 3 gives 56 - 120 = -64, so 0.
        return Math.max(0, Math.min(size - view, tile * 16 + 8 - view / 2));
    }
}
