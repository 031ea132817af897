package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy. stats[n] holds columns 0 base, 1 bonus, 2 percent, 3 effective =
 * (base + bonus) * percent / 100, 4 current. Stats: 0 level, 1 experience (column 0 the next
 * level's threshold, 4 gathered; an enemy's column 0 is what it gives), 2 maximum HP, 3 HP, 4
 * maximum MP, 5 MP, 6 attack, 7 piercing, 8 defence, 10 speed (column 4 readiness), 11 critical
 * chance, 12 evasion, 13 flight chance, 18 gold given.
 */
public final class Actor {
    /** A hero's chances, in percent, of a critical hit and of fleeing; the growth tables hold the rest. */
    private static final int HERO_CRITICAL = 10;
    private static final int HERO_FLEE = 50;

    public String name;
    public int typeId;
    public int faceId;
    public String spriteName;
    public boolean isEnemy;
    public boolean dead;
    public boolean fled;
    public boolean counted;
    public boolean active = true;
    public int index;
    public int slot;
    public int row;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int offsetX;
    public int offsetY;
    public int hitDx;
    public int hitDy;
    public int animFrame;
    public int stateTimer;
    public int action;
    public int menuState;
    public int scriptPos;
    /** A hero's skill ids; an enemy's script (0 attack, a skill id, -1 flee, -n one of the next n). */
    public short[] skills = new short[0];
    /** Pairs of item id and percent chance. */
    public short[] drops;
    public int[] equipIds = new int[3];
    public int[][] stats = new int[19][5];

    private int animation;
    private int hpChange;
    private int mpChange;

    /** A hero at the first level of its growth table. */
    public Actor(int typeId) {
        this.typeId = typeId;
        this.faceId = typeId;
        this.name = GameConfig.heroNames[typeId];
        this.spriteName = "hero" + typeId;
        int[] table = GameConfig.growthTables[typeId - 1];
        int[] columns = { 1, 2, 4, 6, 7, 8, 12, 10 };
        for (int i = 0; i < 19; i++) {
            stats[i][2] = 100;
        }
        stats[0][0] = table[0];
        for (int i = 0; i < columns.length; i++) {
            stats[columns[i]][0] = table[1 + i];
        }
        stats[11][0] = HERO_CRITICAL;
        stats[13][0] = HERO_FLEE;
        refill();
        // Skills paired with the first level in the hero's skill table come with it.
        short[] learnt = GameConfig.skillTables[typeId];
        for (int i = 0; i < learnt.length; i += 2) {
            if (learnt[i] <= table[0]) {
                learnSkill(learnt[i + 1], true);
            }
        }
    }

    /** An enemy from a line of the enemy table: id|name|sprite|19 base stats|script|drops. */
    public Actor(String[] fields) {
        isEnemy = true;
        typeId = Integer.parseInt(fields[0]);
        name = fields[1];
        spriteName = fields[2];
        short[] base = Utils.parseShorts(fields[3]);
        for (int i = 0; i < 19; i++) {
            stats[i][0] = base[i];
            stats[i][2] = 100;
        }
        skills = Utils.parseShorts(fields[4]);
        drops = Utils.parseShorts(fields[5]);
        refill();
    }

    /** Adds (learn) or removes a skill id. */
    public void learnSkill(int id, boolean learn) {
        short[] kept = new short[skills.length + 1];
        int n = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] != id) {
                kept[n++] = skills[i];
            }
        }
        if (learn) {
            kept[n++] = (short) id;
        }
        skills = new short[n];
        System.arraycopy(kept, 0, skills, 0, n);
    }

    /** Effective stats worked out again, HP and MP full. */
    private void refill() {
        for (int i = 0; i < 19; i++) {
            stats[i][3] = (stats[i][0] + stats[i][1]) * stats[i][2] / 100;
        }
        stats[3][0] = stats[2][3];
        stats[5][0] = stats[4][3];
    }

    public int getStat(int stat, int column) {
        return stats[stat][column];
    }

    public int effectiveStat(int stat) {
        return stats[stat][3];
    }

    /**
     * Sets (absolute) or adds to one column. A change below column 3 works out the effective
     * value again; HP and MP stay between 0 and their maximum.
     */
    public void setStat(int stat, int column, int value, boolean absolute) {
        int[] s = stats[stat];
        s[column] = absolute ? value : s[column] + value;
        if (column < 3) {
            s[3] = (s[0] + s[1]) * s[2] / 100;
        }
        stats[3][0] = Math.max(0, Math.min(stats[3][0], stats[2][3]));
        stats[5][0] = Math.max(0, Math.min(stats[5][0], stats[4][3]));
    }

    /** Wears (on) or takes off a weapon, armour or accessory, moving it from or to the bag. */
    public void setEquipped(Item item, boolean on) {
        int slotIndex = item.category - 10;
        if (on && equipIds[slotIndex] > 0) {
            setEquipped(Assets.getItem(equipIds[slotIndex]), false);
        }
        equipIds[slotIndex] = on ? item.id : 0;
        item.count += on ? -1 : 1;
        applyParams(item, on ? 1 : -1);
    }

    /** Adds each triple of stat, column and amount from params[3] on, times sign. */
    private void applyParams(Item item, int sign) {
        int hp = stats[3][0];
        int mp = stats[5][0];
        for (int i = 3; i + 2 < item.params.length; i += 3) {
            setStat(item.params[i], item.params[i + 1], item.params[i + 2] * sign, false);
        }
        hpChange = stats[3][0] - hp;
        mpChange = stats[5][0] - mp;
    }

    /** An item's effect; one that brings HP back above 0 revives. */
    public void useItem(Item item) {
        applyParams(item, 1);
        if (dead && stats[3][0] > 0) {
            dead = false;
            active = true;
        }
    }

    /** A skill's effect; harm to HP grows with the caster's attack and shrinks with defence. */
    public void receiveSkill(Actor caster, Item skill) {
        int hp = stats[3][0];
        useItem(skill);
        for (int i = 3; i + 2 < skill.params.length; i += 3) {
            if (skill.params[i] == 3 && skill.params[i + 2] < 0) {
                setStat(3, 0, hp - Math.max(1, caster.effectiveStat(6) / 2 - skill.params[i + 2] - effectiveStat(8) / 4), true);
                hpChange = stats[3][0] - hp;
            }
        }
    }

    /** kind: 1 a hit, 2 an enemy's critical hit (half again), 3 a party critical hit (double). */
    public void receiveAttack(Actor attacker, int kind) {
        int damage = attacker.effectiveStat(6) - effectiveStat(8) / 2;
        damage = Math.max(1, damage + Utils.randomRange(-damage / 10, damage / 10));
        if (kind == 2) {
            damage = damage * 3 / 2;
        } else if (kind == 3) {
            damage *= 2;
        }
        int hp = stats[3][0];
        setStat(3, 0, -damage, false);
        hpChange = stats[3][0] - hp;
        mpChange = 0;
    }

    /** 3 a miss, 4 missed by a skill, 5 hit: the change in HP and MP shows. */
    public void setAnimation(int n) {
        animation = n;
        animFrame = 0;
    }

    /** One step of the animation; true once it is over. */
    public boolean tick() {
        if (animation == 0) {
            return true;
        }
        animFrame++;
        hitDx = animation == 5 && animFrame < 8 ? (animFrame % 2 == 0 ? 2 : -2) : 0;
        if (animFrame > 16) {
            animation = 0;
            hitDx = 0;
            return true;
        }
        return false;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Back to standing at home; full also restarts an enemy's script. */
    public void reset(boolean full) {
        animation = 0;
        action = 0;
        stateTimer = 0;
        offsetX = 0;
        offsetY = 0;
        hitDx = 0;
        hitDy = 0;
        targetX = 0;
        targetY = 0;
        if (full) {
            scriptPos = 0;
            active = !dead;
        }
    }

    /**
     * Draws the sprite standing on its spot: frame 0 standing, 1 acting, and for a hero 2
     * fainted. While it acts it walks toward its move-to point, and back home after.
     */
    public void paint(Graphics g) {
        if (!active && isEnemy) {
            return;
        }
        boolean away = action != 0 && (targetX != posX || targetY != posY);
        offsetX = step(offsetX, away ? targetX - posX : 0);
        offsetY = step(offsetY, away ? targetY - posY : 0);
        if (action == 0 && offsetX == 0 && offsetY == 0) {
            // Back home: no move-to point, so effects aimed at it follow its home spot.
            targetX = 0;
            targetY = 0;
        }
        Sprite sprite = Assets.getSprite(spriteName);
        int frame = action != 0 || stateTimer > 0 ? 1 : 0;
        if (dead) {
            frame = isEnemy ? 1 : 2;
        }
        if (stateTimer > 0) {
            stateTimer--;
        }
        int x = posX + offsetX + hitDx;
        int y = posY + offsetY + hitDy;
        sprite.draw(g, frame, x - sprite.getWidth() / 2, y - sprite.getHeight());
        int top = y - sprite.getHeight() - 12 - animFrame;
        if (animation == 3 || animation == 4) {
            Sprite miss = Assets.getSprite("miss");
            miss.draw(g, x - miss.getWidth() / 2, top);
        } else if (animation == 5) {
            drawChange(g, hpChange, "subhp", "addhp", x, top);
            drawChange(g, mpChange, "submp", "addmp", x, top + 12);
        }
    }

    private static int step(int from, int to) {
        return from < to ? Math.min(to, from + 12) : Math.max(to, from - 12);
    }

    private static void drawChange(Graphics g, int change, String lower, String raise, int x, int y) {
        if (change != 0) {
            Sprite digits = Assets.getSprite(change < 0 ? lower : raise);
            Utils.drawNumber(Math.abs(change), 1, digits, g, x, y);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(typeId);
        out.writeBoolean(dead);
        for (int i = 0; i < 19; i++) {
            for (int c = 0; c < 5; c++) {
                out.writeInt(stats[i][c]);
            }
        }
        for (int i = 0; i < 3; i++) {
            out.writeInt(equipIds[i]);
        }
        out.writeInt(skills.length);
        for (int i = 0; i < skills.length; i++) {
            out.writeShort(skills[i]);
        }
    }

    /** A hero as write left it. */
    public static Actor read(DataInputStream in) throws IOException {
        Actor actor = new Actor(in.readInt());
        actor.dead = in.readBoolean();
        for (int i = 0; i < 19; i++) {
            for (int c = 0; c < 5; c++) {
                actor.stats[i][c] = in.readInt();
            }
        }
        for (int i = 0; i < 3; i++) {
            actor.equipIds[i] = in.readInt();
        }
        actor.skills = new short[in.readInt()];
        for (int i = 0; i < actor.skills.length; i++) {
            actor.skills[i] = in.readShort();
        }
        return actor;
    }
}
