/*
 * Runs a multi-step confirmation sequence for an action code, advanced one phase per tick(). It
 * also keeps two kinds of persistent state: twenty boolean flags in the record "kos", and a limit
 * counter under "limit" with backup slots. start() sets the action and takes a lock and a pause on
 * the shared game. tick() moves forward only after the game transition is done. finish() releases
 * both counts and makes the controller idle again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ArchiveController {
	/**
	 * Current step: 0 or below is idle, 1 to 7 select a step in tick(), and any other value (9 in
	 * practice) makes the next tick finish.
	 */
	private static int phase;
	private static int action = -1;
	private static int extra = -1;
	private static int limitCount = 0;
	/**
	 * Persisted as one byte per flag; applyResult() indexes it by action code.
	 */
	private static boolean[] flags = new boolean[20];
	public static boolean done;
	public static Game2 game;

	/**
	 * Number of backup records named limit0, limit1, ... that are written and read alongside the
	 * main limit record.
	 */
	private static int limitSlots = 2;

	private static boolean saveFlags() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(20);
		DataOutputStream dos = new DataOutputStream(bos);
		for (int i = 0; i < 20; i++) {
			dos.writeBoolean(flags[i]);
		}
		byte[] data = bos.toByteArray();
		return Utils.write("kos", data, data.length);
	}

	/**
	 * If reading fails for any reason, defaults come from restoreFlags() and are written back, so
	 * true means the flags are usable rather than that the record existed.
	 */
	public static boolean loadFlags() {
		byte[] data = Utils.readRecord("kos");
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < Math.max(data.length, flags.length); i++) {
				flags[i] = dis.readBoolean();
			}
			bais.close();
			return true;
		} catch (Exception e) {
			restoreFlags();
			try {
				saveFlags();
				return true;
			} catch (IOException e1) {
				return false;
			}
		}
	}

	/**
	 * The flag is set in memory first, so it stays set even when saving fails and false is
	 * returned.
	 */
	public static boolean setFlag(int i) {
		flags[i] = true;
		boolean r = false;
		try {
			r = saveFlags();
		} catch (IOException e) {
		}
		return r;
	}

	public static boolean getFlag(int i) {
		return flags[i];
	}

	/**
	 * Prefers the main record and falls back to the first non-empty backup slot. For example, if
	 * main is empty and limit0 holds 3, limitCount becomes 3 and saveLimit() rewrites 3 to the
	 * main record and the slots. If nothing is found, the count is 0.
	 */
	public static void loadLimit() {
		String limitStr = Utils.readString("limit");
		boolean needWrite = limitStr.equals("");
		if (needWrite) {
			for (int i = 0; i < limitSlots; i++) {
				limitStr = Utils.readString("limit" + i);
				if (!limitStr.equals(""))
					break;
			}
		}
		if (limitStr.equals(""))
			limitCount = 0;
		else {
			limitCount = Integer.parseInt(limitStr);
			if (needWrite) {
				saveLimit();
			}
		}
	}

	/**
	 * The result reports the latest slot write, not the write of the main record.
	 */
	private static boolean saveLimit() {
		boolean r = Utils.writeInt("limit", limitCount);
		boolean backupOk = false;
		for (int i = 0; i < limitSlots; i++) {
			r = Utils.writeInt("limit" + i, limitCount);
			// stop once a second backup slot has been written
			if (r && !backupOk) {
				backupOk = true;
			} else if (r) {
				return r;
			}
		}
		return r;
	}

	/**
	 * With startStage 3, for example, a count of 3 or more reaches the limit; when
	 * GameConfig.enabled is false the limit is never reached.
	 */
	public static boolean isLimitReached() {
		if (GameConfig.enabled && limitCount >= GameConfig.startStage) {
			return true;
		}
		return false;
	}

	/**
	 * Each start adds one to lockCount and pauseCount; only finish() removes them, once the
	 * sequence reaches its end phase.
	 */
	public static void start(int act, int ext) {
		phase = 1;
		action = act;
		extra = ext;
		done = false;
		game.lockCount++;
		game.pauseCount++;
	}

	public static void tick() {
		if (phase <= 0)
			return;
		// Waits for the current transition, so each dialog shown by a step is finished before the
		// next step runs.
		if (!game.transition.isDone())
			return;
		switch (phase) {
			case 1 :
				stepStart();
				return;
			case 2 :
				stepAskBreak();
				return;
			case 3 :
				stepCheckCount();
				return;
			case 4 :
				stepAskEnable();
				return;
			case 5 :
				stepPrepare();
				return;
			case 6 :
				// Phase 6 goes on to applyResult() only when Progress reports ready; otherwise the
				// sequence ends with no result.
				if (Progress.isReady()) {
					phase = 7;
				} else {
					phase = 9;
				}
				return;
			case 7 :
				applyResult();
				return;
			default :
				finish();
				return;
		}
	}

	private static void finish() {
		game.lockCount--;
		game.pauseCount--;
		phase = 0;
	}

	/**
	 * For codes 0 to 5, shows the outcome and records it as the flag at index action; code 5 also
	 * adds extra to gold when extra is not negative. Code 7 only raises done for the caller to
	 * read.
	 */
	private static void applyResult() {
		switch (action) {
			case 0 :
			case 1 :
				game.showDialog(-1, 0, "存档开启", null, true);
				setFlag(action);
				break;
			case 2 :
				game.showDialog(-1, 0, GameConfig.texts[4], null, false);
				setFlag(action);
				break;
			case 3 :
				game.showDialog(-1, 0, GameConfig.texts[4], null, false);
				setFlag(action);
				break;
			case 4 :
				game.showDialog(-1, 0, GameConfig.texts[4], null, false);
				setFlag(action);
				break;
			case 5 :
				game.showDialog(-1, 0, GameConfig.texts[8], null, false);
				setFlag(action);
				if (extra >= 0)
					game.gold += extra;
				break;
			case 7 :
				done = true;
				break;
		}
		phase = 9;
	}

	/**
	 * Proceeds only when nothing else holds the game busy; otherwise the sequence ends.
	 */
	private static void stepPrepare() {
		if (game.busyCount == 0) {
			game.setBusy(false);
			phase = 6;
		} else {
			phase = 9;
		}
	}

	private static void stepAskEnable() {
		switch (action) {
			case 0 :
			case 1 :
				game.showDialog(-1, 0, "是否开启?", "是|否", false);
				phase = 5;
				break;
			case 2 :
				phase = 5;
				break;
			case 3 :
				phase = 5;
				break;
			case 4 :
				phase = 5;
				break;
			case 5 :
				game.showDialog(-1, 0, "是否开启?", "是|否", false);
				phase = 5;
				break;
			case 7 :
				game.showDialog(-1, 0, "是否复活?", "是|否", false);
				phase = 5;
				break;
		}
	}

	/**
	 * Codes 2 to 5 continue to the enable question; any other code, or a busy game, ends the
	 * sequence.
	 */
	private static void stepCheckCount() {
		if (game.busyCount == 0) {
			switch (action) {
				case 2 :
					phase = 4;
					break;
				case 3 :
					phase = 4;
					break;
				case 4 :
					phase = 4;
					break;
				case 5 :
					game.showDialog(-1, 0, GameConfig.texts[7], null, false);
					phase = 4;
					break;
				default :
					phase = 9;
					break;
			}
		} else {
			phase = 9;
		}
	}

	private static void stepAskBreak() {
		switch (action) {
			case 2 :
				game.showDialog(-1, 0, "是否突破?", "是|否", false);
				phase = 3;
				break;
			case 3 :
				game.showDialog(-1, 0, "是否突破?", "是|否", false);
				phase = 3;
				break;
			case 4 :
				game.showDialog(-1, 0, "是否突破?", "是|否", false);
				phase = 3;
				break;
			case 5 :
				game.showDialog(-1, 0, "是否开启?", "是|否", false);
				phase = 3;
				break;
			default :
				phase = 9;
				break;
		}
	}

	/**
	 * Codes 2 to 5 pass through the break question in phase 2, codes 0, 1 and 7 skip to phase 4,
	 * and unknown codes end at once.
	 */
	private static void stepStart() {
		switch (action) {
			case 0 :
			case 1 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[11], null, false);
				phase = 4;
				break;
			case 2 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[1], null, false);
				phase = 2;
				break;
			case 3 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[2], null, false);
				phase = 2;
				break;
			case 4 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[3], null, false);
				phase = 2;
				break;
			case 5 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[6], null, false);
				phase = 2;
				break;
			case 7 :
				Progress.advance(1, 0);
				game.showDialog(-1, 0, GameConfig.texts[0], null, false);
				phase = 4;
				break;
			default :
				phase = 9;
				break;
		}
	}

	public static boolean isIdle() {
		if (phase <= 0)
			return true;
		return false;
	}

	/**
	 * Starts from all false and sets only the indices listed in GameConfig.flagBytes, each to the
	 * matching GameConfig.flags value.
	 */
	private static void restoreFlags() {
		flags = new boolean[20];
		for (int i = 0; i < GameConfig.flagBytes.length; i++) {
			flags[GameConfig.flagBytes[i]] = GameConfig.flags[i];
		}
	}

}
