/*
 * Runs an in-game menu screen: a side main menu that leads to pages for party stats, equipment,
 * bag items, skills, save and load slots, volume and a message history. An ActionMenu owns eleven
 * row vectors as numbered pages. Each frame, update reads its action, page and cursor and refills
 * the vectors that the next page will show. During menu.paint, the menu calls back into
 * paintOverlay, handleEvent, drawEvent and canEnter to draw page chrome and single rows. The
 * member indices and bagSection persist across pages. Sprites loaded in onActiveChanged(true) must
 * be present before any paint method runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Screen {
	private int screenWidth;
	private int screenHeight;
	/**
	 * Rows of the main menu. This and the other row vectors below are handed to ActionMenu in the
	 * constructor, and each vector's position there is its page number.
	 */
	private Vector mainMenuItems;
	private Vector propertyRows;
	private Vector equipSlots;
	private Vector bagItems;
	private Vector skillItems;
	private Vector equipChoices;
	private Vector targetMembers;
	private Vector confirmButtons;
	private Vector historyRows;
	private Vector archiveSlots;
	/**
	 * Formatted times for the three save slots, indexed by saveSlot - 1. They are refreshed from
	 * game.recordTimes when a save or load row is chosen and after a successful save.
	 */
	private String[] archiveLabels;
	private Vector volumeOptions;
	private ActionMenu menu;
	/**
	 * Indices into game.party for the member shown on the property, equipment and skill pages.
	 * Left and right input wrap them, and activation clamps them to the party size.
	 */
	private int propertyMember;
	private int equipMember;
	/**
	 * Index into sectionCategories for the bag page, wrapping over 0..2.
	 */
	private int bagSection;
	private int skillMember;
	/**
	 * Page sizes fed into the ActionMenu's page rows. rowCount and visibleRows are derived from
	 * screen height in the constructor, and the paint methods use them to place the line under
	 * each list.
	 */
	public short mainMenuRows;
	public short mainMenuWidth;
	public short rowCount;
	public short visibleRows;
	public short slotRows;
	/**
	 * Item categories per bag section, passed to Assets.loadItemEntries. There are three sections,
	 * and bagSection wraps over this array's length.
	 */
	private short[][] sectionCategories;
	/**
	 * One category per equipment slot, indexed by equipSlot in fillEquipChoices.
	 */
	private short[][] slotCategories;
	/**
	 * Shared placeholder for an empty equipment slot. handleEvent compares rows against it by
	 * identity, so it must be this exact object, not an equal one.
	 */
	private Item emptyItem;
	private String unequipLabel;
	/**
	 * Always the first row of equipChoices. update's case 4 treats index 0 as unequip, while
	 * handleEvent and drawEvent recognise it by its name equalling unequipLabel.
	 */
	private Item unequipItem;
	private String[] slotTypeLabels;
	private String[] menuLabels;
	/**
	 * Frame counter. update advances it and activation changes reset it. It drives the bobbing
	 * arrows (tick / 3 % 3, tick / 4 % 2) and the background shift in paint.
	 */
	private int tick;
	/**
	 * Per-stat bonuses of the equipped item and of the highlighted candidate. Both are rebuilt on
	 * every paint of the equip choice page and compared to pick each arrow.
	 */
	private int[] equippedStats;
	private int[] candidateStats;
	/**
	 * History scroll state. scrollOffset counts lines and stays at or below 0, scrollDelta is the
	 * step direction, and scrollTimer paces the steps between update and paintHistory.
	 */
	private int scrollOffset;
	private int scrollDelta;
	private int scrollTimer;
	private int scrollFrames;
	/**
	 * Built on activation and set to null on deactivation, so it only holds text while the screen
	 * is active.
	 */
	private String historyText;
	/**
	 * One-based save slot chosen on page 9. The confirm page uses it for saveSlot or loadSlot and
	 * to index recordTimes.
	 */
	private int saveSlot;
	/**
	 * Slot row chosen on page 1, kept in 0..2. It indexes slotCategories and actor.equipIds.
	 */
	private int equipSlot;

	public InventoryScreen(Game2 game) {
		super(game);
		this.screenWidth = Config.screenWidth;
		this.screenHeight = Config.screenHeight;
		this.mainMenuItems = new Vector();
		this.propertyRows = new Vector();
		this.equipSlots = new Vector();
		this.bagItems = new Vector();
		this.skillItems = new Vector();
		this.equipChoices = new Vector();
		this.targetMembers = new Vector();
		this.confirmButtons = new Vector();
		this.historyRows = new Vector();
		this.archiveSlots = new Vector();
		this.archiveLabels = new String[3];
		this.volumeOptions = new Vector();
		// mainMenuRows is (height - 40) / 18, capped at 9. For example, a height of 160 gives 6, and
		// 208 or more gives 9.
		this.mainMenuRows = (short) (((Config.screenHeight - 40) / 18 >= 9) ? 9 : ((short) (Config.screenHeight - 40) / 18));
		this.mainMenuWidth = 33;
		// For example, a height of 211 and a lineHeight of 14 give rowCount (211 - 28 - 90) / 14 =
		// 6 and visibleRows (211 - 28 - 85) / 14 = 7. The 5 pixels of difference can add one row.
		this.rowCount = (short) ((this.screenHeight - 2 * Config.lineHeight - 90) / Config.lineHeight);
		this.visibleRows = (short) ((this.screenHeight - 2 * Config.lineHeight - 85) / Config.lineHeight);
		this.slotRows = 3;
		// Each vector's position here matches the page number switched on in update, paintOverlay,
		// handleEvent and drawEvent: 0 main menu, 1 equip slots, 2 bag, 3 skills, 4 equip choices,
		// 5 targets, 6 confirm, 7 property page, 8 history, 9 save slots, 10 volume. Reordering
		// this array or its matching short rows renumbers every page.
		this.menu = new ActionMenu(new Vector[] { this.mainMenuItems, this.equipSlots, this.bagItems, this.skillItems, this.equipChoices, this.targetMembers, this.confirmButtons, this.propertyRows, this.historyRows, this.archiveSlots, this.volumeOptions }, new short[][] { { this.mainMenuWidth, this.mainMenuRows, 0, 1, 1, 4, 9 }, { 152, this.slotRows, 2, 1, 0, -1, -1 }, { 152, this.visibleRows, 2, 1, 0, -1, -1 }, { 152, this.rowCount, 2, 1, 0, -1, -1 }, { 152, this.rowCount, 2, 0, 0, -1, -1 }, { 119, 3, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 }, { 48, 1, 0, 0, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 }, { 48, 3, 0, 1, 1, -1, -1 } });
		this.sectionCategories = new short[][] { { 0, 1, 2, 3 }, { 10, 11, 12, 13, 14, 15 }, { 30 } };
		this.slotCategories = new short[][] { { 10 }, { 11 }, { 12 } };
		// Built with null params. handleEvent only reads params of an equipped item, after
		// checking the row is not this placeholder.
		this.emptyItem = new Item(0, (byte) 0, "", "", (short) 0, null, null);
		this.unequipLabel = "\u5378\u4e0b\u5f53\u524d\u7684\u88c5\u5907";
		this.unequipItem = new Item(0, (byte) 0, this.unequipLabel, "", (short) 0, null, null);
		this.slotTypeLabels = new String[] { "(\u6b66\u5668)", "(\u94e0\u7532)", "(\u9970\u54c1)" };
		this.equipSlot = 0;
		this.menuLabels = new String[] { "\u4efb\u52a1", "\u5c5e\u6027", "\u88c5\u5907", "\u6280\u80fd", "\u9053\u5177", "\u5b58\u6863", "\u8bfb\u6863", "\u97f3\u91cf", "\u9000\u51fa" };
		// Length 19 bounds the stat indices that item params may name in paintEquipChoicePage.
		this.equippedStats = new int[19];
		this.candidateStats = new int[19];
		this.saveSlot = 0;
		// The int array gives the page each main row opens. Row 0 opens page 8, row 1 page 7, row
		// 2 page 1, row 3 page 3, row 4 page 2, rows 5 and 6 page 9, row 7 page 10 and row 8 page
		// 6. update's case 0 refills data by the same row numbers.
		Utils.fillItems(this.mainMenuItems, this.menuLabels, null, new int[] { 8, 7, 1, 3, 2, 9, 9, 10, 6 });
		// Row 0 confirms and row 1 cancels, as update's case 6 reads them.
		Utils.fillItems(this.confirmButtons, new String[] { "\u786e\u5b9a", "\u53d6\u6d88" }, null, null);
		// A single blank row whose next page is -1, so the property page cannot open a deeper
		// page.
		Utils.fillItems(this.propertyRows, new String[] { "" }, null, new int[] { -1 });
		this.menu.margin = 5;
		// Each save slot row leads to page 6, the confirm page.
		Utils.fillItems(this.archiveSlots, new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" }, null, new int[] { 6, 6, 6 });
		Utils.fillItems(this.volumeOptions, new String[] { "\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927" }, null, null);
		this.transparent = false;
	}

	/**
	 * Called when the screen is shown or hidden. Showing it resets the menu and clamps the member
	 * indices because the party may have shrunk; an empty party would set them to -1. It then
	 * loads the sprites the paint methods fetch by key and rebuilds historyText so new messages
	 * appear. Hiding it unloads the same keys.
	 */
	public final void onActiveChanged(final boolean activated) {
		if (activated) {
			this.menu.reset();
			final int size = this.game.party.size();
			if (this.propertyMember >= size) {
				this.propertyMember = size - 1;
			}
			if (this.equipMember >= size) {
				this.equipMember = size - 1;
			}
			if (this.skillMember >= size) {
				this.skillMember = size - 1;
			}
			this.menu.showBackground = true;
			Assets.load("/other/29.png", "mainflag", 29, 14);
			Assets.load("/other/28.png", "mainback");
			Assets.load("/other/51.png", "itemface", 6);
			Assets.load("/other/31.png", "statebar", 64, 8);
			Assets.load("/other/35.png", "faceback");
			Assets.load("/other/39.png", "mainfont", 34, 20);
			Assets.load("/other/30.png", "udarrow", 2);
			Assets.load("/other/53.png", "goodborder");
			Assets.load("/other/41.png", "statenum", 11);
			Assets.load("/other/21.png", "menuflag", 16, 16);
			Assets.load("/other/22.png", "property", 38, 17);
			Assets.load("/other/33.png", "menuselect", 2);
			Assets.load("/other/34.png", "menunumber", 10);
			Assets.load("/other/47.png", "gold");
			Assets.load("/other/18.png", "unlade");
			// Rebuilt on each activation, since game.messages may have grown while the screen was
			// hidden.
			this.buildHistoryText();
		} else {
			Assets.unload("itemface");
			Assets.unload("mainback");
			Assets.unload("mainflag");
			Assets.unload("statebar");
			Assets.unload("statenum");
			Assets.unload("menuflag");
			Assets.unload("mainfont");
			Assets.unload("property");
			Assets.unload("menuselect");
			Assets.unload("menunumber");
			Assets.unload("faceback");
			Assets.unload("gold");
			Assets.unload("udarrow");
			Assets.unload("goodborder");
			Assets.unload("unlade");
			this.historyText = null;
		}
		this.tick = 0;
	}

	/**
	 * Rebuilds equipSlots with exactly three rows, one per equipIds entry 0..2. handleEvent's page
	 * 1 indexes slotTypeLabels by row index, and update keeps equipSlot in range on the strength
	 * of these three rows. It runs on entering page 1, when the member changes, and after any
	 * equip change.
	 */
	private void fillEquipSlots(final Actor actor) {
		this.equipSlots.removeAllElements();
		for (int i = 0; i < 3; ++i) {
			// An empty slot uses the one shared emptyItem, which handleEvent recognises by
			// identity to skip the icon. Setting menuState here changes that shared object and the
			// shared Assets items.
			Item equipped = this.emptyItem;
			if (actor.equipIds[i] > 0) {
				equipped = Assets.getItem(actor.equipIds[i]);
			}
			equipped.menuState = 4;
			this.equipSlots.addElement(equipped);
		}
	}

	/**
	 * Reloads bagItems for one section, then keeps only entries that have count other than
	 * initialCount. Entries in a category above 4 get menuState -1, and update only acts on a
	 * selected row whose menuState is positive.
	 */
	private void loadBagSection(final int section) {
		Assets.loadItemEntries(this.sectionCategories[section], this.bagItems, 5);
		for (int i = 0; i < this.bagItems.size(); ++i) {
			final Item item = Assets.getItem(((EntryRef) this.bagItems.elementAt(i)).id);
			if (item.count == item.initialCount) {
				// The i-- steps back after removal, so the element that shifted into slot i is
				// still checked.
				this.bagItems.removeElementAt(i--);
			} else if (item.category > 4) {
				item.menuState = -1;
			}
		}
	}

	/**
	 * Reloads skillItems from actor.skills, then marks the skills that cannot be used now.
	 */
	private void fillSkillItems(final Actor actor) {
		Assets.loadSkillEntries(actor.skills, this.skillItems, 5);
		for (int i = 0; i < this.skillItems.size(); ++i) {
			final Item item = Assets.getItem(((EntryRef) this.skillItems.elementAt(i)).id);
			// A skill gets menuState -1 when its cost params[2] exceeds the actor's stat 5, when
			// the actor has fainted, or when its category is above 23. menuState is only ever set
			// to -1 here, never reset.
			if (item.params[2] > actor.getStat(5, 0)) {
				item.menuState = -1;
			}
			if (actor.dead || item.category > 23) {
				item.menuState = -1;
			}
		}
	}

	/**
	 * Builds the choice list for one equipment slot from that slot's category, drops entries the
	 * actor cannot take, and puts unequipItem first. Row 0 therefore always means unequip, even
	 * when no item remains.
	 */
	private void fillEquipChoices(final Actor actor, final int slot) {
		Assets.loadItemEntries(this.slotCategories[slot], this.equipChoices, -1);
		for (int i = 0; i < this.equipChoices.size(); ++i) {
			final Item item = Assets.getItem(((EntryRef) this.equipChoices.elementAt(i)).id);
			final short owner;
			// An item with a non-zero params[1] is kept only for an actor with that typeId.
			// Items whose count equals initialCount are dropped as well.
			if (((owner = item.params[1]) != 0 && owner != actor.typeId) || item.count == item.initialCount) {
				this.equipChoices.removeElementAt(i--);
			}
		}
		// Inserted after filtering so the unequip row is never removed by the loop.
		this.equipChoices.insertElementAt(this.unequipItem, 0);
	}

	/**
	 * Fills targetMembers from the party by kind: 0 takes every member, 1 only standing ones and 2
	 * only fainted ones. Any other kind gives an empty list, and update then backs out.
	 */
	private void fillTargets(final int kind) {
		this.targetMembers.removeAllElements();
		for (int i = 0; i < this.game.party.size(); ++i) {
			final Actor actor = (Actor) this.game.party.elementAt(i);
			if (kind == 0 || (kind == 1 && !actor.dead) || (kind == 2 && actor.dead)) {
				actor.menuState = -1;
				this.targetMembers.addElement(actor);
			}
		}
	}

	/**
	 * Joins game.messages newest first. Each entry gets a "# " prefix, kind 1 text goes in
	 * parentheses, kind 2 text in brackets, kind 0 becomes "???" and other kinds get only the
	 * prefix. A "|" separates entries, with none after the last. For example, messages [A kind 1,
	 * B kind 2] give "# [B]|# (A)".
	 */
	private void buildHistoryText() {
		final StringBuffer sb = new StringBuffer();
		final Vector messages = this.game.messages;
		for (int i = messages.size() - 1; i >= 0; --i) {
			final LogEntry logEntry = (LogEntry) messages.elementAt(i);
			sb.append("# ");
			appendEntry: {
				switch (logEntry.kind) {
				default: {
					break appendEntry;
				}
				case 1: {
					sb.append('(');
					sb.append(logEntry.text);
					sb.append(')');
					break appendEntry;
				}
				case 2: {
					sb.append('[');
					sb.append(logEntry.text);
					sb.append(']');
					break appendEntry;
				}
				case 0: {
					sb.append("???");
					break;
				}
				}
			}
			if (i > 0) {
				sb.append("|");
			}
		}
		this.historyText = sb.toString();
	}

	/**
	 * Runs once per frame and handles input only after game.transition is done. Action 2 on a row
	 * fills whatever the next page needs, so that page shows current data. Action 3 on the main
	 * menu leaves the screen through game.setScreen(4, 0). Every finished page action sets
	 * menu.backSteps to 1.
	 */
	@Override
	public final void update() {
		if (this.game.transition.isDone()) {
			final int action = this.menu.pollAction();
			// page, cursor and selection all come from the current level. Levels below are read
			// only where a page needs its parent.
			final int page = this.menu.pageId(this.menu.level);
			final int c = this.menu.selectedIndex(this.menu.level);
			final Object selected = this.menu.selectedItem(this.menu.level);
			switch (page) {
				case 0: {
					if (action == 2) {
						switch (c) {
							case 2: {
								this.fillEquipSlots((Actor) this.game.party.elementAt(this.equipMember));
								break;
							}
							case 3: {
								this.fillSkillItems((Actor) this.game.party.elementAt(this.skillMember));
								break;
							}
							case 4: {
								this.loadBagSection(this.bagSection);
								break;
							}
							case 5: {
								// Archive labels come from game.recordTimes[1..3], one per save slot.
								this.archiveLabels[0] = Utils.formatTime(this.game.recordTimes[1]);
								this.archiveLabels[1] = Utils.formatTime(this.game.recordTimes[2]);
								this.archiveLabels[2] = Utils.formatTime(this.game.recordTimes[3]);
								break;
							}
							case 6: {
								this.archiveLabels[0] = Utils.formatTime(this.game.recordTimes[1]);
								this.archiveLabels[1] = Utils.formatTime(this.game.recordTimes[2]);
								this.archiveLabels[2] = Utils.formatTime(this.game.recordTimes[3]);
								break;
							}
							case 7: {
								// The volume page opens with the current volume preselected.
								this.menu.select(10, Settings.volume);
								break;
							}
						}
					}
					if (action == 3) {
						this.game.setScreen(4, 0);
						break;
					}
					break;
				}
				case 1: {
					boolean memberChanged = false;
					// Input 4 and 5 step the member backwards and forwards with wraparound.
					// Input.clear stops one press from stepping again on the next frame.
					if (Input.isPressed(4)) {
						if (--this.equipMember < 0) {
							this.equipMember = this.game.party.size() - 1;
						}
						memberChanged = true;
					} else if (Input.isPressed(5)) {
						if (++this.equipMember >= this.game.party.size()) {
							this.equipMember = 0;
						}
						memberChanged = true;
					}
					if (memberChanged) {
						Input.clear();
						this.fillEquipSlots((Actor) this.game.party.elementAt(this.equipMember));
					}
					if (action == 2) {
						// equipSlot must be stored before fillEquipChoices, which uses it to index
						// slotCategories. Case 4 and paintEquipChoicePage read it later. It stays within
						// 0..2 because equipSlots always holds three rows.
						this.equipSlot = c;
						this.fillEquipChoices((Actor) this.game.party.elementAt(this.equipMember), this.equipSlot);
						break;
					}
					break;
				}
				case 2: {
					boolean sectionChanged = false;
					if (Input.isPressed(4)) {
						if (--this.bagSection < 0) {
							this.bagSection = this.sectionCategories.length - 1;
						}
						sectionChanged = true;
					} else if (Input.isPressed(5)) {
						if (++this.bagSection >= this.sectionCategories.length) {
							this.bagSection = 0;
						}
						sectionChanged = true;
					}
					if (sectionChanged) {
						Input.clear();
						// The cursor goes back to row 0 because the new section's list may be
						// shorter than the old cursor position.
						this.menu.select(page, 0);
						this.loadBagSection(this.bagSection);
					}
					if (action == 2 && ((Item) selected).menuState > 0) {
						final Item item = (Item) selected;
						// An odd category selects every target on the next page. A category whose
						// value mod 4 is 2 or 3 targets fainted members, and any other targets the
						// standing ones. For example, category 3 revives all fainted members and
						// category 0 heals one ally.
						this.menu.setSelectAll(this.menu.level + 1, item.category % 2 > 0);
						if (item.category % 4 > 1) {
							this.fillTargets(2);
						} else {
							this.fillTargets(1);
						}
						// When no party member fits the item, there is nothing to target and the
						// menu backs out instead of showing an empty page.
						if (this.targetMembers.size() < 1) {
							this.menu.backSteps = 1;
							break;
						}
						break;
					}
					break;
				}
				case 3: {
					boolean memberChanged = false;
					if (Input.isPressed(4)) {
						if (--this.skillMember < 0) {
							this.skillMember = this.game.party.size() - 1;
						}
						memberChanged = true;
					} else if (Input.isPressed(5)) {
						if (++this.skillMember >= this.game.party.size()) {
							this.skillMember = 0;
						}
						memberChanged = true;
					}
					if (memberChanged) {
						Input.clear();
						// As on the bag page, the cursor resets because another member's skill
						// list can be shorter.
						this.menu.select(page, 0);
						this.fillSkillItems((Actor) this.game.party.elementAt(this.skillMember));
					}
					if (action == 2 && ((Item) selected).menuState > 0) {
						final Item skill = (Item) selected;
						// Skills use the same category rules as bag items: an odd category selects
						// all targets, and a category whose value mod 4 is 2 or 3 targets fainted
						// members.
						this.menu.setSelectAll(this.menu.level + 1, skill.category % 2 > 0);
						if (skill.category % 4 > 1) {
							this.fillTargets(2);
						} else {
							this.fillTargets(1);
						}
						if (this.targetMembers.size() < 1) {
							this.menu.backSteps = 1;
							break;
						}
						break;
					}
					break;
				}
				case 4: {
					final Actor actor = (Actor) this.game.party.elementAt(this.equipMember);
					if (action == 2) {
						final Item choice = (Item) selected;
						// c > 0 is a real item. Row 0 is unequipItem, which only removes the
						// current item when the slot holds one.
						if (c > 0) {
							actor.setEquipped(choice, true);
						} else if (actor.equipIds[this.equipSlot] > 0) {
							actor.setEquipped(Assets.getItem(actor.equipIds[this.equipSlot]), false);
						}
						this.fillEquipSlots(actor);
						this.menu.backSteps = 1;
					}
					if (action == 3) {
						// Going back also rebuilds the slot rows so page 1 reflects the actor's
						// current equipIds.
						this.fillEquipSlots(actor);
						break;
					}
					break;
				}
				case 5: {
					if (action == 2) {
						// The page one level down tells whether targets were chosen for a bag item
						// (page 2) or a skill (page 3), and its selected row is the item or skill
						// being applied.
						final int parentPage = this.menu.pageId(this.menu.level - 1);
						final Item used = (Item) this.menu.selectedItem(this.menu.level - 1);
						if (parentPage == 2) {
							// An odd category applies the item to every listed target, while an
							// even one applies it only to the selected row.
							if (used.category % 2 > 0) {
								for (int i = 0; i < this.targetMembers.size(); ++i) {
									((Actor) this.targetMembers.elementAt(i)).useItem(used);
								}
							} else {
								((Actor) selected).useItem(used);
							}
							// A bag item loses one count. Reloading the section drops it from the
							// list once count equals initialCount.
							Assets.addItem(used.id, -1);
							if (used.id == 101) {
								this.game.unlocked = true;
							}
							this.loadBagSection(this.bagSection);
						} else {
							// On the skill path the cost params[2] comes off stat 5 of the caster
							// once, however many targets the skill hits.
							final Actor caster = (Actor) this.game.party.elementAt(this.skillMember);
							caster.setStat(5, 0, -used.params[2], false);
							if (used.category % 2 > 0) {
								for (int j = 0; j < this.targetMembers.size(); ++j) {
									((Actor) this.targetMembers.elementAt(j)).receiveSkill(caster, used);
								}
							} else {
								((Actor) selected).receiveSkill(caster, used);
							}
							// The skill list is rebuilt so skills the caster can no longer pay for
							// are marked with menuState -1.
							this.fillSkillItems(caster);
						}
						this.menu.backSteps = 1;
						break;
					}
					break;
				}
				case 6: {
					if (action == 2) {
						// c is 0 for confirm. Any other row cancels and backs out.
						if (c == 0) {
							if (this.menu.level > 1) {
								final int mainRow;
								// mainRow is the main menu row two levels below the confirm page:
								// row 6 loads and row 5 saves.
								if ((mainRow = this.menu.selectedIndex(this.menu.level - 2)) == 6) {
									final String loadError;
									// A null result from loadSlot is taken as success. One
									// specific error string backs out to the slot list, and any
									// other error runs the "reset" script.
									if ((loadError = this.game.loadSlot(this.saveSlot, null)) != null) {
										if (loadError.equals("\u65e0\u6548\u5b58\u6863")) {
											this.menu.backSteps = 1;
											break;
										}
										this.game.runScript(new String[] { "reset" }, false);
										break;
									} else {
										break;
									}
								} else if (mainRow == 5) {
									final String saveError;
									// A null result from saveSlot means success, and the slot's
									// label is refreshed from its recordTimes entry.
									if ((saveError = this.game.saveSlot(this.saveSlot, null)) == null) {
										this.game.showDialog(-1, 0, "\u5b58\u6863\u6210\u529f", null, true);
										this.archiveLabels[this.saveSlot - 1] = Utils.formatTime(this.game.recordTimes[this.saveSlot]);
										this.menu.backSteps = 1;
										// The extra pollAction call discards whatever action is
										// pending after the dialog opens.
										this.menu.pollAction();
										break;
									}
									this.game.showDialog(-1, 0, saveError, null, true);
									this.menu.backSteps = 1;
									this.menu.pollAction();
									break;
								} else {
									break;
								}
							} else {
								// Reached straight from the main menu's last row, the confirm page
								// is at level 1 and only flushes game.saveStore.
								this.game.saveStore.flush();
								break;
							}
						} else {
							this.menu.backSteps = 1;
							break;
						}
					} else {
						break;
					}
				}
				case 7: {
					if (Input.isPressed(4)) {
						if (--this.propertyMember < 0) {
							this.propertyMember = this.game.party.size() - 1;
						}
						Input.clear();
						break;
					}
					if (Input.isPressed(5)) {
						if (++this.propertyMember >= this.game.party.size()) {
							this.propertyMember = 0;
						}
						Input.clear();
						break;
					}
					break;
				}
				case 8: {
					// A step starts only when scrollTimer is 0 and is set to 3, then raised to 4
					// below, so paintHistory moves the offset on that same frame and sets the
					// timer to 1. On the next frame the timer is not 0, the delta drops to 0 and
					// the timer resets. While isPressed keeps reporting the key, the offset
					// therefore moves every other frame.
					if (Input.isPressed(2) && this.scrollTimer == 0) {
						this.scrollDelta = 1;
						this.scrollTimer = 3;
					} else if (Input.isPressed(3) && this.scrollTimer == 0) {
						this.scrollDelta = -1;
						this.scrollTimer = 3;
					} else {
						this.scrollDelta = 0;
					}
					if (this.scrollDelta != 0) {
						++this.scrollTimer;
						this.scrollFrames = 2;
					} else {
						this.scrollTimer = 0;
					}
					if (action == 2) {
						this.menu.backSteps = 1;
						break;
					}
					break;
				}
				case 9: {
					if (action == 2) {
						// c3 is the main menu row that opened the slot list: 5 for saving, 6 for
						// loading.
						final int c3 = this.menu.selectedIndex(this.menu.level - 1);
						// saveSlot is 1-based: row 1 gives saveSlot 2, which reads game.recordTimes[2]
						// and archiveLabels[1].
						this.saveSlot = c + 1;
						// With GameConfig.flagThree set, slot rows 1 and 2 map to archiveIndex 0
						// and 1. If saveStore has no "qqid" property and ArchiveController's flag
						// for that index is off, saving starts ArchiveController and loading shows
						// a dialog. Both back out rather than go on to the confirm page.
						if (GameConfig.flagThree && (c == 1 || c == 2)) {
							final int archiveIndex = c == 1 ? 0 : 1;
							if (this.game.saveStore.getProperty("qqid") == null && !ArchiveController.getFlag(archiveIndex)) {
								if (c3 == 5) {
									ArchiveController.start(archiveIndex, -1);
									this.menu.backSteps = 1;
								} else {
									this.game.showDialog(-1, 0, "\u5b58\u6863\u672a\u5f00\u542f", null, true);
									this.menu.backSteps = 1;
								}
								break;
							}
						}
						break;
					}
					break;
				}
				case 10: {
					if (action == 2) {
						// Rows 0..2 give volumes 0, 33 and 66. Row 0 stops the music, and the
						// others restart game.musicIndex.
						Music.setVolume(c * 33);
						Settings.volume = c;
						if (c > 0) {
							Music.play(this.game.musicIndex, this.game.musicVolume);
						} else {
							Music.stop();
						}
						this.menu.backSteps = 1;
						break;
					}
					break;
				}
			}
		}
		// tick advances even while a dialog is open, so animations keep running.
		++this.tick;
	}

	/**
	 * Draws the whole screen each frame. It sets up clipping or an offset, fills the backdrop,
	 * then lets menu.paint draw the pages and call back into the overlay and row hooks. The soft
	 * keys are drawn last.
	 */
	@Override
	public final void paint(final Graphics graphics) {
		if (Config.useClipping) {
			Config.beginClip(graphics);
		} else if (Config.offsetEnabled) {
			// shift runs over 0..51, so the shifted pattern starts between -52 and -1 and scrolls
			// with tick.
			final int shift = this.tick % 52;
			Utils.drawShift(graphics, shift - 52, shift - 52);
			graphics.translate(Config.offsetX, Config.offsetY);
		}
		final int page;
		// The background shows only on pages 0, 6, 9 and 10, the ones drawn over the main menu, as
		// canEnter allows. Setting it here every frame overrides the value set in onActiveChanged.
		if ((page = this.menu.pageId(this.menu.level)) != 0 && page != 6 && page != 9 && page != 10) {
			this.menu.showBackground = false;
		} else {
			this.menu.showBackground = true;
		}
		graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		graphics.setColor(6592953);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.menu.paint(this, graphics);
		// The clip or offset is undone before the footer, so the footer is drawn without
		// either.
		if (Config.useClipping) {
			Config.endClip(graphics);
		} else if (Config.offsetEnabled) {
			graphics.translate(-Config.offsetX, -Config.offsetY);
		}
		Utils.drawSoftKeys(graphics, Config.screenHeight);
	}

	/**
	 * Draws the chrome of the page at the given level before its rows. Pages 5, 6, 9 and 10 get no
	 * border and no extra drawing, and only page 0 is laid out as the side menu. It returns true
	 * only for the property and history pages.
	 */
	@Override
	public final boolean paintOverlay(final Graphics graphics, final int level) {
		int page;
		if ((page = this.menu.pageId(level)) != 6 && page != 5 && page != 9 && page != 10) {
			this.menu.showBorder = true;
		} else {
			this.menu.showBorder = false;
		}
		if (page == 0) {
			this.menu.sideMenu = true;
		} else {
			this.menu.sideMenu = false;
		}
		if (page == 0) {
			this.paintMainMenu(graphics);
			return false;
		}
		if (page == 7) {
			this.paintPropertyPage(graphics);
			return true;
		}
		if (page == 1) {
			this.paintEquipSlotsPage(graphics);
			return false;
		}
		if (page == 3) {
			this.paintSkillPage(graphics);
			return false;
		}
		if (page == 2) {
			this.paintBagPage(graphics);
			return false;
		}
		if (page == 4) {
			this.paintEquipChoicePage(graphics, level);
			return false;
		}
		if (page == 8) {
			this.paintHistory(graphics);
			return true;
		}
		return false;
	}

	/**
	 * Draws the side column and the right-hand panel with one block per party member. Each member
	 * block shows a face, two numbers, two gauges and two stat values, and the gold total sits at
	 * the bottom left. The panel height follows mainMenuRows times menu.rowPitch plus 19.
	 */
	private void paintMainMenu(final Graphics graphics) {
		final int panelHeight = this.mainMenuRows * this.menu.rowPitch + 19;
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 1, 1, 39, panelHeight - 2);
		graphics.setColor(10534603);
		graphics.drawLine(0, 0, 0, panelHeight);
		graphics.drawLine(40, 0, 40, panelHeight);
		graphics.drawLine(2, 2, 2, panelHeight - 2);
		graphics.drawLine(38, 2, 38, panelHeight - 2);
		graphics.setColor(8623288);
		graphics.drawLine(1, 1, 1, panelHeight - 1);
		graphics.drawLine(39, 1, 39, panelHeight - 1);
		graphics.setColor(color);
		Utils.drawPanelOutline(graphics, 4, 1, this.mainMenuWidth, panelHeight, 0, 1);
		Utils.drawPanel(graphics, 45, 2, 127, this.screenHeight - 5, 0);
		Utils.drawPanelOutline(graphics, 45, 2, 127, this.screenHeight - 5, 0, 0);
		for (int i = 0; i < this.game.party.size(); ++i) {
			final Actor actor = (Actor) this.game.party.elementAt(i);
			// The height is split into three equal blocks. For example, height 208 gives
			// rowSpacing 68, slack 1 and rowY values 5, 73 and 141 for members 0, 1 and 2.
			final int rowSpacing = (Config.screenHeight - 4) / 3;
			final int slack = rowSpacing - 67;
			final int rowY = i * rowSpacing + 4 + slack;
			final int savedColor = graphics.getColor();
			graphics.setColor(10997466);
			Utils.fillPanel(graphics, 45, (i == 0) ? (rowY - 5) : (rowY - 2), 126, 40);
			graphics.setColor(savedColor);
			final Sprite icon = FontCache.getIcon(actor.faceId + 40);
			if (icon != null) {
				icon.draw(graphics, 46, rowY + 1);
			}
			Assets.getSprite("mainback").draw(graphics, 103, rowY + 4);
			final Sprite mainFlag;
			(mainFlag = Assets.getSprite("mainflag")).draw(graphics, 0, 103, rowY - 2);
			mainFlag.draw(graphics, 1, 103, rowY + 12);
			final Sprite menuNumbers = Assets.getSprite("menunumber");
			Utils.drawNumber(actor.getStat(0, 0), 0, menuNumbers, graphics, 135, rowY + 1);
			Utils.drawNumber(actor.getStat(1, 0) - actor.getStat(1, 4), 0, menuNumbers, graphics, 135, rowY + 15);
			final Sprite stateBar;
			(stateBar = Assets.getSprite("statebar")).draw(graphics, 0, 106, rowY + 36);
			stateBar.draw(graphics, 1, 106, rowY + 53);
			Utils.drawGauge(actor, true, graphics, 118, rowY + 38, 49, 3, 1);
			Utils.drawGauge(actor, false, graphics, 118, rowY + 55, 49, 3, 1);
			final Sprite stateNumbers = Assets.getSprite("statenum");
			Utils.drawStatValue(actor, true, false, graphics, stateNumbers, 129, rowY + 27);
			Utils.drawStatValue(actor, false, false, graphics, stateNumbers, 129, rowY + 44);
			// Divider lines are drawn only after the first two blocks, so none appears below the
			// third.
			if (i < 2) {
				graphics.setColor(5066845);
				graphics.drawLine(44, rowY + rowSpacing - 4, 172, rowY + rowSpacing - 4);
				graphics.setColor(13560562);
				graphics.drawLine(44, rowY + rowSpacing - 3, 172, rowY + rowSpacing - 3);
			}
		}
		Assets.getSprite("gold").draw(graphics, 8, this.screenHeight - 20);
		final Sprite stateNumbers = Assets.getSprite("statenum");
		Utils.drawNumber(this.game.gold, 2, stateNumbers, graphics, 38, this.screenHeight - 14);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Shows one member's face, name and two numbers in a header, then seven stat rows below. Each
	 * row holds a flag icon, a label frame and a value. The bobbing arrows beside the face mark
	 * that input 4 and 5 switch members.
	 */
	private void paintPropertyPage(final Graphics graphics) {
		Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
		graphics.setColor(8623288);
		final int listHeight = this.screenHeight - 76 - 8;
		Utils.fillPanel(graphics, 8, 76, this.screenWidth - 17, listHeight);
		final Actor actor = (Actor) this.game.party.elementAt(this.propertyMember);
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 77, 8, 92, 63);
		graphics.setColor(color);
		final Sprite icon = FontCache.getIcon(actor.faceId + 40);
		if (icon != null) {
			icon.draw(graphics, 13, 9);
		}
		final Sprite selectArrows;
		(selectArrows = Assets.getSprite("menuselect")).draw(graphics, 0, 6 - (this.tick / 3 % 3), 35);
		selectArrows.draw(graphics, 1, 66 + (this.tick / 3 % 3), 35);
		Utils.drawText(actor.name, 100, 0, 1, graphics, 84, 15);
		final Sprite mainFlag;
		(mainFlag = Assets.getSprite("mainflag")).draw(graphics, 0, 84, 39);
		mainFlag.draw(graphics, 1, 84, 53);
		final Sprite menuNumbers;
		Utils.drawNumber(actor.getStat(0, 0), 0, menuNumbers = Assets.getSprite("menunumber"), graphics, 114, 43);
		Utils.drawNumber(actor.getStat(1, 0) - actor.getStat(1, 4), 0, menuNumbers, graphics, 114, 57);
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
		final Sprite menuFlags = Assets.getSprite("menuflag");
		final Sprite propertyLabels = Assets.getSprite("property");
		final Sprite stateNumbers = Assets.getSprite("statenum");
		int rowY = 76;
		// The list area is split into seven equal rows. For example, height 208 gives listHeight
		// 124 and a rowSpacing of 17.
		final int rowSpacing = listHeight / 7;
		final int savedColor = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 8, 76, 160, 136);
		graphics.setColor(savedColor);
		for (int i = 0; i < 7; ++i) {
			menuFlags.draw(graphics, i, 14, rowY);
			propertyLabels.draw(graphics, i, 38, rowY);
			if (i > 1) {
				// Rows 2..6 use the same stat mapping as the equipment pages: 6, 8, 10, 11 and 12.
				// Rows 0 and 1 use drawStatValue instead.
				Utils.drawNumber(actor.getStat((i >= 4) ? (i + 6) : ((i - 1) * 2 + 4), 3), 0, stateNumbers, graphics, 84, rowY + 4);
			} else {
				Utils.drawStatValue(actor, i == 0, false, graphics, stateNumbers, 84, rowY + 4);
			}
			rowY += rowSpacing;
		}
	}

	/**
	 * Shows the member's stats in a two-column grid with an arrow per stat comparing the equipped
	 * item against the highlighted choice, above the choice list. listTop is set before the rows
	 * are drawn so the list starts at y = 80.
	 */
	private void paintEquipChoicePage(final Graphics graphics, final int level) {
		this.menu.listTop = 80;
		Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
		final Actor actor;
		final Item equipped = Assets.getItem((actor = (Actor) this.game.party.elementAt(this.equipMember)).equipIds[this.equipSlot]);
		for (int i = 0; i < this.equippedStats.length; ++i) {
			this.equippedStats[i] = 0;
		}
		if (equipped != null && equipped.params != null) {
			final short[] equippedParams = equipped.params;
			for (int p = 3; p < equippedParams.length; p += 3) {
				// Item params hold triples from index 3: stat index, an unused middle value, then
				// the amount. The stat index must be below 19, the length of equippedStats and
				// candidateStats.
				this.equippedStats[equippedParams[p]] = equippedParams[p + 2];
			}
		}
		final Item candidate = (Item) this.menu.selectedItem(level);
		for (int i = 0; i < this.candidateStats.length; ++i) {
			this.candidateStats[i] = 0;
		}
		if (candidate != null && candidate.params != null) {
			final short[] candidateParams = candidate.params;
			for (int p = 3; p < candidateParams.length; p += 3) {
				// A selection with null params, such as the unequip entry, leaves every candidate
				// stat at 0, so the arrows compare the equipped values against zero.
				this.candidateStats[candidateParams[p]] = candidateParams[p + 2];
			}
		}
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 76, 6, 92, 64);
		Utils.fillPanel(graphics, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 7);
		graphics.setColor(color);
		final Sprite icon = FontCache.getIcon(actor.faceId + 40);
		if (icon != null) {
			icon.draw(graphics, 13, 8);
		}
		final Sprite arrows = Assets.getSprite("udarrow");
		final Sprite menuFlags = Assets.getSprite("menuflag");
		final Sprite stateNumbers = Assets.getSprite("statenum");
		int y = 7;
		for (int row = 0; row < 7; ++row) {
			// Even rows sit at x = 80 and odd rows at x = 122, and y advances after each odd row.
			// The seven rows thus fill four lines.
			final int x = (row % 2 == 0) ? 80 : 122;
			menuFlags.draw(graphics, row, x, y);
			int arrowFrame = 0;
			int stat;
			if (row > 1) {
				// Seven rows map to stats 2, 4, 6, 8, 10, 11 and 12. paintEquipSlotsPage uses the
				// same mapping, and both pages must agree for the arrows to line up.
				stat = ((row >= 4) ? (row + 6) : ((row - 1) * 2 + 4));
				Utils.drawNumber(actor.getStat(stat, 3), 0, stateNumbers, graphics, x + 18, y + 5);
			} else {
				stat = row * 2 + 2;
				Utils.drawNumber(actor.getStat(stat, 3), 0, stateNumbers, graphics, x + 18, y + 5);
			}
			// Equal values give frame 2, which is not drawn. An equipped value above the candidate
			// gives frame 1, and a lower one frame 0. For example, equipped 5 against candidate 8
			// shows frame 0.
			if (this.equippedStats[stat] == this.candidateStats[stat]) {
				arrowFrame = 2;
			}
			if (this.equippedStats[stat] > this.candidateStats[stat]) {
				arrowFrame = 1;
			}
			if (arrowFrame < 2) {
				arrows.draw(graphics, arrowFrame, x + 35, y + 4 + this.tick / 4 % 2);
			}
			if (row % 2 == 1) {
				y += 15;
			}
		}
		graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		graphics.setColor(6592953);
		// The line sits just below the last of rowCount list rows, starting from listTop.
		final int lineY = this.menu.listTop + this.rowCount * Config.lineHeight + 2;
		graphics.drawLine(7, lineY, this.screenWidth - 9, lineY);
		graphics.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
	}

	/**
	 * Shows the skill user's face, name, gauges and stat values above the skill list. listTop is
	 * 81 here, and the divider line also includes menu.rowOffset.
	 */
	private void paintSkillPage(final Graphics graphics) {
		this.menu.listTop = 81;
		Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 76, 6, 92, 63);
		Utils.fillPanel(graphics, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
		graphics.setColor(color);
		final Actor actor = (Actor) this.game.party.elementAt(this.skillMember);
		final Sprite icon = FontCache.getIcon(actor.faceId + 40);
		if (icon != null) {
			icon.draw(graphics, 13, 7);
		}
		final Sprite selectArrows;
		(selectArrows = Assets.getSprite("menuselect")).draw(graphics, 0, 6 - (this.tick / 3 % 3), 35);
		selectArrows.draw(graphics, 1, 66 + (this.tick / 3 % 3), 35);
		Utils.drawText(actor.name, 100, 0, 1, graphics, 84, 13);
		final Sprite stateBar;
		(stateBar = Assets.getSprite("statebar")).draw(graphics, 0, 90, 44);
		stateBar.draw(graphics, 1, 90, 61);
		Utils.drawGauge(actor, true, graphics, 102, 46, 49, 3, 1);
		Utils.drawGauge(actor, false, graphics, 102, 63, 49, 3, 1);
		final Sprite stateNumbers = Assets.getSprite("statenum");
		Utils.drawStatValue(actor, true, false, graphics, stateNumbers, 114, 35);
		Utils.drawStatValue(actor, false, false, graphics, stateNumbers, 114, 52);
		graphics.setColor(6592953);
		final int lineY = this.menu.listTop + this.rowCount * Config.lineHeight + this.menu.rowOffset - 2;
		graphics.drawLine(5, lineY, this.screenWidth - 9, lineY);
		graphics.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
	}

	/**
	 * Draws the three section tabs above the item list. Tab i is at x = 27 + 40 * i. The selected
	 * section uses frame i and the others frame i + 3; with bagSection 1, the tabs show frames 3,
	 * 1 and 5.
	 */
	private void paintBagPage(final Graphics graphics) {
		this.menu.listTop = 65;
		Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, 47, 0);
		Utils.drawPanel(graphics, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0);
		Utils.drawPanelOutline(graphics, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0, 0);
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 8, 60, this.screenWidth - 17, this.screenHeight - 70);
		graphics.setColor(color);
		final Sprite sectionIcons = Assets.getSprite("itemface");
		for (int i = 0; i < this.sectionCategories.length; ++i) {
			final int x = 7 + i * 40 + 20;
			if (i == this.bagSection) {
				sectionIcons.draw(graphics, i, x + 4, 12);
			} else {
				sectionIcons.draw(graphics, i + 3, x + 4, 12);
			}
			Assets.getSprite("goodborder").draw(graphics, x, 10);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, 47, 0, 0);
		graphics.setColor(6592953);
		// The divider goes under visibleRows rows, the page size the bag page was given in the
		// constructor.
		final int lineY = this.menu.listTop + this.visibleRows * Config.lineHeight + 2;
		graphics.drawLine(5, lineY, this.screenWidth - 9, lineY);
		graphics.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
	}

	/**
	 * Same stat grid as the equip choice page without the compare arrows, above the three slot
	 * rows. The divider goes under slotRows rows.
	 */
	private void paintEquipSlotsPage(final Graphics graphics) {
		this.menu.listTop = 80;
		Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
		final int color = graphics.getColor();
		graphics.setColor(10997466);
		Utils.fillPanel(graphics, 76, 6, 92, 64);
		Utils.fillPanel(graphics, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
		graphics.setColor(color);
		final Actor actor = (Actor) this.game.party.elementAt(this.equipMember);
		final Sprite icon = FontCache.getIcon(actor.faceId + 40);
		if (icon != null) {
			icon.draw(graphics, 13, 8);
		}
		final Sprite selectArrows;
		(selectArrows = Assets.getSprite("menuselect")).draw(graphics, 0, 6 - (this.tick / 3 % 3), 35);
		selectArrows.draw(graphics, 1, 66 + (this.tick / 3 % 3), 35);
		final Sprite menuFlags = Assets.getSprite("menuflag");
		final Sprite stateNumbers = Assets.getSprite("statenum");
		int y = 7;
		for (int i = 0; i < 7; ++i) {
			final int x = (i % 2 == 0) ? 80 : 122;
			menuFlags.draw(graphics, i, x, y);
			if (i > 1) {
				Utils.drawNumber(actor.getStat((i >= 4) ? (i + 6) : ((i - 1) * 2 + 4), 3), 0, stateNumbers, graphics, x + 18, y + 5);
			} else {
				Utils.drawNumber(actor.getStat(i * 2 + 2, 3), 0, stateNumbers, graphics, x + 18, y + 5);
			}
			if (i % 2 == 1) {
				y += 15;
			}
		}
		graphics.setColor(6592953);
		final int lineY = this.menu.listTop + this.slotRows * Config.lineHeight + 2;
		graphics.drawLine(7, lineY, this.screenWidth - 9, lineY);
		graphics.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
	}

	private void paintHistory(final Graphics graphics) {
		// maxLines, passed to Utils.drawText, is how many lines the whole screen height can hold.
		// visibleLines counts only the lines inside the panel.
		final int maxLines = Config.screenHeight / Config.lineHeight;
		final int textX = this.menu.margin + 6;
		final int textY = this.menu.margin + 2;
		final int textWidth = this.screenWidth - 7 - this.menu.margin * 2;
		final int viewHeight = this.screenHeight - textY - this.menu.margin;
		final int rightEdge = textX + textWidth + 2;
		// number of text lines that fit in the visible area
		final int visibleLines = viewHeight / Config.lineHeight;
		this.scrollFrames = 1;
		int lineCount;
		if (this.scrollFrames == 1) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			Utils.drawPanel(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
			// The text is drawn from line -scrollOffset. lineCount is what Utils.drawText returns,
			// and it drives both the clamp and the scrollbar.
			lineCount = Utils.drawText(this.historyText, textWidth - 4, -this.scrollOffset, maxLines, graphics, textX, textY + 1);
		} else {
			lineCount = Utils.drawText(this.historyText, textWidth - 4, 99, maxLines, graphics, textX, textY + 1);
		}
		if (this.scrollTimer > 3) {
			this.scrollOffset += this.scrollDelta;
			// The offset runs from visibleLines - lineCount up to 0, and 0 shows the first line.
			// The upper clamp runs second, so text shorter than the view (lineCount < visibleLines)
			// stays at 0.
			if (this.scrollOffset < visibleLines - lineCount) {
				this.scrollOffset = visibleLines - lineCount;
			}
			if (this.scrollOffset > 0) {
				this.scrollOffset = 0;
			}
			this.scrollTimer = 1;
		}
		if (this.scrollFrames == 1) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(5136000);
			graphics.fillRect(rightEdge - 5, textY, 3, viewHeight);
			graphics.setColor(9279140);
			// The thumb's position and length are scaled from lines to pixels. For example, with
			// viewHeight = 180, lineCount = 30, visibleLines = 12 and offset -18, the thumb starts
			// at 108 and is 72 long, reaching exactly 180.
			final int thumbY = -this.scrollOffset * viewHeight / lineCount;
			int thumbLength = visibleLines * viewHeight / lineCount;
			// A thumb that ends within one pixel of the bottom is stretched to end exactly there,
			// so integer rounding leaves no gap.
			if (Math.abs(thumbY + thumbLength - viewHeight) < 2) {
				thumbLength = viewHeight - thumbY;
			}
			if (thumbLength > viewHeight) {
				thumbLength = viewHeight;
			}
			graphics.fillRect(rightEdge - 5, textY + thumbY, 3, thumbLength);
		}
		Utils.drawPanelOutline(graphics, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
		if (this.scrollFrames > 0) {
			--this.scrollFrames;
		}
	}

	/**
	 * Draws one row itself when the page needs it and returns true. Returning false leaves the row
	 * to the menu's default drawing. On page 0 each row is a sprite frame: row i uses frame 2i, or
	 * 2i + 1 under the cursor, so the cursor on row 3 shows frame 7.
	 */
	@Override
	public final boolean handleEvent(final Graphics graphics, final int level, final Object row, final int index, final int x, final int y) {
		final int page = this.menu.pageId(level);
		final int cursor = this.menu.selectedIndex(level);
		if (page == 0) {
			if (index == cursor) {
				Assets.getSprite("mainfont").draw(graphics, index * 2 + 1, x - 3, y + 1);
			} else {
				Assets.getSprite("mainfont").draw(graphics, index * 2, x - 3, y + 1);
			}
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			return true;
		} else if (page == 1) {
			final Item item = (Item) row;
			final Sprite itemIcons = Assets.getSprite("itemicon");
			Utils.drawText(this.slotTypeLabels[index], 100, 0, 1, graphics, x, y);
			// The name is pushed right by the icon width plus padding, so names line up whether or
			// not an icon is drawn.
			final int nameOffset = itemIcons.getWidth() + Config.padding * 2 + 6;
			if (item != this.emptyItem) {
				Assets.getSprite("itemicon").draw(graphics, item.params[0], x + nameOffset - itemIcons.getWidth(), y + 1);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			graphics.setColor(16777215);
			Utils.drawText(item.name, 100, 0, 1, graphics, x + nameOffset, y);
			return true;
		} else if (page == 4 && ((Item) row).name.equals(this.unequipLabel)) {
			Assets.getSprite("unlade").draw(graphics, x, y + 1);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			Utils.drawText(((Item) row).name, 999, 0, 99, graphics, x + Config.padding, y);
			return true;
		} else if (page == 3) {
			final Item item = (Item) row;
			// Skills with menuState -1 are drawn here in the dimmed colour. Returning false leaves
			// other rows to the default drawing.
			if (item != null && item.menuState == -1) {
				final short[] params = item.params;
				int nameOffset = 0;
				if (params != null) {
					Assets.getSprite("itemicon").draw(graphics, params[0], x - 1, y + 1);
					nameOffset = Assets.getSprite("itemicon").getWidth() + 2;
				}
				if (Config.highlight) {
					graphics.setColor(8623288);
				} else {
					graphics.setColor(1976379);
				}
				Painter.drawStringShadowed(graphics, item.name, x + nameOffset, y, Config.highlight);
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Draws extras after a row. Target rows get two gauges, save slots get their time label, and
	 * bag, skill and choice rows get a right-aligned number at menu.width - menu.valueIndent - 6.
	 */
	@Override
	public final void drawEvent(final Graphics graphics, final int level, final Object row, final int index, int x, final int y) {
		final int page;
		if ((page = this.menu.pageId(level)) != 2 && page != 3 && page != 4) {
			if (page == 5) {
				final Actor actor = (Actor) row;
				final Sprite stateBar;
				(stateBar = Assets.getSprite("statebar")).draw(graphics, 0, x += Config.padding * 3 - 2, y + 1);
				stateBar.draw(graphics, 1, x, y + 9);
				Utils.drawGauge(actor, true, graphics, x + 12, y + 3, 49, 2, 1);
				Utils.drawGauge(actor, false, graphics, x + 12, y + 11, 49, 2, 1);
				graphics.setColor(16777215);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			// A save slot's label appears only when its recordTimes entry is positive.
			if (page == 9 && (int) this.game.recordTimes[index + 1] > 0) {
				Utils.drawText(this.archiveLabels[index], 104, 0, 9, graphics, x + 65, y);
			}
			return;
		}
		final Item item = (Item) row;
		// Bag and equip-choice rows show count - initialCount. The skill page shows the cost
		// params[2] instead.
		final int held = item.count - item.initialCount;
		final int valueOffset = this.menu.width - this.menu.valueIndent - 6;
		if (page != 2 && page != 4) {
			Utils.drawNumber(item.params[2], false, 2, graphics, x + valueOffset, y);
		} else if (!item.name.equals(this.unequipLabel)) {
			Utils.drawNumber(held, false, 2, graphics, x + valueOffset, y);
		}
	}

	/**
	 * Tells the menu whether a level should be drawn. The current level always is. Under the
	 * target page, the bag or skill page stays visible, and under pages 6, 9 and 10 the main menu
	 * does. Any other lower level is hidden.
	 */
	@Override
	public final boolean canEnter(final int level) {
		final int currentPage = this.menu.pageId(this.menu.level);
		final int page;
		if (((page = this.menu.pageId(level)) == 2 || page == 3) && currentPage == 5) {
			return true;
		}
		if (page == 0 && (currentPage == 6 || currentPage == 9 || currentPage == 10)) {
			return true;
		}
		if (level == this.menu.level) {
			return true;
		}
		return false;
	}
}
