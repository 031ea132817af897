/*
 * Runs the game on its own thread: run calls tick about Config.ticksPerSecond times a second. Each
 * tick advances the archive, narration and dialog, updates the screen unless a hold counter is
 * raised, drains queued commands, then paints. Screens share state through the public fields
 * (party, gold, hero position, the counters) and send command words through runScript, which
 * execute interprets. Records record1 to record3 hold whole saves in one fixed field order, and a
 * separate times record keeps each slot's play time and the last slot used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas, its loop and the game state. Screens by index: 0 title, 1 intro, 2 shop, 3 menu,
 * 4 map, 5 battle, 6 ending. One tick a step: the purchase flow, the narration, the dialog, the
 * screen unless a counter holds it, then the deferred commands; then the frame is painted.
 */
public final class Game2 extends GameCanvas implements Runnable {
    /** The purse holds at most this much while ArchiveController flag 5 is unset. */
    public static final int GOLD_CAP = 99999;
    /**
     * newGame puts this amount in the purse, so a new game and a reset both start with it.
     */
    private static final int START_GOLD = 300;

    public GameMIDlet saveStore;
    public Dialog transition = new Dialog();
    public Typewriter typewriter;
    public Screen[] screens;
    public Screen screen;
    public int stage;
    /**
     * Volatile because destroyApp clears it from the MIDlet's thread while run polls it on the
     * game thread.
     */
    public volatile boolean running;
    /** Set once the game has quit: nothing is drawn any more. */
    public boolean quit;

    /**
     * Holds Actor objects in the order they joined; a battle adds them in this order, before the
     * enemies.
     */
    public Vector party = new Vector();
    public Vector messages = new Vector();
    public int gold;
    /** [0] the slot used last, [1..3] each slot's play time when saved, 0 for empty. */
    public long[] recordTimes = new long[4];
    public boolean unlocked;
    public int battleType;
    public int battleMode;
    public int battleResult;
    public String musicIndex;
    /**
     * Passed to Music.play as its loop count, so the default -1 loops the map music for ever.
     */
    public int musicVolume = -1;
    public String mapName;
    public int heroX;
    public int heroY;

    /**
     * While any of these four counts is above zero, tick skips the screen's update but still runs
     * the dialog and narration. pauseCount also holds queued commands, and modalCount also stops
     * painting.
     */
    public int busyCount;
    public int modalCount;
    public int lockCount;
    public int pauseCount;
    public int screenIndex;
    /**
     * Asks for one black clear of the canvas while modalCount holds painting; tick resets it after
     * clearing.
     */
    public boolean repaintNeeded;

    /**
     * Holds command word arrays queued by runScript; tick runs them oldest first.
     */
    private Vector deferred = new Vector();

    public Game2(GameMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        saveStore = midlet;
        Config.init(getWidth(), getHeight(), hasPointerEvents());
        typewriter = new Typewriter(this);
        loadTimes();
        // Read before newGame calls Assets.resetCounts.
        Assets.readItems("/data/items.txt");
        Assets.load("/other/10.png", "itemicon", 16, 16);
        Assets.load("/other/11.png", "textborder", 4);
        Assets.load("/other/12.png", "ascii", 223);
        Assets.load("/other/13.png", "flag");
        newGame();
        ArchiveController.game = this;
        ArchiveController.loadFlags();
        ArchiveController.loadLimit();
        // Scales Settings.volume by 33, so setting 3 gives level 99. Level 0 makes Music.play skip
        // playback.
        Music.setVolume(Settings.volume * 33);
        // The array order fixes the screen indexes that setScreen and the stage command use.
        screens = new Screen[] { new TitleScreen(this), new IntroScreen(this), new ShopScreen(this), new InventoryScreen(this), new MapScreen(this), new BattleScreen(this), new EndingScreen(this) };
        // No screen is active yet, so setScreen has nothing to leave or unload.
        setScreen(1, 0);
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            // Computes the time left in this tick's slot: at 20 ticks a second a slot is 50 ms, so
            // a 30 ms tick sleeps 20 ms. An overrun still sleeps 1 ms.
            long rest = 1000 / Config.ticksPerSecond - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void tick() {
        ArchiveController.tick();
        typewriter.advance();
        transition.update();
        if (busyCount == 0 && modalCount == 0 && lockCount == 0 && pauseCount == 0) {
            screen.update();
        }
        // Queued commands run only while screenIndex is 0, no dialog is open and nothing pauses. A
        // command that opens a dialog stops this loop, so the rest wait for later ticks.
        while (deferred.size() > 0 && screenIndex == 0 && transition.isDone() && pauseCount == 0) {
            String[] words = (String[]) deferred.elementAt(0);
            deferred.removeElementAt(0);
            execute(words);
        }
        if (quit) {
            return;
        }
        Graphics g = getGraphics();
        // While modalCount is raised, neither the screen nor the dialog is painted.
        if (modalCount == 0) {
            screen.paint(g);
            transition.paint(g);
        } else if (repaintNeeded) {
            g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
            g.setColor(0);
            g.fillRect(0, 0, Config.canvasWidth, Config.canvasHeight);
            repaintNeeded = false;
        }
        typewriter.render(g);
        flushGraphics();
        // Taps are forgotten only after the whole tick has read them.
        Input.endTick();
    }

    /** Leaves the current screen and enters screen index with a state. */
    public void setScreen(int index, int state) {
        if (screen != null) {
            screen.setActive(false, screen.state);
            // stage still holds the old index here, so leaving the battle screen frees its images.
            if (stage == 5) {
                BattleScreen.unloadImages();
            }
        }
        stage = index;
        screen = screens[index];
        screen.setActive(true, state);
    }

    /** Runs a command now, or once the battle is left, no dialog is open and no purchase runs. */
    public void runScript(String[] words, boolean deferredRun) {
        if (deferredRun) {
            deferred.addElement(words);
        } else {
            execute(words);
        }
    }

    private void execute(String[] words) {
        // words[0] names the command and the rest are its arguments; an unknown command does
        // nothing.
        String command = words[0];
        if (command.equals("stage")) {
            setScreen(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        } else if (command.equals("reset")) {
            newGame();
            setScreen(0, 0);
        } else if (command.equals("trigger")) {
            // Every line in the script file whose first word equals words[1] runs its remaining
            // words, in file order. One trigger can therefore run several lines, and a line may
            // trigger another. For trigger intro, a line "intro join 3" runs join 3.
            String[] lines = Utils.readLines("/data/scripts.txt");
            for (int i = 0; i < lines.length; i++) {
                String[] line = Utils.split(lines[i], ' ');
                if (line[0].equals(words[1])) {
                    String[] rest = new String[line.length - 1];
                    System.arraycopy(line, 1, rest, 0, rest.length);
                    execute(rest);
                }
            }
        } else if (command.equals("map")) {
            enterMap(Integer.parseInt(words[2]), Integer.parseInt(words[3]), words[1], null, true);
        } else if (command.equals("text")) {
            // The text is one space-free word, split into lines at each '|'; words[1] is passed to
            // begin as its second value.
            String[] lines = Utils.split(words[2], '|');
            typewriter.begin(lines.length, Integer.parseInt(words[1]));
            for (int i = 0; i < lines.length; i++) {
                typewriter.addLine(lines[i]);
            }
            typewriter.layout();
        } else if (command.equals("join")) {
            party.addElement(new Actor(Integer.parseInt(words[1])));
        } else if (command.equals("task")) {
            messages.addElement(new LogEntry(Integer.parseInt(words[1]), words[2]));
        } else if (command.equals("shop")) {
            ShopScreen shop = (ShopScreen) screens[2];
            // Any word other than buy opens the shop in the other mode. The remaining words are
            // item ids, so shop buy 3 7 lists items 3 and 7.
            shop.buyMode = words[1].equals("buy");
            shop.itemIds = new int[words.length - 2];
            for (int i = 0; i < shop.itemIds.length; i++) {
                shop.itemIds[i] = Integer.parseInt(words[i + 2]);
            }
            setScreen(2, 0);
        } else if (command.equals("battle")) {
            BattleScreen battle = (BattleScreen) screens[5];
            battleType = Integer.parseInt(words[1]);
            battleMode = Integer.parseInt(words[2]);
            battle.effectName = words[3];
            for (int i = 0; i < party.size(); i++) {
                battle.addActor((Actor) party.elementAt(i));
            }
            String[] enemies = Utils.readLines("/data/enemies.txt");
            // Words from index 4 on are enemy ids. Every matching line adds an actor, so an id
            // named twice adds two.
            for (int i = 4; i < words.length; i++) {
                for (int e = 0; e < enemies.length; e++) {
                    String[] fields = Utils.split(enemies[e], '|');
                    if (fields[0].equals(words[i])) {
                        battle.addActor(new Actor(fields));
                    }
                }
            }
            setScreen(5, 0);
        }
    }

    /** A fresh party-less game: starting gold and item counts, no log. */
    private void newGame() {
        party.removeAllElements();
        messages.removeAllElements();
        // Drops commands still queued, so a reset does not replay older ones.
        deferred.removeAllElements();
        gold = START_GOLD;
        unlocked = false;
        mapName = null;
        Assets.resetCounts();
    }

    /**
     * Opens the map at tile x, y (x -1: where the hero stands already); lines stand for the map
     * file when given; music plays the map's music.
     */
    public void enterMap(int x, int y, String name, String[] lines, boolean music) {
        mapName = name;
        // A negative x keeps the position already held; loadSlot relies on this after restoring
        // heroX and heroY.
        if (x >= 0) {
            heroX = x;
            heroY = y;
        }
        MapScreen map = (MapScreen) screens[4];
        // Loading the map also sets musicIndex from its header, which the play call below uses.
        map.load(lines != null ? lines : Utils.readLines("/map/" + name + ".txt"));
        // After setScreen: the title stops the music when it is left.
        setScreen(4, 0);
        if (music) {
            Music.play(musicIndex, musicVolume);
        }
    }

    public void showDialog(int face, int side, String text, String choices, boolean autoClose) {
        transition.show(face, side, text, choices, autoClose);
    }

    /** False, adding nothing, when the purse would pass its cap and flag 5 is unset. */
    public boolean addGold(int amount) {
        // With gold at 99990, adding 20 would reach 100010, so the amount is refused unless flag 5
        // is set.
        if (gold + amount > GOLD_CAP && !ArchiveController.getFlag(5)) {
            return false;
        }
        gold += amount;
        return true;
    }

    /** The hero of that type learns (or forgets) the skill. */
    public void learnSkill(int typeId, boolean learn, int skillId) {
        for (int i = 0; i < party.size(); i++) {
            Actor actor = (Actor) party.elementAt(i);
            // Changes every party member of that type, not only the first.
            if (actor.typeId == typeId) {
                actor.learnSkill(skillId, learn);
            }
        }
    }

    /** Only lowers a busy state that no narration holds. */
    public void setBusy(boolean busy) {
        // A true call is ignored. Only a false call with no active narration clears the count, and
        // it drops it straight to zero.
        if (!busy && !typewriter.active) {
            busyCount = 0;
        }
    }

    /** Saves into slot 1 to 3 (or into out); null on success, else the message to show. */
    public String saveSlot(int slot, DataOutputStream out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // When out is given, no slot record is written, but the slot's time is still stored
            // below.
            DataOutputStream data = out != null ? out : new DataOutputStream(bytes);
            // At least 1, so a saved slot never shows the 0 that marks an empty one.
            long time = Math.max(1, Utils.getPlayTime());
            // The field order must match readSlot exactly: map, position, gold, flag, time, party,
            // log, item counts.
            data.writeUTF(mapName);
            data.writeInt(heroX);
            data.writeInt(heroY);
            data.writeInt(gold);
            data.writeBoolean(unlocked);
            data.writeLong(time);
            data.writeInt(party.size());
            for (int i = 0; i < party.size(); i++) {
                ((Actor) party.elementAt(i)).write(data);
            }
            data.writeInt(messages.size());
            for (int i = 0; i < messages.size(); i++) {
                LogEntry entry = (LogEntry) messages.elementAt(i);
                data.writeInt(entry.kind);
                data.writeUTF(entry.text);
            }
            Vector items = Assets.allItems();
            data.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                data.writeInt(item.id);
                data.writeInt(item.count);
            }
            if (out == null && !Utils.write("record" + slot, bytes.toByteArray(), bytes.size())) {
                return "存档失败";
            }
            // Slot times are updated only after the record write succeeds. An exception from
            // saveTimes also returns the failure message.
            recordTimes[0] = slot;
            recordTimes[slot] = time;
            saveTimes();
            return null;
        } catch (Exception e) {
            return "存档失败";
        }
    }

    /**
     * Restores a slot (from in when given) and returns its map's name. An empty or damaged slot
     * shows 无效存档, brings the title back and gives null.
     */
    public String loadRecord(int slot, DataInputStream in) {
        if (readSlot(slot, in)) {
            return mapName;
        }
        showDialog(-1, 0, "无效存档", null, true);
        // Queued rather than run, so the reset waits until the dialog above has closed.
        runScript(new String[] { "reset" }, true);
        return null;
    }

    /** Restores a slot and enters its map: null, or 无效存档 for an empty or damaged slot. */
    public String loadSlot(int slot, DataInputStream in) {
        if (!readSlot(slot, in)) {
            showDialog(-1, 0, "无效存档", null, true);
            return "无效存档";
        }
        enterMap(-1, 0, mapName, null, true);
        return null;
    }

    private boolean readSlot(int slot, DataInputStream in) {
        try {
            // Any exception while reading counts as an empty or damaged slot.
            if (in == null) {
                in = new DataInputStream(new ByteArrayInputStream(Utils.readRecord("record" + slot)));
            }
            // Everything is read into locals first, so a damaged save fails before newGame and
            // leaves the running game untouched.
            String name = in.readUTF();
            int x = in.readInt();
            int y = in.readInt();
            int purse = in.readInt();
            boolean opened = in.readBoolean();
            long time = in.readLong();
            Vector members = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                members.addElement(Actor.read(in));
            }
            Vector log = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                log.addElement(new LogEntry(in.readInt(), in.readUTF()));
            }
            // Reads two ints per item, id then count, as saveSlot wrote them; ids the table lacks
            // are skipped below.
            int[] counts = new int[in.readInt() * 2];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = in.readInt();
            }
            // Empties the lists and queue and resets item counts before the saved values are put
            // back.
            newGame();
            for (int i = 0; i < counts.length; i += 2) {
                Item item = Assets.getItem(counts[i]);
                if (item != null) {
                    item.count = counts[i + 1];
                }
            }
            mapName = name;
            heroX = x;
            heroY = y;
            gold = purse;
            unlocked = opened;
            party = members;
            messages = log;
            Utils.setPlayTime(time);
            recordTimes[0] = slot;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The times record holds four longs in recordTimes order. If it cannot be read, every slot
     * shows as empty.
     */
    private void loadTimes() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utils.readRecord("times")));
            for (int i = 0; i < 4; i++) {
                recordTimes[i] = in.readLong();
            }
        } catch (Exception e) {
            recordTimes = new long[4];
        }
    }

    private void saveTimes() throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 4; i++) {
            out.writeLong(recordTimes[i]);
        }
        Utils.write("times", bytes.toByteArray(), bytes.size());
    }

    /** Asks the phone to open a link; true when the game must quit for it. */
    public boolean openLink(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the phone can handle
            // the request; an exception counts as false.
            return saveStore.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public void exit() {
        saveStore.flush();
    }

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            Input.press(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            Input.release(key);
        }
    }

    /** The lower-left corner is the left soft key, the lower-right corner the right one. */
    protected void pointerPressed(int x, int y) {
        // A touch in the bottom 61 pixels presses the soft key on its half of the screen; touches
        // higher up are ignored.
        if (y >= getHeight() - 61) {
            Input.press(x < getWidth() / 2 ? 0 : 1);
        }
    }

    protected void pointerReleased(int x, int y) {
        // Releases both soft keys, since which one the touch pressed is not remembered.
        Input.release(0);
        Input.release(1);
    }

    private int keyIndex(int keyCode) {
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case Canvas.KEY_STAR:
                return 8;
            case Canvas.KEY_POUND:
                return 9;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key; such a
            // code maps to -1, like any unmapped key.
            switch (getGameAction(keyCode)) {
                case UP:
                    return 2;
                case DOWN:
                    return 3;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 5;
                case FIRE:
                    return 6;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }
}
