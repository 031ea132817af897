/*
 * Runs a turn-based battle screen. It lays out the actors added before activation and picks who
 * acts next. A party member chooses from the command menu, while an enemy follows its script. The
 * chosen action's effect frames then play, and its result is applied; rewards are settled once one
 * side is gone. update advances one step per call and paint draws the backdrop, actors, effects,
 * bars, hints and message box, while frame events stored in phase carry flashes, shakes and hiding
 * from update into paint. prepareAction fills turnPhase, selectedActor and actionTargets, update
 * and advanceAction consume them, and setTurnState(0, 0) hands control back to updateTurn;
 * onActiveChanged must be called with true after the addActor calls and with false to release
 * everything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
	
    /**
     * Effect event code set through setPhase by advanceAction and consumed in paint. 2 shakes the
     * backdrop, 3 to 6 fill the screen for one paint, 7 to 10 toggle a flash color and 11 or 12
     * toggle hideMode. paint reacts to no other value.
     */
    private int phase;
    /**
     * Counts paint calls since the last setPhase; the shake steps through shakeTable with it.
     */
    private int frame;
    
    /**
     * The item categories listed by the item command.
     */
    private static final short[] itemCategories = new short[] { 0, 1, 2, 3, 4, 5 };
    
    /**
     * Has to be set before activation: onActiveChanged prefixes it with "effect_", loads the
     * backdrop under that name and sets it to null again on deactivation.
     */
    public String effectName;
	
	/**
	 * Shown as dialogs, one per update call, once the message box is empty; cleared on
	 * deactivation.
	 */
	public ObjectList urgentMessages;
                                 
	/**
	 * Shown as dialogs, one per call of endBattleIfDone, after one side is gone and before the
	 * battle is settled.
	 */
	public ObjectList queuedMessages;
	
	/**
	 * Actors in the order addActor received them; each actor's index field equals its position
	 * here.
	 */
	private ObjectList actors;
    /**
     * Counts living, unfled actors without isEnemy, so settleBattle reads a value above zero as
     * the party still standing. A successful retreat sets it to 0 to end the battle.
     */
    private int enemyCount;
    /**
     * Counts living, unfled actors with isEnemy; pickTarget(true) draws its roll from this count.
     */
    private int allyCount;
    /**
     * Rows for the four menu columns in the order handed to ActionMenu, matching the column types
     * 0 commands, 1 skills, 2 items and 3 targets.
     */
    private Vector commandRows;
    private Vector skillRows;
    private Vector itemRows;
    private Vector targetRows;
    private Vector menuItems;
    /**
     * Top of the menu area: four text lines plus five pixels above the bottom edge.
     */
    private final short menuY;
    private ActionMenu commandMenu;
    /**
     * Four x, y pairs, one per root command, read by drawMenu; activation points it at
     * defaultMenuPositions.
     */
    public int[] menuPositions;
    private int bottomBarHeight;
    /**
     * Home spots as x, y pairs, indexed by side size and slot as described in onActiveChanged;
     * partyPositions uses the same layout.
     */
    private short[] enemyPositions;
    private short[] partyPositions;
    /**
     * The party member whose menu is open, or the actor whose action prepareAction is building.
     * While it is set, updateTurn is not called; setTurnState clears it.
     */
    private Actor selectedActor;
    /**
     * The actor chosen by pickNextActor. It stays set while its effect plays, because
     * advanceAction and the apply methods read it, and it is cleared when the battle settles.
     */
    private Actor currentActor;
    /**
     * Set by a successful retreat; settleBattle then reports an escape instead of a win or a loss.
     */
    private boolean fled;
    private boolean battleEnded;
    /**
     * 0 while waiting for a choice, 1 attack, 2 skill, 3 item, and 4 once the effect is applied
     * and the targets still have to finish ticking.
     */
    private int turnPhase;
    /**
     * Skill or item id of the running action, used to look up its effect and its parameters.
     */
    private int actionItemId;
    private ObjectList hintQueue;
    private ObjectList messages;
    private String currentHint;
    /**
     * Actors hit by the running action in actors order. The first entry anchors effects and, for
     * an attack, takes the hit.
     */
    private Vector actionTargets;
    /**
     * One result per actionTargets slot: 0 miss, 1 hit, 2 special hit by an enemy and 3 special
     * hit by a party member. Values of 2 or more in slot 0 choose the second attack effect.
     */
    private int[] damageTypes;
    private String savedMusic;
    /**
     * Indexed by party position and column type, holding the row last confirmed there.
     */
    private int[][] lastRows;
    /**
     * Five x, y offset pairs applied to the backdrop on successive paints during a shake.
     */
    private static byte[] shakeTable = new byte[] { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };
    /**
     * Records of the current effect frame, five bytes each, as read by drawEffects.
     */
    private byte[] effectFrames;
    private int effectMode;
    private int effectAnchor;
    /**
     * Calls left before the current hint disappears.
     */
    private int hintTimer;
    /**
     * Reset by setTurnState, so the cursor bob and flag bounce restart with each turn state.
     */
    private int tickCounter;
    private int frameIndex;
    /**
     * Never reset here; it drives the flame ring under the selected command.
     */
    private int animTick;
    /**
     * Asks update to restart the normal battle music once urgentMessages is empty.
     */
    private boolean restartMusic;
    /**
     * Toggled by events 7 to 10. While it is set the backdrop is skipped, so the fill in
     * flashColor stays visible.
     */
    private boolean flashing;
    private int flashColor;
    /**
     * 0 draws every actor, 1 hides the current actor and 2 hides the current actor's side; events
     * 11 and 12 switch it in paint.
     */
    private int hideMode;
    /**
     * 0 manual, 1 auto attack and 2 auto retreat, toggled by keys 8 and 9 in update.
     */
    private int autoMode;
    /**
     * 0 before the revive prompt and 1 while ArchiveController runs it.
     */
    private int promptState;
    /**
     * Value handed to ArchiveController.start when a level cap stops growth; settleBattle sets it
     * to 2, 3 or 4.
     */
    private int autoSkill;
    /**
     * Side sizes taken at activation; startEnemyCount copies allyCount, the isEnemy count.
     */
    private int startEnemyCount;
    private int startPartyCount;
    /**
     * Fallback x, y pairs for the four root commands, relative to the screen centre.
     */
    public int[] defaultMenuPositions;
    private static String[] commandLabels;
    
    
    /**
     * Effect id last handed to loadEffects, or -1 when none; it is released through Utils before
     * the next one is loaded.
     */
    private int loadedEffect;
    
    
    /**
     * Names of effect images loaded by this screen, which releaseEffects unloads; getEffectImage
     * returns a non-shared image only if its name is listed here.
     */
    private ObjectList loadedResources;
    /**
     * Set on the first advanceAction call of an action and cleared when no effect is running, so
     * effect loading happens once per action.
     */
    private boolean turnStarted;
    /**
     * Set when prepareAction has already loaded an attack effect, so advanceAction does not load
     * it a second time.
     */
    private boolean effectLoaded;
    /**
     * Attack start delay counter. update sets it to 1 on the first attack tick, advanceAction
     * counts it up, and it returns to 0 when the turn ends.
     */
    public int combatTimer;

    public BattleScreen(final Game2 context) {
        super(context);
        this.urgentMessages = new ObjectList(20);
        this.queuedMessages = new ObjectList(20);
        this.actors = new ObjectList(10);
        this.commandRows = new Vector();
        this.skillRows = new Vector();
        this.itemRows = new Vector();
        this.targetRows = new Vector();
        this.menuItems = new Vector();
        // Leaves room for four message lines and a five-pixel margin at the bottom.
        this.menuY = (short)(Config.screenHeight - 4 * Config.lineHeight - 5);
        this.commandMenu = new ActionMenu(new Vector[] { this.commandRows, this.skillRows, this.itemRows, this.targetRows }, new short[][] { { 34, 4, 0, 1, 1, 4, this.menuY }, { 228, 4, 0, 1, 0, 6, this.menuY }, { 228, 4, 0, 1, 0, 6, this.menuY }, { 127, 3, 0, 1, 0, 45, this.menuY } });
        this.bottomBarHeight = 80;
        this.enemyPositions = new short[] { 45, 178, 65, 129, 65, 226, 65, 129, 35, 178, 65, 226 };
        this.partyPositions = new short[] { 194, 178, 175, 129, 181, 226, 175, 129, 204, 178, 181, 226 };
        this.hintQueue = new ObjectList(30);
        this.messages = new ObjectList(20);
        this.actionTargets = new Vector(4);
        this.damageTypes = new int[4];
        // -1 until settleBattle hits a level cap.
        this.autoSkill = -1;

        this.loadedEffect = -1;
        this.loadedResources = new ObjectList(20);
        this.defaultMenuPositions = new int[] { Config.screenWidth / 2 - 17, Config.screenHeight / 2 - 93, Config.screenWidth / 4 + 12, Config.screenHeight / 2 - 10 - 51, Config.screenWidth / 2 + 14, Config.screenHeight / 2 - 10 - 51, Config.screenWidth / 2 - 17, Config.screenHeight / 2 - 31 };
        // commandLabels is already filled by the static block, since static initialisers run
        // before any constructor. The ints 3, 1, 2 and -1 line up with the target, skill and item
        // column types and with none for retreat.
        Utils.fillItems(this.commandRows, BattleScreen.commandLabels, null, new int[] { 3, 1, 2, -1 });
        Utils.fillItems(this.menuItems, new String[] { "" }, null, new int[] { -1 });
        this.commandMenu.mode = 2;
    }
    
    public final void onActiveChanged(final boolean active) {
        if (active) {
            // The music playing before the battle is kept so deactivation can resume it.
            this.savedMusic = Music.current();
            Music.stop();
        }
        if (active) {
            // The prefix is added on every activation; deactivation resets the name to null, so
            // effectName has to be set anew before each battle.
            this.effectName = "effect_" + this.effectName;
            Assets.load("/effect.bin", this.effectName);
            this.menuPositions = this.defaultMenuPositions;
        }
        else {
            // Effect images come off before the backdrop, and the backdrop name is cleared only
            // after it has been unloaded by that name.
            this.releaseEffects();
            Assets.unload(this.effectName);
            this.effectName = null;
            System.gc();
        }
        System.gc();
        if (active) {
            // Loads the shared effect table once, plus the cursors, number strips and menu art.
            loadImages();
        }
        for (int i = 0; i < this.actors.size; ++i) {
            final Actor actor = (Actor)this.actors.get(i);
            if (active) {
                if (actor.isEnemy) {
                    // Enemy sprites load with frame count 2 and party sprites with 3.
                    Assets.load("/fighter.bin", actor.spriteName, 2);
                }
                else {
                    Assets.load("/fighter.bin", actor.spriteName, 3);
                }
            }
            else {
                Assets.unload(actor.spriteName);
            }
            System.gc();
        }
        if (active) {
            // Raised on activation and lowered again by update once the battle has ended and its
            // messages are gone.
            ++this.game.screenIndex;
            // Fresh every battle, so every party member's menu starts on row 0 of each column.
            this.lastRows = new int[4][5];
            // Clears selectedActor and any action left from an earlier battle.
            this.setTurnState(0, 0);
            this.hintQueue.clear();
            this.messages.clear();
            this.promptState = 0;
            int enemySlot = 0;
            int partySlot = 0;
            for (int j = 0; j < this.actors.size; ++j) {
                Actor actor;
                if ((actor = (Actor)this.actors.get(j)).isEnemy) {
                    // allyCount counts the actors with isEnemy set (see addActor), so this side is
                    // laid out from enemyPositions. The pair index is n*n - n + 2*slot. A side of
                    // one uses index 0, a side of two uses 2 and 4, and a side of three uses 6, 8
                    // and 10. With three actors, slot 2 reads enemyPositions[10] and [11]. A fourth
                    // actor on one side would read past the twelve entries.
                    final int position = this.allyCount * this.allyCount - this.allyCount + 2 * enemySlot;
                    actor.slot = enemySlot;
                    // With two on a side, the second actor skips row 1, so the pair stands in rows
                    // 0 and 2; a lone actor is moved to row 1.
                    if (this.allyCount == 2 && enemySlot == 1) {
                        ++enemySlot;
                    }
                    actor.row = enemySlot++;
                    if (this.allyCount == 1) {
                        actor.row = 1;
                    }
                    actor.setPosition(this.enemyPositions[position], this.enemyPositions[position + 1]);
                    this.messages.add(actor.name + "出现");
                }
                else {
                    // Party actors mirror the rule above, using enemyCount (the party count) and
                    // partyPositions.
                    final int position = this.enemyCount * this.enemyCount - this.enemyCount + 2 * partySlot;
                    actor.slot = partySlot;
                    if (this.enemyCount == 2 && partySlot == 1) {
                        ++partySlot;
                    }
                    actor.row = partySlot++;
                    if (this.enemyCount == 1) {
                        actor.row = 1;
                    }
                    actor.setPosition(this.partyPositions[position], this.partyPositions[position + 1]);
                }
                // Fills stat 10 slot 4 from the effective stat 10, the value pickNextActor ranks
                // actors by.
                actor.reset(true);
                actor.setStat(10, 4, actor.effectiveStat(10), true);
            }
            this.messages.add("进入战斗");
            this.flashing = false;
            // Side sizes are frozen here so that attack and home positions in prepareAction stay
            // fixed as actors fall.
            this.startEnemyCount = this.allyCount;
            this.startPartyCount = this.enemyCount;
            this.autoMode = 0;
        }
        else {
            // Clearing the actors and both counters readies the screen for the next addActor
            // calls.
            this.urgentMessages.clear();
            this.queuedMessages.clear();
            this.actors.clear();
            this.allyCount = 0;
            this.enemyCount = 0;
            this.fled = false;
            this.battleEnded = false;
        }
        System.gc();
        if (active) {
            // battleType 1 plays 2.mid at once; any other type plays 1.mid now and asks update to
            // start it again once the urgent dialogs are shown.
            if (this.game.battleType == 1) {
                Music.play("2.mid", -1);
                this.restartMusic = false;
            }
            else {
                Music.play("1.mid", -1);
                this.restartMusic = true;
            }
        }
        else if (this.savedMusic != null) {
            Music.play(this.savedMusic, -1);
        }
        else {
            Music.stop();
        }
    }
    
    /**
     * Resets the turn step. Clearing selectedActor hides the menu and, with turnPhase 0, lets
     * update call updateTurn on the next tick.
     */
    private void setTurnState(final int turnPhase, final int actionItemId) {
        this.turnPhase = turnPhase;
        this.actionItemId = actionItemId;
        this.selectedActor = null;
        this.tickCounter = 0;
    }
    
    /**
     * Restarting frame at 0 lets the shake begin at the first pair of shakeTable.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        this.frame = 0;
    }
    
    /**
     * Has to be called before activation, since onActiveChanged lays out only the actors present
     * then. The index equals the list position, which prepareAction and pickTarget compare
     * against.
     */
    public final void addActor(final Actor actor) {
        actor.index = this.actors.size;
        if (actor.isEnemy) {
            ++this.allyCount;
        }
        else {
            ++this.enemyCount;
        }
        actor.counted = true;
        actor.fled = false;
        this.actors.add(actor);
    }
    
    /**
     * Refills targets with the actors on one side that match the dead flag and have not fled, in
     * actors order; menuState is reset to 0 on each.
     */
    private void collectTargets(final Vector targets, final boolean enemy, final boolean dead) {
        targets.removeAllElements();
        for (int i = 0; i < this.actors.size; ++i) {
            final Actor actor;
            if ((actor = (Actor)this.actors.get(i)).isEnemy == enemy && actor.dead == dead && !actor.fled) {
                actor.menuState = 0;
                targets.addElement(actor);
            }
        }
    }
    
    /**
     * Rolls an index from the side's live count and walks the living, unfled actors of that side
     * to the roll-th one. With a count of 3 and a roll of 1, the second match is returned. A roll
     * past the last match throws.
     */
    private int pickTarget(final boolean enemy) {
        final int pick = Utils.random(enemy ? this.allyCount : this.enemyCount);
        int i = 0;
        int remaining = pick;
        while (i < this.actors.size) {
            final Actor actor;
            if ((actor = (Actor)this.actors.get(i)).isEnemy == enemy && !actor.fled && !actor.dead) {
                if (remaining == 0) {
                    return actor.index;
                }
                --remaining;
            }
            ++i;
        }
        throw new RuntimeException();
    }
    
    /**
     * Returns the index of the first living, unfled actor on the side, throwing if there is none;
     * auto attack uses it with true.
     */
    private int firstTarget(final boolean enemy) {
        for (int i = 0; i < this.actors.size; ++i) {
            final Actor actor;
            if ((actor = (Actor)this.actors.get(i)).isEnemy == enemy && !actor.fled && !actor.dead) {
                return actor.index;
            }
        }
        throw new RuntimeException();
    }
    
    private void settleBattle() {
        // The first stage script runs after a retreat, a party win, or any outcome in battleMode
        // 0; the second runs only when the party has fallen without retreating.
        if (this.fled || this.enemyCount > 0 || this.game.battleMode == 0) {
            this.game.runScript(new String[] { "stage", "4", "0" }, true);
        }
        if (!this.fled && this.enemyCount == 0) {
            this.game.runScript(new String[] { "stage", "0", "2" }, true);
        }
        if (this.fled) {
            this.game.battleResult = 0;
            this.messages.add("逃离战斗");
            return;
        }
        // enemyCount counts the party side, so any survivor there means a win.
        if (this.enemyCount > 0) {
            this.game.battleResult = 1;
            this.messages.add("敌人全灭，战斗胜利");
            Music.play("3.mid", 1);
            int experience = 0;
            int money = 0;
            final IntList droppedItems = new IntList(20);
            // Rewards come from every isEnemy actor that did not flee, the defeated ones included:
            // stat 1 slot 0 adds to experience and stat 18 slot 0 to money.
            for (int i = 0; i < this.actors.size; ++i) {
                Actor actor;
                if ((actor = (Actor)this.actors.get(i)).isEnemy && !actor.fled) {
                    experience += actor.getStat(1, 0);
                    money += actor.getStat(18, 0);
                    // drops holds pairs of item id and chance, so a pair (12, 30) adds item 12
                    // when the roll is under 30.
                    for (int j = 0; actor.drops != null && j < actor.drops.length; j += 2) {
                        if (Utils.random(100) < actor.drops[j + 1]) {
                            droppedItems.add(actor.drops[j]);
                        }
                    }
                }
            }
            // The message shows the base amount with "*2" before the amount is doubled.
            if (GameConfig.flagThree && ArchiveController.getFlag(6)) {
                this.messages.add(new StringBuffer().append("获得经验").append(experience).append("*2").toString());
                experience *= 2;
            }
            else {
                this.messages.add(new StringBuffer().append("获得经验").append(experience).toString());
            }
            int levelCapReached = 0;
            for (int k = 0; k < this.actors.size; ++k) {
                final Actor member;
                if (!(member = (Actor)this.actors.get(k)).isEnemy) {
                    final int level = member.getStat(0, 0);
                    // The growth table starts with its first level, followed by eight values per
                    // level. With table[0] = 1 and 81 entries, the cap is 1 + 10 - 1 = 10.
                    final int[] table = GameConfig.growthTables[member.typeId - 1];
                    int levelCap = table[0] + (table.length - 1) / 8 - 1;
                    int maxLevel = levelCap;
                    int capped = 0;
                    // Only tables with more than two level blocks are checked. The first of
                    // archive flags 2, 3, 4 still unset picks the lower cap from
                    // GameConfig.indices[0], [1] or [2], if that entry is nonzero.
                    if (GameConfig.flagZero && table.length > 16) {
                        if (!ArchiveController.getFlag(2)) {
                            if (GameConfig.indices[0] != 0) {
                                levelCap = GameConfig.indices[0];
                                this.autoSkill = 2;
                                capped = 1;
                            }
                        }
                        else if (!ArchiveController.getFlag(3)) {
                            if (GameConfig.indices[1] != 0) {
                                levelCap = GameConfig.indices[1];
                                this.autoSkill = 3;
                                capped = 1;
                            }
                        }
                        else if (!ArchiveController.getFlag(4) && GameConfig.indices[2] != 0) {
                            levelCap = GameConfig.indices[2];
                            this.autoSkill = 4;
                            capped = 1;
                        }
                    }
                    // Experience is added only below both caps, and a table of 16 entries or fewer
                    // never grows. levelUp below runs once, so a member gains at most one level
                    // per battle.
                    if (level < levelCap && table.length > 16 && level < maxLevel) {
                        member.setStat(1, 4, experience, false);
                    }
                    else if (capped != 0) {
                        levelCapReached = 1;
                    }
                    if (level < levelCap && table.length > 16 && level < maxLevel) {
                        this.levelUp(member, level + 1, table);
                    }
                }
            }
            if (GameConfig.flagThree && ArchiveController.getFlag(6)) {
                this.messages.add(new StringBuffer().append("获得金钱").append(money).append("*2").toString());
                money *= 2;
            }
            else {
                this.messages.add(new StringBuffer().append("获得金钱").append(money).toString());
            }
            // addGold's result is kept; when it is true, the money archive step below is skipped.
            final boolean moneyCapped = this.game.addGold(money);
            for (int l = 0; l < droppedItems.size; ++l) {
                final Item item = Assets.getItem(droppedItems.get(l));
                this.messages.add(new StringBuffer().append("获得(").append(item.name).toString());
                // A stack already at 99 only gets a message and is not added.
                if (item.count >= 99) {
                    this.messages.add("已达该物品上限");
                }
                else {
                    Assets.addItem(item.id, 1);
                }
            }
            // A reached cap starts archive step autoSkill; otherwise step 5 starts with the money
            // amount, unless addGold returned true.
            if (levelCapReached == 0) {
                if (!moneyCapped) {
                    ArchiveController.start(5, money);
                }
            }
            else {
                ArchiveController.start(this.autoSkill, -1);
            }
        }
        else {
            this.game.battleResult = 0;
            this.messages.add("我方全灭，战斗失败");
        }
    }
    
    private void levelUp(final Actor actor, final int level, final int[] table) {
        // Runs only when stat 1 slot 4 has reached stat 1 slot 0. The remainder modulo the old
        // requirement carries over, so 250 against 100 leaves 50.
        if (actor.getStat(1, 4) >= actor.getStat(1, 0)) {
            // Level 2 on a table starting at level 1 reads the block at 1 + 1 * 8 = 9.
            final int base = 1 + (level - table[0]) * 8;
            actor.setStat(0, 0, level, true);
            actor.setStat(1, 4, actor.getStat(1, 4) % actor.getStat(1, 0), true);
            actor.setStat(1, 0, table[base], true);
            actor.setStat(2, 0, table[base + 1], false);
            actor.setStat(4, 0, table[base + 2], false);
            actor.setStat(6, 0, table[base + 3], false);
            actor.setStat(7, 0, table[base + 4], false);
            actor.setStat(8, 0, table[base + 5], false);
            actor.setStat(12, 0, table[base + 6], false);
            actor.setStat(10, 0, table[base + 7], false);
            // Each stat from index 2 on recomputes slot 3 as (slot 0 + slot 1) * slot 2 / 100, so
            // 100 and 20 at 110 give 132.
            for (int i = 2; i < actor.stats.length; ++i) {
                final int[] stat;
                (stat = actor.stats[i])[3] = (stat[0] + stat[1]) * stat[2] / 100;
            }
            // Stats 3 and 5 are refilled to the new slot 3 values of stats 2 and 4, and a fallen
            // member stands again.
            actor.setStat(3, 0, actor.getStat(2, 3), true);
            actor.setStat(5, 0, actor.getStat(4, 3), true);
            actor.dead = false;
            this.messages.add(actor.name + "(等级提升");
            // skillTables holds pairs of level and skill id, and every skill paired with the new
            // level is learned. It is indexed by typeId, while the growth table uses typeId - 1.
            final short[] skillTable = GameConfig.skillTables[actor.typeId];
            final int newLevel = actor.getStat(0, 0);
            for (int j = 0; j < skillTable.length; j += 2) {
                if (skillTable[j] == newLevel) {
                    final Item skill = Assets.getItem(skillTable[j + 1]);
                    this.game.learnSkill(actor.typeId, true, skill.id);
                    this.messages.add(new StringBuffer().append("领悟(").append(skill.name).toString());
                }
            }
        }
    }
    
    /**
     * Returns -1 when the actor is not in the party. Callers use the result as a lastRows row, so
     * the actor has to be a party member.
     */
    private int findActorIndex(final Actor actor) {
        for (int i = 0; i < this.game.party.size(); ++i) {
            if (this.game.party.elementAt(i) == actor) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Runs one input step of the command menu for selectedActor. That actor must be in game.party,
     * because its party index picks the lastRows row. Column types are 0 for the root, 1 for
     * skills, 2 for items and 3 for targets.
     */
    private void handleMenuSelect() {
        // Menu input waits for any running transition to finish.
        if (this.game.transition.isDone()) {
            if (this.autoMode == 0) {
                if (this.commandMenu.level == 0) {
                    // The root column takes its own input handler, and deeper columns are polled.
                    this.commandMenu.rootActive = true;
                }
                else {
                    this.commandMenu.rootActive = false;
                }
                final int result = (this.commandMenu.level == 0) ? this.commandMenu.handleRootInput() : this.commandMenu.pollAction();
                final int level = this.commandMenu.level;
                final int type = this.commandMenu.pageId(level);
                final int selected = this.commandMenu.selectedIndex(level);
                final Object entry = this.commandMenu.selectedItem(level);
                final Actor actor = this.selectedActor;
                switch (type) {
                    case 0: {
                        if (result != 2) {
                            break;
                        }
                        switch (selected) {
                            case 0: {
                                this.collectTargets(this.targetRows, true, false);
                                break;
                            }
                            case 1: {
                                // An actor with no skills gets backSteps 1 instead of a list.
                                // Otherwise skills whose params[2] cost exceeds stat 5 slot 0 are
                                // marked menuState -1, which the skill case refuses and
                                // handleEvent draws in its own color.
                                if (this.selectedActor.skills.length < 1) {
                                    this.commandMenu.backSteps = 1;
                                    break;
                                }
                                Assets.loadSkillEntries(this.selectedActor.skills, this.skillRows, 3);
                                for (int i = 0; i < this.skillRows.size(); ++i) {
                                    final Item skill;
                                    if ((skill = Assets.getItem(((EntryRef)this.skillRows.elementAt(i)).id)).params[2] > this.selectedActor.getStat(5, 0)) {
                                        skill.menuState = -1;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                Assets.loadItemEntries(BattleScreen.itemCategories, this.itemRows, 3);
                                break;
                            }
                            case 3: {
                                // Retreat works only when battleType is 1; a roll under the
                                // actor's effective stat 13 succeeds. A failed roll queues a hint
                                // and still ends the member's turn.
                                if (this.game.battleType == 1) {
                                    if (Utils.random(100) < this.selectedActor.effectiveStat(13)) {
                                        this.fled = true;
                                        this.enemyCount = 0;
                                    }
                                    else {
                                        this.hintQueue.add("逃跑失败");
                                    }
                                    this.selectedActor = null;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        if (result != 2) {
                            break;
                        }
                        final Item item;
                        // Entries marked -1 cannot be confirmed.
                        if ((item = (Item)entry).menuState == -1) {
                            break;
                        }
                        // Skill categories are offset by 20. Above 3 the targets are the isEnemy
                        // side, 2 and 3 target the fallen, and an odd category selects the whole
                        // column. Skill category 24 gives a single living enemy, while item
                        // category 3 gives all fallen party members.
                        final int targetType = (type == 1) ? (item.category - 20) : item.category;
                        this.collectTargets(this.targetRows, targetType > 3, targetType == 2 || targetType == 3);
                        this.commandMenu.setSelectAll(this.commandMenu.level + 1, item.category % 2 > 0);
                        // An empty target list steps the menu back one column.
                        if (this.targetRows.size() >= 1) {
                            break;
                        }
                        this.commandMenu.backSteps = 1;
                        break;
                    }
                    case 3: {
                        if (result != 2) {
                            break;
                        }
                        final int command;
                        // The root row decides the action. Row 0 attacks the chosen living actor,
                        // and rows 1 and 2 reuse the skill or item confirmed in the column before.
                        if ((command = this.commandMenu.selectedIndex(0)) == 0) {
                            this.prepareAction(1, ((Actor)entry).index, false, 0);
                            break;
                        }
                        if (command > 0) {
                            final Item chosen = (Item)this.commandMenu.selectedItem(level - 1);
                            final int targetType = (command == 1) ? (chosen.category - 20) : chosen.category;
                            int target = ((Actor)entry).index;
                            // An odd target type turns into a whole side: -2 for the isEnemy side,
                            // and -1 for the acting member's own side.
                            if (targetType % 2 == 1) {
                                target = ((targetType > 3) ? -2 : -1);
                            }
                            // Root row 2 (items) becomes action 3, and the skill row becomes
                            // action 2.
                            this.prepareAction((command == 2) ? 3 : 2, target, targetType == 2 || targetType == 3, chosen.id);
                            break;
                        }
                        break;
                    }
                }
                // lastRows[party index][column type] keeps the last row confirmed in each column
                // so the menu can reopen there. Result 3 only records the row.
                if (result != 0) {
                    final int index = this.findActorIndex(actor);
                    if (result == 2) {
                        int state;
                        if ((state = ((entry instanceof Item) ? ((Item)entry).menuState : ((Actor)entry).menuState)) < 0) {
                            state = 0;
                        }
                        if (this.lastRows[index][type] != selected) {
                            this.lastRows[index][type] = selected;
                            this.commandMenu.select(state, 0);
                        }
                        else {
                            this.commandMenu.select(state, this.lastRows[index][state]);
                        }
                    }
                    if (result == 3) {
                        this.lastRows[index][type] = selected;
                    }
                }
            }
            else if (this.autoMode == 1) {
                // Auto attack strikes the first living enemy in actors order each turn.
                this.prepareAction(1, this.firstTarget(true), false, 0);
            }
            else if (this.game.battleType == 1) {
                if (Utils.random(100) < this.selectedActor.effectiveStat(13)) {
                    this.fled = true;
                    this.enemyCount = 0;
                }
                else {
                    this.hintQueue.add("逃跑失败");
                }
                this.selectedActor = null;
            }
        }
    }
    
    private void enemyAct(final Actor actor) {
        // In battleType 1, an enemy first rolls against its effective stat 13 to leave the battle.
        if (this.game.battleType == 1 && Utils.random(100) < actor.effectiveStat(13)) {
            actor.fled = true;
            this.hintQueue.add(actor.name + "逃走了");
            return;
        }
        short command;
        // The skills array is the enemy's script, read at scriptPos. A value of -1 makes it flee.
        // -n picks one of the next n entries and jumps over them, so at scriptPos 0 with -2 it
        // uses entry 1 or 2, and scriptPos reaches 2 before the step.
        if ((command = actor.skills[actor.scriptPos]) < 0) {
            if (command == -1) {
                actor.fled = true;
                this.hintQueue.add(actor.name + "逃走了");
                return;
            }
            // a negative entry picks one of the following entries at random
            final int span = -command;
            final int pick = actor.scriptPos + Utils.random(span) + 1;
            actor.scriptPos += span;
            command = actor.skills[pick];
        }
        // Script value 0 means a plain attack; any other value is a skill id.
        int action = (command == 0) ? 1 : 2;
        int target = this.pickTarget(false);
        if (action == 2) {
            final Item skill;
            // A skill the enemy cannot afford from stat 5 slot 0 becomes a plain attack on the
            // party target already picked. The script id is still passed on as the item id.
            if ((skill = Assets.getItem(command)).params[2] <= actor.getStat(5, 0)) {
                // Categories below 22 aim at the enemy's own side, where an even category picks
                // one actor and an odd one all of them (-1). From 22 up they aim at the party,
                // with an even category picking one and an odd one all (-2).
                if (skill.category < 22) {
                    target = ((skill.category % 2 == 0) ? this.pickTarget(true) : -1);
                }
                else {
                    target = ((skill.category % 2 == 0) ? this.pickTarget(false) : -2);
                }
            }
            else {
                action = 1;
            }
        }
        // The script advances one entry and wraps to the start after its last one.
        actor.scriptPos = ++actor.scriptPos % actor.skills.length;
        this.selectedActor = actor;
        this.prepareAction(action, target, false, command);
    }
    
    private void prepareAction(final int action, final int target, final boolean dead, final int itemId) {
        // A new action shows every actor again.
        this.hideMode = 0;
        this.actionTargets.removeAllElements();
        final Item item = Assets.getItem(itemId);
        switch (action) {
            case 2: {
                this.hintQueue.add(item.name);
                break;
            }
            case 3: {
                this.hintQueue.add(item.name);
                break;
            }
        }
        for (int i = 0; i < this.actors.size; ++i) {
            final Actor actor = (Actor)this.actors.get(i);
            // -1 takes every actor on the acting side, -2 every actor on the other side, and any
            // other value the actor with that index. The dead flag has to match and fled actors
            // are skipped, so a party spell with -2 collects each living enemy.
            if (((target == -1 && this.selectedActor.isEnemy == actor.isEnemy) || (target == -2 && this.selectedActor.isEnemy != actor.isEnemy) || target == actor.index) && actor.dead == dead && !actor.fled) {
                this.actionTargets.addElement(actor);
                // damageTypes has four slots, so a call can take at most four matching targets.
                final int slot = this.actionTargets.size() - 1;
                if (action == 1) {
                    // Effective stat 7 of the attacker cuts the target's effective stat 12. A
                    // target at 30 against an attacker at 20 ends at 30 - 6 = 24, so only a roll
                    // above 24 hits; a miss plays target animation 3.
                    final int evasion = actor.effectiveStat(12) - actor.effectiveStat(12) * this.selectedActor.effectiveStat(7) / 100;
                    if (Utils.random(100) > evasion) {
                        // A hit whose roll is under the attacker's effective stat 11 becomes type
                        // 2 or 3, depending on the attacker's side.
                        if (action == 1 && Utils.random(100) < this.selectedActor.effectiveStat(11)) {
                            this.damageTypes[slot] = (this.selectedActor.isEnemy ? 2 : 3);
                        }
                        else {
                            this.damageTypes[slot] = 1;
                        }
                    }
                    else {
                        this.damageTypes[slot] = 0;
                        actor.setAnimation(3);
                    }
                    // The effect id follows the same rule as attack case 1 in update. Loading it
                    // here sets effectLoaded, so advanceAction does not load it again.
                    final boolean normalHit = this.damageTypes[0] < 2;
                    int effectId;
                    if (this.selectedActor.isEnemy) {
                        effectId = (normalHit ? 2 : 3);
                    }
                    else {
                        effectId = (normalHit ? (this.selectedActor.typeId * 2 + 2) : (this.selectedActor.typeId * 2 + 3));
                    }
                    if (!this.effectLoaded) {
                        this.loadEffects(effectId);
                        this.effectLoaded = true;
                    }
                }
                else {
                    // Skills and items never miss; each target is marked as hit.
                    this.damageTypes[slot] = 1;
                }
            }
        }
        this.selectedActor.action = action;
        if (action == 1) {
            // An attacking enemy heads for its first target's party home spot, shifted 50 pixels
            // left. With three party members at the start and a target in slot 0, index 6 gives
            // (175, 129), so it aims for (125, 129). A party attacker keeps its own spot.
            final int shift = this.selectedActor.isEnemy ? 50 : 0;
            final Actor first = (Actor)this.actionTargets.elementAt(0);
            if (this.selectedActor.isEnemy) {
                // startPartyCount and startEnemyCount keep the side sizes from battle start, so home
                // spots don't shift when the live counters drop.
                final int position = this.startPartyCount * this.startPartyCount - this.startPartyCount + 2 * first.slot;
                this.selectedActor.targetX = this.partyPositions[position] - shift;
                this.selectedActor.targetY = this.partyPositions[position + 1];
            }
            else {
                this.selectedActor.targetX = this.selectedActor.posX;
                this.selectedActor.targetY = this.selectedActor.posY;
            }
        }
        else {
            if (this.selectedActor.isEnemy) {
                // A skill or item user goes to its own home spot; enemies are shifted 8 pixels
                // right.
                final int position = this.startEnemyCount * this.startEnemyCount - this.startEnemyCount + 2 * this.selectedActor.slot;
                this.selectedActor.targetX = this.enemyPositions[position] + 8;
                this.selectedActor.targetY = this.enemyPositions[position + 1];
            }
            else {
                final int position = this.startPartyCount * this.startPartyCount - this.startPartyCount + 2 * this.selectedActor.slot;
                this.selectedActor.targetX = this.partyPositions[position];
                this.selectedActor.targetY = this.partyPositions[position + 1];
            }
        }
        // turnPhase becomes the action (1 attack, 2 skill, 3 item) and actionItemId becomes the item
        // or skill id. Clearing selectedActor also hides the command menu.
        this.setTurnState(action, itemId);
    }
    
    /**
     * Runs one step per call. Hints from hintQueue come first, one every 10 ticks, and nothing
     * else runs while a hint is shown. After that, a running transition, urgent dialogs and the
     * message box each hold back the turn logic, in that order.
     */
    public final void update() {
        ++this.tickCounter;
        ++this.animTick;
        // The auto toggles react only while no message or urgent dialog is waiting; key 8 switches
        // auto attack and key 9 auto retreat.
        if (this.messages.size == 0 && this.urgentMessages.size == 0) {
            if (Input.isPressed(8)) {
                Input.clear();
                this.autoMode = ((this.autoMode == 0) ? 1 : 0);
            }
            if (Input.isPressed(9)) {
                Input.clear();
                this.autoMode = ((this.autoMode == 0) ? 2 : 0);
            }
        }
        // A hint is taken as soon as the queue has one and none is showing. Each shows for 10
        // calls, the taking call included, and turn logic waits until the queue is empty.
        if (this.hintQueue.size > 0 && this.hintTimer == 0) {
            this.hintTimer = 10;
            this.currentHint = (String)this.hintQueue.removeFirst();
        }
        if (this.hintTimer > 0) {
            if (--this.hintTimer == 0) {
                this.currentHint = null;
            }
            return;
        }
        if (!this.game.transition.isDone()) {
            return;
        }
        // Urgent dialogs wait for the message box to empty and go out one per call.
        if (this.messages.size == 0 && this.urgentMessages.size > 0) {
            this.game.showDialog(-1, 0, (String)this.urgentMessages.removeFirst(), null, false);
            return;
        }
        // Restarts the battle music once the urgent messages are gone. onActiveChanged sets
        // restartMusic only when battleType is not 1.
        if (this.restartMusic && this.urgentMessages.size == 0) {
            this.restartMusic = false;
            Music.play("1.mid", -1);
        }
        // The message box blocks the battle; key 6 drops up to four messages, the page paint
        // shows.
        if (this.messages.size > 0) {
            if (Input.isPressed(6)) {
                Input.clear();
                for (int i = 0; i < 4; ++i) {
                    if (this.messages.size <= 0) {
                        break;
                    }
                    this.messages.removeFirst();
                }
            }
            return;
        }
        // Once settled, the screen waits for the result messages to be read, then lowers
        // screenIndex.
        if (this.battleEnded && this.messages.size == 0) {
            --this.game.screenIndex;
            return;
        }
        // Nobody choosing and no action running means updateTurn picks the next actor or ends the
        // battle.
        if (this.selectedActor == null && this.turnPhase == 0) {
            if (this.updateTurn()) {
                return;
            }
        }
        else {
            boolean done = true;
            int effectId = 0;
            switch (this.turnPhase) {
                case 0: {
                    if (this.selectedActor != null) {
                        this.handleMenuSelect();
                        break;
                    }
                    break;
                }
                // The first attack tick starts the delay counter at 1 and rewinds the attacker's
                // animation.
                case 1: {
                    if (this.combatTimer == 0) {
                        this.combatTimer = 1;
                        this.currentActor.animFrame = 0;
                    }
                    final boolean normalHit = this.damageTypes[0] < 2;
                    if (this.currentActor.isEnemy) {
                        effectId = (normalHit ? 2 : 3);
                        break;
                    }
                    effectId = (normalHit ? (this.currentActor.typeId * 2 + 2) : (this.currentActor.typeId * 2 + 3));
                    break;
                }
                // A skill or item plays the effect stored in its params[1].
                case 2: {
                    effectId = Assets.getItem(this.actionItemId).params[1];
                    break;
                }
                case 3: {
                    effectId = Assets.getItem(this.actionItemId).params[1];
                    break;
                }
            }
            // Phases 0 and 4 have no effect id; they reset frameIndex and turnStarted for the next
            // action.
            if (effectId != 0) {
                done = this.advanceAction(true, effectId);
            }
            else {
                this.turnStarted = false;
                this.frameIndex = 0;
            }
            // done stays true only if every target's tick returns true, so phase 4 waits for all
            // of them.
            for (int j = 0; j < this.actionTargets.size(); ++j) {
                final Actor actor;
                if (!(actor = (Actor)this.actionTargets.elementAt(j)).tick()) {
                    done = false;
                }
            }
            // Targets left with stat 3 slot 0 at zero fall: they become dead and inactive, and a
            // hint is queued. The turn state then returns to 0 for updateTurn.
            if (this.turnPhase == 4 && done) {
                for (int k = 0; k < this.actionTargets.size(); ++k) {
                    final Actor target = (Actor)this.actionTargets.elementAt(k);
                    target.hitDy = 0;
                    target.hitDx = 0;
                    if (target.getStat(3, 0) == 0) {
                        target.dead = true;
                        target.active = false;
                        if (target.isEnemy) {
                            this.hintQueue.add(target.name + "被消灭");
                        }
                        else {
                            this.hintQueue.add(target.name + "无法战斗");
                        }
                    }
                }
                this.setPhase(0);
                this.setTurnState(0, 0);
                this.combatTimer = 0;
            }
        }
    }
    
    private boolean advanceAction(final boolean done, final int effectId) {
        boolean result = done;
        // An enemy attack waits before its frames start. update primes the counter to 1, and here
        // it must reach 7, so frames begin on the sixth call; a party attack reaches 2 on its
        // first call and starts at once.
        final int delay = this.currentActor.isEnemy ? 7 : 1;
        if (this.turnPhase != 1 || ++this.combatTimer >= delay) {
            final int frames = Assets.frameCount(effectId);
            final int frameNo;
            // Past the last frame, the result is applied. An attack lands only when slot 0 is not
            // a miss, a skill lands on each hit slot, and an item goes to all targets; then
            // turnPhase 4 waits for the targets.
            if ((frameNo = this.frameIndex) >= frames) {
                switch (this.turnPhase) {
                    case 1: {
                        if (this.damageTypes[0] > 0) {
                            this.applyAttack();
                        }
                        this.currentActor.stateTimer = 5;
                        break;
                    }
                    case 2: {
                        this.applySkillEffect();
                        break;
                    }
                    case 3: {
                        this.applyItemAll();
                        break;
                    }
                }
                this.currentActor.action = 0;
                this.setTurnState(4, 0);
            }
            else {
                // Each frame replaces the records drawEffects reads, along with the mode and
                // anchor.
                this.effectMode = Assets.effectMode(effectId);
                this.effectAnchor = Assets.effectAnchor(effectId);
                this.effectFrames = Assets.frameData(effectId, frameNo);
                final int event;
                // A positive frame event is stored as phase for paint. A negative one plays
                // animation -event on every hit target, while for skills and items the missed ones
                // play animation 4.
                if ((event = Assets.frameEvent(effectId, frameNo)) > 0) {
                    this.setPhase(event);
                }
                if (event < 0) {
                    for (int i = 0; i < this.actionTargets.size(); ++i) {
                        final Actor actor = (Actor)this.actionTargets.elementAt(i);
                        if (this.damageTypes[i] > 0) {
                            actor.setAnimation(-event);
                        }
                        else if (this.turnPhase != 1) {
                            actor.setAnimation(4);
                        }
                    }
                }
            }
            // The returned value is false whenever a frame step ran, so update does not finish the
            // turn that tick.
            result = false;
            ++this.frameIndex;
        }
        // Runs once per action, even while an attack is still waiting. A skill or item loads its
        // images here; effectLoaded is cleared so the next attack loads its own.
        if (!this.turnStarted) {
            if (!this.effectLoaded) {
                this.loadEffects(effectId);
            }
            this.effectLoaded = false;
            this.turnStarted = true;
        }
        return result;
    }
    
    private boolean updateTurn() {
        for (int i = 0; i < this.actors.size; ++i) {
            final Actor actor;
            // The counters are rebuilt every tick: a counted actor that is now dead or fled is
            // removed, and an uncounted actor that is alive again is added back. Enemies also
            // switch active.
            if ((actor = (Actor)this.actors.get(i)).counted && (actor.dead || actor.fled)) {
                actor.counted = false;
                if (actor.isEnemy) {
                    actor.active = false;
                    --this.allyCount;
                }
                else {
                    --this.enemyCount;
                }
            }
            if (!actor.dead && !actor.counted && !actor.fled) {
                actor.counted = true;
                if (actor.isEnemy) {
                    actor.active = true;
                    ++this.allyCount;
                }
                else {
                    ++this.enemyCount;
                }
            }
        }
        // Only with both sides standing does the battle go on; otherwise the revive prompt comes
        // first, then the ending.
        if (this.enemyCount > 0 && this.allyCount > 0) {
            this.pickNextActor();
        }
        else {
            if (this.checkRevivePrompt()) {
                return true;
            }
            if (this.endBattleIfDone()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean endBattleIfDone() {
        if (!this.battleEnded) {
            // Queued dialogs are shown first, one per call. Settling then happens once, since
            // battleEnded is set before settleBattle runs.
            if (this.queuedMessages.size > 0) {
                this.game.showDialog(-1, 0, (String)this.queuedMessages.removeFirst(), null, false);
                return true;
            }
            this.battleEnded = true;
            this.settleBattle();
            this.currentActor = null;
        }
        return false;
    }
    
    private boolean checkRevivePrompt() {
        // Applies only after the party falls without retreating, in battleMode 1 with flagTwo set.
        // Archive step 7 starts, and true is returned while ArchiveController is busy.
        if (GameConfig.flagTwo && this.enemyCount == 0 && !this.fled && this.game.battleMode == 1) {
            if (this.promptState == 0) {
                this.promptState = 1;
                ArchiveController.start(7, -1);
                return true;
            }
            if (this.promptState == 1) {
                if (ArchiveController.isIdle()) {
                    this.promptState = 0;
                    // On success, the first party member uses item 5 on every fallen actor of its
                    // side. On refusal, false lets endBattleIfDone settle in the same tick.
                    if (ArchiveController.done) {
                        this.selectedActor = (Actor)this.game.party.elementAt(0);
                        this.autoMode = 0;
                        this.prepareAction(3, -1, true, 5);
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks the living, unfled actor with the largest stat 10 slot 4, and ties go to the earlier
     * one. With values 0, 12 and 12, the second acts, then the third; once the best value is 0,
     * every actor is refilled from effective stat 10 and reset before the search repeats.
     */
    private void pickNextActor() {
        Actor next;
        while (true) {
            next = (Actor)this.actors.get(0);
            for (int i = 1; i < this.actors.size; ++i) {
                Actor actor;
                if (!(actor = (Actor)this.actors.get(i)).dead && !actor.fled && (actor.getStat(10, 4) > next.getStat(10, 4) || next.dead || next.fled)) {
                    next = actor;
                }
            }
            if (next.getStat(10, 4) != 0) {
                break;
            }
            for (int j = 0; j < this.actors.size; ++j) {
                final Actor actor;
                (actor = (Actor)this.actors.get(j)).setStat(10, 4, actor.effectiveStat(10), true);
                actor.reset(false);
            }
        }
        // Zeroing the value spends the actor's turn for this round.
        next.setStat(10, 4, 0, true);
        if (next.isEnemy) {
            // Blocks the calling thread for 300 ms before each enemy acts.
            try {
                Thread.sleep(300L);
            }
            catch (Exception ex) {}
            this.enemyAct(next);
        }
        else {
            // A party member's turn opens the root menu on the row that member chose last, as kept
            // in lastRows.
            this.selectedActor = next;
            this.commandMenu.reset();
            this.commandMenu.select(0, this.lastRows[this.findActorIndex(this.selectedActor)][0]);
        }
        this.currentActor = next;
    }
    
    /**
     * An attack hits only the first target, with the damage type rolled for slot 0.
     */
    private void applyAttack() {
        final Actor target;
        (target = (Actor)this.actionTargets.elementAt(0)).receiveAttack(this.currentActor, this.damageTypes[0]);
        target.setAnimation(5);
    }
    
    /**
     * Only hit slots receive the skill. The cost in params[2] is charged once to stat 5 slot 0 of
     * the user.
     */
    private void applySkillEffect() {
        final Item skill = Assets.getItem(this.actionItemId);
        for (int i = 0; i < this.actionTargets.size(); ++i) {
            final Actor actor = (Actor)this.actionTargets.elementAt(i);
            if (this.damageTypes[i] > 0) {
                actor.receiveSkill(this.currentActor, skill);
                actor.setAnimation(5);
            }
        }
        this.currentActor.setStat(5, 0, -skill.params[2], false);
    }
    
    /**
     * Every target receives the item, and one unit leaves the stock whatever the target count.
     */
    private void applyItemAll() {
        final Item item = Assets.getItem(this.actionItemId);
        for (int i = 0; i < this.actionTargets.size(); ++i) {
            final Actor actor;
            (actor = (Actor)this.actionTargets.elementAt(i)).useItem(item);
            actor.setAnimation(5);
        }
        Assets.addItem(item.id, -1);
    }
    
    private void drawStatusBars(final Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        final Sprite numbers = Assets.getSprite("fightnums");
        // Three 78-pixel panels are drawn whatever the party size; a separator bar sits at the
        // left edge of the second and third.
        for (int i = 0; i < 3; ++i) {
            final int x = 5 + i * 78;
            final int top = Config.screenHeight - this.bottomBarHeight - 3;
            Assets.getSprite("facebackf").draw(graphics, x, top + 8);
            if (i > 0) {
                Painter.rect[0] = x - 5;
                Painter.rect[1] = top + 6;
                Painter.rect[2] = 4;
                Painter.rect[3] = this.bottomBarHeight;
                Painter.drawBorderLines(graphics, Painter.rect, PaletteData.borderColors, 1);
            }
        }
        final int barTop = Config.screenHeight - this.bottomBarHeight - 3;
        // Each party member fills the panel at its party position, with face, hp and mp bars and
        // numbers.
        for (int j = 0; j < this.game.party.size(); ++j) {
            final int x = 5 + j * 78;
            final Actor actor;
            final int hp = (actor = (Actor)this.game.party.elementAt(j)).getStat(3, 0);
            final Sprite face = FontCache.getIcon(actor.faceId + 20);
            face.draw(graphics, x + 78 - face.getWidth() - 4, barTop + 6);
            Assets.getSprite("barback").draw(graphics, x - 1, barTop + 55);
            // The hp gauge is skipped at zero; the mp gauge is always drawn.
            if (hp > 0) {
                Utils.drawGauge(actor, true, graphics, x + 17, barTop + 56, 55, 3, 0);
            }
            // The digit count right-aligns each number at x + 60; hp 57 has two digits and starts
            // two glyph widths to the left.
            final int hpDigits = (hp / 100 > 0) ? 3 : ((hp / 10 > 0) ? 2 : 1);
            Utils.drawStatValue(actor, true, true, graphics, numbers, x + 60 - numbers.getWidth() * hpDigits, barTop + 53);
            final int mp = actor.getStat(5, 0);
            Utils.drawGauge(actor, false, graphics, x + 17, barTop + 67, 55, 3, 0);
            final int mpDigits = (mp / 100 > 0) ? 3 : ((mp / 10 > 0) ? 2 : 1);
            Utils.drawStatValue(actor, false, true, graphics, numbers, x + 60 - numbers.getWidth() * mpDigits, barTop + 62);
        }
        Painter.drawTextBox(graphics, -3, Config.screenHeight - this.bottomBarHeight, Config.screenWidth + 6, this.bottomBarHeight, 0);
    }
    
    /**
     * Records are drawn last to first, and only those on the requested layer. With effectAnchor 0,
     * positions follow the first target when effectMode is 0 and the screen origin otherwise. For
     * other anchors with effectMode 0, positions follow the target's move-to point, or its home
     * spot when that point is (0, 0). Any other type uses a fixed point, chosen by the target's
     * side.
     */
    private void drawEffects(final Graphics graphics, final int layer) {
        if (this.effectFrames == null) {
            return;
        }
        // each record holds five bytes: image, frame, x, y, layer
        for (int i = this.effectFrames.length / 5 - 1; i >= 0; --i) {
            if (this.effectFrames[i * 5 + 4] == layer) {
                // Every record is placed relative to the first target.
                final Actor actor = (Actor)this.actionTargets.elementAt(0);
                final int base = i * 5;
                final int offsetX = this.effectFrames[base + 2];
                final int offsetY = this.effectFrames[base + 3];
                Sprite sprite;
                int drawX;
                int drawY;
                if (this.effectAnchor == 0) {
                    sprite = Assets.getSprite(actor.spriteName);
                    if (this.effectMode == 0) {
                        drawX = offsetX + actor.posX + actor.targetX;
                        drawY = offsetY + actor.posY + actor.targetY - sprite.getHeight() / 2;
                    }
                    else {
                        drawX = offsetX;
                        drawY = offsetY;
                    }
                }
                else if (this.effectMode == 0) {
                    if (actor.targetX == 0 && actor.targetY == 0) {
                        drawX = offsetX + actor.posX;
                        drawY = offsetY + actor.posY;
                    }
                    else {
                        drawX = offsetX + actor.targetX;
                        drawY = offsetY + actor.targetY;
                    }
                }
                else if (actor.isEnemy) {
                    drawX = offsetX + 90;
                    drawY = offsetY + 150;
                }
                else {
                    drawX = offsetX + 155;
                    drawY = offsetY + 150;
                }
                final Sprite effectImage;
                // A name that is neither shared nor listed in loadedResources returns null, and
                // its record is skipped.
                if ((effectImage = this.getEffectImage(this.effectFrames[base])) != null) {
                    effectImage.draw(graphics, this.effectFrames[base + 1], drawX, drawY);
                }
            }
        }
    }
    
    /**
     * hideMode 0 draws everyone, 1 leaves out the current actor, and 2 leaves out the current
     * actor's side. The pointer over the selected party member bobs by 0 to 2 pixels.
     */
    private void drawActors(final Graphics graphics, final int row, final boolean enemies) {
        for (int i = this.actors.size - 1; i >= 0; --i) {
            final Actor actor;
            if ((actor = (Actor)this.actors.get(i)).row == row && (this.hideMode < 2 || this.currentActor.isEnemy != actor.isEnemy) && (this.hideMode != 1 || actor != this.currentActor)) {
                if (actor.isEnemy) {
                    if (enemies) {
                        actor.paint(graphics);
                    }
                }
                else if (!enemies) {
                    actor.paint(graphics);
                    if (actor == this.selectedActor) {
                        final int spriteHeight = Assets.getSprite(actor.spriteName).getHeight();
                        final Sprite cursor;
                        final int halfWidth = (cursor = Assets.getSprite("cursor1")).getWidth() / 2;
                        // The pointer sits above the sprite's top and bobs as tickCounter / 4 % 3,
                        // moving every four ticks.
                        cursor.draw(graphics, 0, actor.posX + actor.offsetX - halfWidth, actor.posY + actor.offsetY - cursor.getHeight() - spriteHeight + this.tickCounter / 4 % 3);
                    }
                }
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Flash events toggle, so the first turns the flash on and the next turns it off; the
        // color stays for the fill below.
        if (this.phase == 7 || this.phase == 10 || this.phase == 8 || this.phase == 9) {
            this.flashing = !this.flashing;
            this.flashColor = this.phase;
            this.setPhase(0);
        }
        // A hide event while anything is hidden shows everyone again; otherwise 11 hides the
        // current actor and 12 its side.
        if (this.phase == 11 || this.phase == 12) {
            int hideMode;
            if (this.hideMode > 0) {
                hideMode = 0;
            }
            else if (this.phase == 11) {
                hideMode = 1;
            }
            else {
                hideMode = 2;
            }
            this.hideMode = hideMode;
            this.setPhase(0);
        }
        if (Config.offsetEnabled) {
            Config.beginOffset(graphics);
        }
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The whole screen is filled with the last flash color: 7 black, 8 white, 9 red and 10
        // blue. The backdrop normally covers it.
        switch (this.flashColor) {
            case 7: {
                graphics.setColor(0);
                break;
            }
            case 8: {
                graphics.setColor(16777215);
                break;
            }
            case 9: {
                graphics.setColor(16711680);
                break;
            }
            case 10: {
                graphics.setColor(255);
                break;
            }
        }
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        if (!this.flashing) {
            if (this.phase == 2) {
                // The shake uses (-2, -2), (2, -2), (-2, 2), (2, -2) and (0, 0) on five paints. On
                // the sixth, frame * 2 reaches 10, phase returns to 0 and the backdrop is drawn
                // unshifted that same paint.
                if (this.frame * 2 >= BattleScreen.shakeTable.length) {
                    this.setPhase(0);
                }
                else {
                    this.drawBackdrop(graphics, BattleScreen.shakeTable[this.frame * 2], BattleScreen.shakeTable[this.frame * 2 + 1]);
                }
            }
            if (this.phase != 2) {
                this.drawBackdrop(graphics, 0, 0);
            }
        }
        // Rows -1 to 2 are drawn in order, enemies before party. When effectMode is 0, an effect's
        // layer is relative to the first target's row. With the target in row 1, layer 0 lands
        // just behind it and layer 1 just in front.
        for (int i = 0; i < 4; ++i) {
            this.drawActors(graphics, i - 1, true);
            this.drawActors(graphics, i - 1, false);
            if (this.turnPhase != 0) {
                final Actor actor = (Actor)this.actionTargets.elementAt(0);
                if (this.effectMode == 0) {
                    this.drawEffects(graphics, i - actor.row);
                }
                else {
                    this.drawEffects(graphics, i);
                }
            }
        }
        this.drawStatusBars(graphics);
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The auto mode label takes the hint bar in place of any hint.
        if (this.currentHint != null || this.autoMode != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 3, Config.screenWidth, 25);
            graphics.setColor(16777215);
            if (this.autoMode == 1) {
                Utils.drawText("自动攻击", Config.screenWidth - 8, 0, 1, graphics, (Config.screenWidth - Utils.stringWidth("自动攻击")) / 2, 4);
            }
            else if (this.autoMode == 2) {
                Utils.drawText("自动逃跑", Config.screenWidth - 8, 0, 1, graphics, (Config.screenWidth - Utils.stringWidth("自动攻击")) / 2, 4);
            }
            else {
                Utils.drawText(this.currentHint, Config.screenWidth - 8, 0, 1, graphics, (Config.screenWidth - 8 - Utils.stringWidth(this.currentHint)) / 2, 4);
            }
        }
        if (this.messages.size > 0) {
            final int boxWidth = Config.screenWidth - 8;
            final int boxTop = Config.screenHeight - Config.lineHeight * 4 - 8;
            Utils.drawPanel(graphics, 4, boxTop, boxWidth, Config.lineHeight * 4 + 5, 0);
            graphics.setColor(16777215);
            // The first four messages are shown, the same page that key 6 removes in update.
            for (int j = 0; j < 4 && j < this.messages.size; ++j) {
                Utils.drawText((String)this.messages.get(j), boxWidth, 0, 1, graphics, 10, boxTop + 4 + j * Config.lineHeight);
                graphics.setColor(16777215);
            }
            Utils.drawPanelOutline(graphics, 4, boxTop, boxWidth, Config.lineHeight * 4 + 5, 0, 0);
            Assets.getSprite("flag").draw(graphics, Config.screenWidth / 2 - 5, Config.screenHeight - 12 + this.tickCounter % 4);
        }
        if (this.selectedActor != null) {
            this.commandMenu.paint(this, graphics);
        }
        boolean fill = false;
        int fillColor = 0;
        // Events 3 to 6 cover everything drawn so far for one paint in black, white, red or blue,
        // then phase returns to 0.
        switch (this.phase) {
            case 3: {
                fill = true;
                fillColor = 0;
                break;
            }
            case 4: {
                fill = true;
                fillColor = 16777215;
                break;
            }
            case 5: {
                fill = true;
                fillColor = 16711680;
                break;
            }
            case 6: {
                fill = true;
                fillColor = 255;
                break;
            }
        }
        if (fill) {
            graphics.setColor(fillColor);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            this.setPhase(0);
        }
        // Counted after the draw, so a shake that starts at frame 0 uses its first pair on that
        // paint.
        ++this.frame;
        if (Config.offsetEnabled) {
            Config.endOffset(graphics);
        }
        Utils.drawSoftKeys(graphics, Config.softKeys);
    }
    
    /**
     * Extra drawing for the menu column in column. The return value is true for the root ring and
     * for a target column with a selection, and false for skill and item columns.
     */
    public final boolean paintOverlay(final Graphics graphics, final int column) {
        final int level = this.commandMenu.level;
        final int type = this.commandMenu.pageId(level);
        // In auto mode nothing extra is drawn.
        if (this.autoMode != 0) {
            return true;
        }
        if (column == 0) {
            this.drawMenu(graphics, true);
            return true;
        }
        // Skill and item columns show the highlighted entry's description in a bar along the top.
        if (type == 2 || type == 1) {
            final Item item;
            if ((item = (Item)this.commandMenu.selectedItem(column)) != null) {
                final int color = graphics.getColor();
                graphics.setColor(0);
                Utils.fillPanel(graphics, 0, 2, Config.screenWidth, Config.lineHeight + 3);
                graphics.setColor(color);
                Utils.drawText(item.description, Config.screenWidth - 16, 0, 1, graphics, 8, 4);
            }
            return false;
        }
        if (type == 3) {
            final Actor actor;
            if ((actor = (Actor)this.commandMenu.selectedItem(level)) != null) {
                final Sprite cursor = Assets.getSprite("cursor");
                final int selected = this.commandMenu.selectedIndex(level);
                for (int i = 0; i < this.targetRows.size(); ++i) {
                    final Actor target = (Actor)this.targetRows.elementAt(i);
                    if (this.commandMenu.isSelectAll(level) || i == selected) {
                        final Sprite sprite = Assets.getSprite(target.spriteName);
                        // Cursors mark the selected target, or every row in select-all. bob runs 0
                        // to 3, changing every two ticks; enemy targets get frame 1 on their right
                        // and party targets frame 0 on their left.
                        final int bob = this.tickCounter / 2 % 4;
                        cursor.draw(graphics, actor.isEnemy ? 1 : 0, actor.isEnemy ? (target.posX + sprite.getWidth() / 2 + bob) : (target.posX - 24 - cursor.getWidth() - bob), target.posY - sprite.getHeight() / 2);
                    }
                }
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                if (actor.isEnemy) {
                    boolean all;
                    final String title = (all = this.commandMenu.isSelectAll(column)) ? "全体法术" : actor.name;
                    final Vector targets = this.commandMenu.entries(column);
                    final int boxWidth = Utils.stringWidth("一二三四五") + 6;
                    final int gaugeTop = Config.lineHeight + 4;
                    Utils.drawTitleBox(graphics, 2, 1, boxWidth - 3);
                    Utils.drawText(title, 0, 0, 0, graphics, 5, 2);
                    // For enemy targets, a box gives the name, or the select-all title with one hp
                    // gauge per row. A gauge fills hp * (boxWidth - 1) / maxHp, so 30 of 120 in a
                    // 61-pixel box fills 15 pixels.
                    if (all) {
                        for (int j = 0; j < targets.size(); ++j) {
                            final Actor member;
                            final int maxHp = (member = (Actor)targets.elementAt(j)).getStat(2, 3);
                            final int hp = member.getStat(3, 0);
                            drawGauge(graphics, hp * (boxWidth - 1) / maxHp, boxWidth - 1, 2, gaugeTop + 1 + j * 5);
                        }
                    }
                    else {
                        final int maxHp = actor.getStat(2, 3);
                        final int hp = actor.getStat(3, 0);
                        drawGauge(graphics, hp * (boxWidth - 1) / maxHp, boxWidth - 1, 2, gaugeTop + 1);
                    }
                    graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws a 2-pixel bar: an outline one pixel outside it, the full width in the back color, then
     * value pixels in the fill color from the left.
     */
    private static void drawGauge(final Graphics graphics, final int value, final int width, final int x, final int y) {
        graphics.setColor(3606022);
        graphics.drawRect(x - 1, y - 1, width + 1, 3);
        graphics.setColor(10032652);
        graphics.fillRect(x, y, width, 2);
        graphics.setColor(15255650);
        graphics.fillRect(x, y, value, 2);
    }
    
    /**
     * Only greyed skill entries, marked -1, are drawn here, with the icon from params[0] and a
     * fixed color that depends on Config.highlight; true is returned just for them.
     */
    public final boolean handleEvent(final Graphics graphics, final int column, final Object entry, final int index, final int x, final int y) {
        final int type;
        if ((type = this.commandMenu.pageId(column)) == 1) {
            final Item item;
            if ((item = (Item)entry) != null && item.menuState == -1) {
                final short[] params;
                int iconW = 0;
                if ((params = item.params) != null) {
                    Assets.getSprite("itemicon").draw(graphics, params[0], x - 1, y + 1);
                    iconW = Assets.getSprite("itemicon").getWidth() + 2;
                }
                if (Config.highlight) {
                    graphics.setColor(8623288);
                }
                else {
                    graphics.setColor(1976379);
                }
                Painter.drawStringShadowed(graphics, item.name, x + iconW, y, Config.highlight);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Skill rows show the params[2] cost, the value compared with stat 5 when the skill list is
     * built, and item rows show the stock count. Both appear in two digits near the menu's right
     * edge.
     */
    public final void drawEvent(final Graphics graphics, final int column, final Object entry, final int index, final int x, final int y) {
        final int type = this.commandMenu.pageId(column);
        final int valueX = this.commandMenu.width - this.commandMenu.valueIndent - 6;
        if (type == 1) {
            graphics.setColor(16777215);
            Utils.drawNumber(((Item)entry).params[2], false, 2, graphics, x + valueX, y);
        }
        else if (type == 2) {
            Utils.drawNumber(((Item)entry).count, false, 2, graphics, x + valueX, y);
        }
    }
    
    /**
     * True only for the column that is the menu's current level.
     */
    public final boolean canEnter(final int column) {
        return this.commandMenu.level == column;
    }
    
    /**
     * The two backs sit above and below the screen centre. Only the selected command's glyph and
     * flame are drawn, the flame cycling frames 0 to 3 every two ticks (animTick 13 gives frame
     * 2).
     */
    private void drawMenu(final Graphics graphics, final boolean showCursor) {
        int index = 0;
        final Sprite back1 = Assets.getSprite("menuback1");
        final Sprite back2 = Assets.getSprite("menuback2");
        final Sprite font = Assets.getSprite("menufont");
        final Sprite fire = Assets.getSprite("firecircl");
        if (back1 != null && back2 != null) {
            back1.draw(graphics, Config.screenWidth / 2 - back1.getWidth() / 2, Config.screenHeight / 2 - back1.getHeight());
            back2.draw(graphics, Config.screenWidth / 2 - back2.getWidth() / 2, Config.screenHeight / 2);
        }
        if (showCursor) {
            final int selected = this.commandMenu.selectedIndex(0);
            for (int i = 0; i < 4; ++i) {
                final int x = this.menuPositions[i * 2];
                final int y = this.menuPositions[i * 2 + 1];
                if (i == selected) {
                    font.draw(graphics, i, x, y + 1);
                    fire.draw(graphics, this.animTick % 8 / 2, x - 4, y - 5);
                }
            }
        }
    }
    
    /**
     * The backdrop is the sprite loaded under effectName on activation; the shake passes offsets.
     */
    private void drawBackdrop(final Graphics graphics, final int x, final int y) {
        Assets.getSprite(this.effectName).draw(graphics, x, y);
    }
    
    /**
     * Shared effect images are loaded on first use and recorded for release. Other images are
     * returned only if this screen loaded them.
     */
    private Sprite getEffectImage(final int frameId) {
        if (Utils.isSharedEffect(frameId)) {
            Sprite sprite;
            if ((sprite = Utils.getSharedEffect(frameId)) == null) {
                final String name = Assets.effectNames[frameId];
                Assets.load("/effect.bin", name, Assets.effectFrameCounts[frameId]);
                System.gc();
                this.loadedResources.add(name);
                sprite = Utils.getSharedEffect(frameId);
            }
            return sprite;
        }
        final String name = Assets.effectNames[frameId];
        for (int i = 0; i < this.loadedResources.size; ++i) {
            if (((String)this.loadedResources.get(i)).equals(name)) {
                return Assets.getSprite(name);
            }
        }
        return null;
    }
    
    /**
     * Unloads every image this screen loaded, emptying loadedResources.
     */
    private void releaseEffects() {
        while (this.loadedResources.size > 0) {
            Assets.unload((String)this.loadedResources.removeFirst());
        }
        System.gc();
    }

    private void loadEffects(final int effectId) {
        // Each call drops the previous effect's images first, so only one effect's images stay
        // loaded at a time.
        this.releaseEffects();
        if (this.loadedEffect >= 0) {
            Utils.releaseEffect(this.loadedEffect, false);
        }
        this.loadedEffect = effectId;
        if (Utils.hasPendingEffect()) {
            Utils.clearPendingEffect();
        }
        // Effects Utils already holds or builds in need no image scan.
        if (Utils.isEffectLoaded(effectId) || Utils.isEffectBuiltIn(effectId)) {
            return;
        }

        for (int frames = Assets.frameCount(effectId), i = 0; i < frames; ++i) {
            final byte[] data;
            if ((data = Assets.frameData(effectId, i)) != null) {
                // Records are five bytes long and begin with the image index; any image not yet
                // present is loaded with its frame count and recorded for release.
                for (int j = 0; j < data.length; j += 5) {
                    final String name;
                    if (Assets.getSprite(name = Assets.effectNames[data[j]]) == null) {
                        Assets.load("/effect.bin", name, Assets.effectFrameCounts[data[j]]);
                        System.gc();
                        this.loadedResources.add(name);
                    }
                }
            }
        }
    }
    
    public static void loadImages() {
        // The effect table is read once and kept across battles.
        if (Assets.effectTable == null) {
            Utils.openResource("/effect.bin", -1);
            Assets.setEffectTable(Utils.dataStream);
            Utils.closePackage();
            System.gc();
        }
        Assets.load("/other/23.png", "cursor", 2);
        Assets.load("/other/43.png", "subhp", 10);
        System.gc();
        Assets.load("/other/44.png", "addhp", 10);
        Assets.load("/other/45.png", "submp", 10);
        Assets.load("/other/46.png", "addmp", 10);
        Assets.load("/other/36.png", "fightnums", 10);
        Assets.load("/other/37.png", "barback");
        Assets.load("/other/52.png", "miss");
        Assets.load("/other/69.png", "firecircl", 4);
        System.gc();
        Assets.load("/other/38.png", "menufont", 34, 34);
        Assets.load("/other/19.png", "cursor1");
        Assets.load("/other/63.png", "menuback1");
        Assets.load("/other/64.png", "menuback2");
        Assets.load("/other/65.png", "hpfront", 55, 6);
        Assets.load("/other/66.png", "facebackf");
        System.gc();
    }
    
    /**
     * Clears the asset cache, then unloads the cursors, number strips, bars, menu glyphs, miss
     * mark and flame ring by name. The menu backs, hpfront and facebackf are not unloaded by name
     * here.
     */
    public static void unloadImages() {
        Assets.clearCache();
        System.gc();
        Assets.unload("cursor");
        Assets.unload("cursor1");
        Assets.unload("subhp");
        Assets.unload("addhp");
        Assets.unload("submp");
        Assets.unload("addmp");
        Assets.unload("fightnums");
        Assets.unload("barback");
        Assets.unload("menufont");
        Assets.unload("miss");
        Assets.unload("menuborder");
        Assets.unload("firecircl");
    }
    
    static {
        // Labels of the four root commands, in the order handleMenuSelect switches on: attack,
        // skill, item and retreat.
        BattleScreen.commandLabels = new String[] { "攻击", "技能", "物品", "撤退" };
    }
}
