/*
 * Runs the game's title screen in stages: on touch devices without keys, a two-page control
 * tutorial comes first, then a sound on/off prompt, then the main menu with save slots, help,
 * volume and about pages. update() advances whichever stage is active and paint() draws the same
 * stage, both chosen from the static tutorialDone, tutorialStep and soundChosen flags. The menus
 * are ActionMenu objects that call back into this screen through paintOverlay, canEnter and
 * drawEvent to draw page-specific content. onActiveChanged loads the sprites, creates three Flower
 * animations and starts music on activation, and releases them on deactivation. While exiting is
 * set, update and paint do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends Screen {
   /**
    * The six page vectors are handed to mainList in this order, and handleInput and paintOverlay
    * use page numbers 0 to 5 in the same order.
    */
   private Vector mainItems = new Vector();
   private Vector slotItems = new Vector();
   private Vector helpItems = new Vector();
   private Vector volumeItems = new Vector();
   private Vector connectItems = new Vector();
   private Vector aboutItems = new Vector();
   /**
    * A single placeholder entry shared by the help and about pages, which show scrolling text
    * instead of a list; the constructor sets its menuState to -1.
    */
   private Item nullItem = new Item(0, (byte)0, "无", "", (short)0, null, null);
   /**
    * One short[] row per page vector, in the same order as the array of vectors.
    */
   private ActionMenu mainList = new ActionMenu(new Vector[]{this.mainItems, this.slotItems, this.helpItems, this.volumeItems, this.connectItems, this.aboutItems}, new short[][]{{74, 1, 0, 1, 1, -1, -1}, {104, 3, 0, 1, 0, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {48, 3, 0, 1, 1, -1, -1}, {48, 2, 0, 1, 1, -1, -1}, {0, 1, 0, 0, 0, -1, -1}});
   private String helpText = GameConfig.helpText;
   /**
    * Scroll position in lines: 0 shows the start of the help text, and negative values move
    * further down. paintHelpPage clamps it.
    */
   private int helpOffset;
   /**
    * Set by handleInput to +1, -1 or 0 and applied by paintHelpPage once helpTimer passes 3.
    */
   private int helpStep;
   private int helpTimer;
   private int helpRedraws;
   /**
    * Static, so it survives new TitleScreen instances; nothing in this class clears it. After the
    * first choice, later visits skip the prompt.
    */
   public static boolean soundChosen = false;
   private static int tutorialStep = 0;
   private static boolean tutorialDone = true;
   /**
    * Frame counter, counted only while not exiting. It drives the one-in-five blink of prompt text
    * and the title arrow animation.
    */
   private int tick;
   private Vector soundItems = new Vector();
   private ActionMenu soundList;
   /**
    * Formatted play times for save slots 1 to 3. They are computed once in the constructor and
    * drawn by drawEvent.
    */
   private String[] slotLabels;
   private int arrowDelay;
   private boolean showBackground;
   /**
    * When true, update and paint return at once. It is set on deactivation and when a slot fails
    * to load.
    */
   private boolean exiting;
   private int aboutOffset;
   private int aboutStep;
   private int aboutTimer;
   private int aboutRedraws;
   private Flower flowerA;
   private Flower flowerB;
   private Flower flowerC;

   public TitleScreen(Game2 game) {
      super(game);
      this.soundList = new ActionMenu(new Vector[]{this.soundItems}, new short[][]{{80, 2, 0, 1, 1, -1, -1}});
      this.slotLabels = new String[3];
      this.arrowDelay = Config.arrowDelay;
      this.showBackground = false;
      this.exiting = false;
      Utils.fillItems(this.mainItems, GameConfig.itemNames, null, GameConfig.itemPages);
      Utils.fillItems(this.slotItems, new String[]{"存档一", "存档二", "存档三"}, null, null);
      this.nullItem.menuState = -1;
      this.helpItems.addElement(this.nullItem);
      this.aboutItems.addElement(this.nullItem);
      Utils.fillItems(this.volumeItems, new String[]{"关闭", "较小", "较大"}, null, null);
      Utils.fillItems(this.connectItems, new String[]{"直连", "代理"}, null, null);
      Utils.fillItems(this.soundItems, new String[]{"开启声音", "关闭声音"}, null, null);
      // Preselects the second sound entry when volume is 0 and the first otherwise, so the prompt
      // starts on the current setting.
      int soundChoice = Settings.volume == 0 ? 1 : 0;
      this.soundList.select(0, soundChoice);
      this.mainList.margin = 5;
      // recordTimes indices 1 to 3 belong to the three slots; handleInput uses index 0 as a slot
      // number.
      this.slotLabels[0] = Utils.formatTime(game.recordTimes[1]);
      this.slotLabels[1] = Utils.formatTime(game.recordTimes[2]);
      this.slotLabels[2] = Utils.formatTime(game.recordTimes[3]);
      // touch devices first go through the control tutorial pages
      if (Config.touchScreen && !Config.hasKeys) {
         // tutorialStep and tutorialDone are static and are reset by every new instance, so the
         // tutorial reappears each time this screen is built on such a device.
         tutorialDone = false;
         tutorialStep = 0;
      } else {
         tutorialDone = true;
      }
   }

   public final void onActiveChanged(boolean active) {
      if (active) {
         Assets.load("/other/4.png", "titleBack");
         Assets.load("/other/9.png", "titleArrow", 2);
         Assets.load("/other/6.png", "flower", 3);
         Assets.load("/other/8.png", "titleItem", 74, 17);
         this.flowerA = new Flower();
         this.flowerB = new Flower();
         this.flowerC = new Flower();
         this.flowerA.init(0);
         this.flowerB.init(1);
         this.flowerC.init(2);
         // soundChosen is static. On a later return to the title, the sound prompt is skipped, music
         // resumes and the background is shown.
         if (soundChosen) {
            Music.play("0.mid", -1);
            this.showBackground = true;
         }

         // When any of the three records exists, the main page cursor starts on entry 1 instead of
         // entry 0.
         if (Utils.readRecord("record1") != null || Utils.readRecord("record2") != null || Utils.readRecord("record3") != null) {
            this.mainList.select(0, 1);
         }

         // Clears pending input and exiting on activation, so a screen reused after leaving runs
         // again.
         Input.clear();
         this.exiting = false;
      } else {
         // Deactivation stops the music and unloads every sprite loaded above. The Flower objects
         // keep their Sprite references.
         Music.stop();
         Assets.unload("titleBack");
         Assets.unload("titleArrow");
         Assets.unload("titleItem");
         Assets.unload("flower");
         this.exiting = true;
      }
   }

   public final void update() {
      if (!this.exiting) {
         ++this.tick;
         // The tutorial takes two presses: key 0 leaves the first page and key 1 finishes.
         // Input.clear after each press keeps one press from being counted twice.
         if (!tutorialDone) {
            switch (tutorialStep) {
               case 0:
                  if (Input.isPressed(0)) {
                     Input.clear();
                     ++tutorialStep;
                  }
                  break;
               case 1:
                  if (Input.isPressed(1)) {
                     Input.clear();
                     ++tutorialStep;
                     tutorialDone = true;
                  }
            }
         } else {
            // handleSoundPrompt returns true for as long as the prompt is active, so menu input
            // and flower movement wait until a sound choice is made.
            if (!this.handleSoundPrompt()) {
               this.handleInput();
               this.updateFlowers();
            }
         }
      }
   }

   private boolean handleSoundPrompt() {
      if (!soundChosen) {
         // Input is read only after the screen transition finishes. Until a choice is made, the
         // method still returns true.
         if (this.game.transition.isDone()) {
            int action = this.soundList.pollAction();
            int choice = this.soundList.selectedIndex(0);
            // Actions 0 and 1 are ignored. Any other action ends the prompt: action 2 on the first
            // entry turns sound on, and every other case turns it off.
            if (action != 1 && action != 0) {
               if (action == 2 && choice == 0) {
                  // Turning sound on raises a stored volume of 0 to 1 and keeps 1 or 2 as they
                  // are. Volume 2 gives 2 * 33 = 66.
                  if (Settings.volume == 0) {
                     Settings.volume = 1;
                  }

                  Music.setVolume(Settings.volume * 33);
               } else {
                  Music.setVolume(0);
                  Settings.volume = 0;
               }

               soundChosen = true;
               Music.play("0.mid", -1);
               Input.clear();
               // update has already incremented tick this frame, so -1 makes the next frame start
               // the counter at 0.
               this.tick = -1;
               this.showBackground = true;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private void handleInput() {
      if (this.game.transition.isDone()) {
         int action = this.mainList.pollAction();
         int page = this.mainList.pageId(this.mainList.level);
         int index = this.mainList.selectedIndex(this.mainList.level);
         // Only the main page wraps its cursor at both ends; every other page stops at its first
         // and last entry.
         if (page == 0) {
            this.mainList.wrapDown = true;
            this.mainList.wrapUp = true;
         } else {
            this.mainList.wrapDown = false;
            this.mainList.wrapUp = false;
         }

         switch (page) {
            case 0:
               if (action == 2) {
                  // each main item maps to an action code
                  switch (GameConfig.itemActions[index]) {
                     case 1:
                        // Play time is reset to zero before the trigger script runs.
                        Utils.setPlayTime(0L);
                        this.game.runScript(new String[]{"trigger", "0"}, false);
                        break;
                     case 2:
                        // Opens the slot page with the cursor on recordTimes[0] - 1; a value of 2
                        // puts it on the second slot.
                        this.mainList.select(1, (int)this.game.recordTimes[0] - 1);
                        break;
                     case 3:
                        // Opens the volume page with the cursor on the current volume, 0 to 2.
                        this.mainList.select(3, Settings.volume);
                        break;
                     case 9:
                        this.helpRedraws = 1;
                        break;
                     case 10:
                        // The game exits only when openLink returns true, after a one-second pause
                        // on this thread. When it returns false, the title stays.
                        if (this.game.openLink(GameConfig.author)) {
                           try {
                              Thread.sleep(1000L);
                           } catch (Exception ignored) {
                           }

                           this.game.exit();
                        }
                        break;
                     case 11:
                        this.game.exit();
                        break;
                     case 12:
                        this.aboutRedraws = 1;
                  }
               }
               break;
            case 1:
               if (action == 2) {
                  // Cursor 0 to 2 maps to record 1 to 3. A null map name sets exiting, which stops
                  // all further update and paint of this screen.
                  String mapName = this.game.loadRecord(index + 1, null);
                  if (mapName != null) {
                     this.game.enterMap(-1, 0, mapName, null, true);
                  } else {
                     this.exiting = true;
                  }
               }
               break;
            case 2:
               // Key 2 gives +1, moving helpOffset back toward 0. Key 3 gives -1, moving further
               // into the text.
               if (Input.isPressed(2) && this.helpTimer == 0) {
                  // Setting the timer to 3 lets the increment below make it 4, so the next
                  // paintHelpPage moves one line and sets it back to 1. A new step starts only
                  // after a frame without a step has reset the timer to 0.
                  this.helpStep = 1;
                  this.helpTimer = 3;
               } else if (Input.isPressed(3) && this.helpTimer == 0) {
                  this.helpStep = -1;
                  this.helpTimer = 3;
               } else {
                  this.helpStep = 0;
               }

               if (this.helpStep != 0) {
                  ++this.helpTimer;
                  this.helpRedraws = 2;
               } else {
                  this.helpTimer = 0;
               }

               if (action == 2) {
                  // Action 2 sets backSteps on mainList, as the volume and about pages do after
                  // their own handling.
                  this.mainList.backSteps = 1;
               }
               break;
            case 3:
               if (action == 2) {
                  // Volume index 0, 1 or 2 becomes music volume 0, 33 or 66. The tune restarts,
                  // and Settings.volume stores the index that the constructor and sound prompt
                  // read.
                  Music.setVolume(index * 33);
                  Music.play("0.mid", -1);
                  Settings.volume = index;
                  this.mainList.backSteps = 1;
               }
               break;
            case 5:
               // Same key stepping and timer scheme as the help page, applied to the about fields.
               if (Input.isPressed(2) && this.aboutTimer == 0) {
                  this.aboutStep = 1;
                  this.aboutTimer = 3;
               } else if (Input.isPressed(3) && this.aboutTimer == 0) {
                  this.aboutStep = -1;
                  this.aboutTimer = 3;
               } else {
                  this.aboutStep = 0;
               }

               if (this.aboutStep != 0) {
                  ++this.aboutTimer;
                  this.aboutRedraws = 2;
               } else {
                  this.aboutTimer = 0;
               }

               if (action == 2) {
                  this.mainList.backSteps = 1;
               }
         }
      }

   }

   public final void paint(Graphics graphics) {
      if (!this.exiting) {
         graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         if (!tutorialDone) {
            if (tutorialStep == 0) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
               Utils.drawText("游戏中操作统一如下", 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth("游戏中操作统一如下")) / 2, 10);
               // Skipping the text on every fifth tick makes the prompt blink.
               if (this.tick % 5 != 0) {
                  Utils.drawText("请点击(确定)继续", 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth("请点击(确定)继续")) / 2, 80);
               }

               graphics.setColor(13421772);
               // The grey box covers the lower-left half of the screen; step 1 draws the same box
               // over the lower-right half.
               graphics.fillRect(1, Config.screenHeight - 61, Config.screenWidth / 2 - 10, 60);
               graphics.setColor(0);
               Utils.drawText("(左下)区域为(确定)", 96, 0, 99, graphics, 10, 270);
            } else if (tutorialStep == 1) {
               graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
               Utils.drawText("游戏中操作统一如下", 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth("游戏中操作统一如下")) / 2, 10);
               if (this.tick % 5 != 0) {
                  Utils.drawText("请点击(取消)继续", 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth("请点击(取消)继续")) / 2, 80);
               }

               graphics.setColor(13421772);
               graphics.fillRect(Config.screenWidth / 2 + 10, Config.screenHeight - 61, Config.screenWidth / 2 - 11, 60);
               graphics.setColor(0);
               Utils.drawText("(右下)区域为(取消)", 96, 0, 99, graphics, Config.screenWidth / 2 + 12, 270);
            }
         } else if (!soundChosen && tutorialDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            if (this.tick % 5 != 0 && Config.touchScreen && !Config.hasKeys) {
               String keyHint = "按手机(方向键)移动选择光标";
               String touchHint = "按屏幕(左下)区域(确定)";
               Utils.drawText(keyHint, 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth(keyHint)) / 2, 200);
               Utils.drawText(touchHint, 240, 0, 99, graphics, (Config.screenWidth - Utils.stringWidth(touchHint)) / 2, 230);
            }

            // The menu is drawn inside the clip or the offset translation, and the matching branch
            // below undoes it.
            if (Config.useClipping) {
               Config.beginClip(graphics);
            } else if (Config.offsetEnabled) {
               graphics.translate(Config.offsetX, Config.offsetY);
            }

            this.soundList.paint(this, graphics);
            if (Config.useClipping) {
               Config.endClip(graphics);
            } else if (Config.offsetEnabled) {
               graphics.translate(-Config.offsetX, -Config.offsetY);
            }

         } else {
            // The main menu draws on white. Background and flowers are painted before the offset
            // translation, so they use untranslated screen coordinates.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            if (Config.useClipping) {
               Config.beginClip(graphics);
            }

            if (this.showBackground) {
               this.paintBackground(graphics);
               this.paintFlowers(graphics);
            }

            if (Config.offsetEnabled) {
               graphics.translate(Config.offsetX, Config.offsetY);
            }

            this.mainList.paint(this, graphics);
            if (Config.useClipping) {
               Config.endClip(graphics);
            } else if (Config.offsetEnabled) {
               graphics.translate(-Config.offsetX, -Config.offsetY);
            }
         }
      }
   }

   private void paintBackground(Graphics graphics) {
      int page = this.mainList.pageId(this.mainList.level);
      // The help page paints its own full-screen black backdrop, so the title image is skipped
      // there.
      if (page == 2) {
         return;
      }
      Assets.getSprite("titleBack").draw(graphics, 0, 0);
   }

   /**
    * Called back while the menu paints a level. It returns true when it drew that page's content
    * itself: the main page after the sound choice, help or about.
    */
   public final boolean paintOverlay(Graphics graphics, int level) {
      int page = this.mainList.pageId(level);
      int selected;
      int first;
      int i;
      if (soundChosen && page == 0) {
         selected = this.mainList.selectedIndex(0);
         Sprite itemSprite = Assets.getSprite("titleItem");
         first = this.mainList.firstVisible(0);

         // Walks eight entries from the first visible one and wraps once past the end. With 10
         // items and first at 7, i = 5 gives 12, which wraps to 2.
         for(i = 0; i < 8; ++i) {
            int item;
            if ((item = first + i) >= this.mainItems.size()) {
               item -= this.mainItems.size();
            }

            // Only the selected entry gets its sprite frame, taken from itemFrames.
            if (selected == item) {
               itemSprite.draw(graphics, GameConfig.itemFrames[item], 50, 181);
            }
         }

         Sprite arrow = Assets.getSprite("titleArrow");
         int offset;
         // The cycle is arrowDelay + 3 frames long. Example with arrowDelay 5: ticks 0..5 give
         // 0, then 6 gives 1 and 7 gives 2, so the arrows sit still and then step outward by 1 and
         // 2 pixels.
         if ((offset = this.tick % (this.arrowDelay + 3) - this.arrowDelay) < 0) {
            offset = 0;
         }

         // Frames 0 and 1 are the left and right arrows at y 181; the offset pushes them apart.
         arrow.draw(graphics, 0, 27 - offset, 181);
         arrow.draw(graphics, 1, 131 + offset, 181);
         return true;
      } else if (page == 2) {
         this.paintHelpPage(graphics);
         return true;
      } else if (page == 5) {
         this.paintAboutPage(graphics);
         return true;
      } else {
         return false;
      }
   }

   private void paintAboutPage(Graphics graphics) {
      // Undoes the menu's offset translation so the page uses full-screen coordinates; it is
      // restored at the end.
      if (Config.offsetEnabled) {
         graphics.translate(-Config.offsetX, -Config.offsetY);
      }

      int maxLines = Config.screenHeight / Config.lineHeight - 1;
      int textWidth = Config.screenWidth - 7 - this.mainList.margin * 2;
      int boxHeight = Config.screenHeight - 3 - this.mainList.margin * 2;
      int left = this.mainList.margin + 6;
      int top = this.mainList.margin + 2;
      int barX = left + textWidth + 2;
      int visibleLines = boxHeight / Config.lineHeight;
      Graphics canvas = graphics;
      this.aboutRedraws = 1;
      int totalLines;
      if (this.aboutRedraws == 1) {
         canvas.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         canvas.setColor(0);
         canvas.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
         Utils.drawPanel(graphics, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0);
         // drawText's return value is used as totalLines, which bounds the scroll offset and sizes
         // the scroll bar.
         totalLines = Utils.drawText(GameConfig.aboutText, textWidth - 4, -this.aboutOffset, maxLines, canvas, left, top + 4);
      } else {
         totalLines = Utils.drawText(GameConfig.aboutText, textWidth - 4, 99, maxLines, canvas, left, top + 4);
      }

      // Same one-line-per-press stepping and clamping as paintHelpPage, applied to aboutOffset.
      if (this.aboutTimer > 3) {
         this.aboutOffset += this.aboutStep;
         // The offset stays between visibleLines - totalLines and 0; with 30 lines and 19 visible,
         // that is -11 to 0.
         if (this.aboutOffset < visibleLines - totalLines) {
            this.aboutOffset = visibleLines - totalLines;
         }

         if (this.aboutOffset > 0) {
            this.aboutOffset = 0;
         }

         this.aboutTimer = 1;
      }

      if (this.aboutRedraws == 1) {
         canvas.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         canvas.setColor(5136000);
         canvas.fillRect(barX - 5, top, 3, boxHeight);
         canvas.setColor(9279140);
         // Thumb position and length use the same proportions as in paintHelpPage, with
         // aboutOffset in place of helpOffset.
         int barOffset = -this.aboutOffset * boxHeight / totalLines;
         int barLength = visibleLines * boxHeight / totalLines;
         if (Math.abs(barOffset + barLength - boxHeight) < 2) {
            barLength = boxHeight - barOffset;
         }

         canvas.fillRect(barX - 5, top + barOffset, 3, barLength);
      }

      Utils.drawPanelOutline(graphics, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0, 0);
      if (this.aboutRedraws > 0) {
         --this.aboutRedraws;
      }

      if (Config.offsetEnabled) {
         graphics.translate(Config.offsetX, Config.offsetY);
      }

   }

   private void paintHelpPage(Graphics graphics) {
      if (Config.offsetEnabled) {
         graphics.translate(-Config.offsetX, -Config.offsetY);
      }

      // Example: screenHeight 320, lineHeight 16 and margin 5 give maxLines 19, boxHeight 307 and
      // visibleLines 307 / 16 = 19.
      int maxLines = Config.screenHeight / Config.lineHeight - 1;
      int textWidth = Config.screenWidth - 7 - this.mainList.margin * 2;
      int boxHeight = Config.screenHeight - 3 - this.mainList.margin * 2;
      int left = this.mainList.margin + 6;
      int top = this.mainList.margin + 2;
      int barX = left + textWidth + 2;
      int visibleLines = boxHeight / Config.lineHeight;
      Graphics canvas = graphics;
      this.helpRedraws = 1;
      int totalLines;
      if (this.helpRedraws == 1) {
         canvas.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         canvas.setColor(0);
         canvas.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
         Utils.drawPanel(graphics, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0);
         totalLines = Utils.drawText(this.helpText, textWidth - 4, -this.helpOffset, maxLines, canvas, left, top + 4);
      } else {
         totalLines = Utils.drawText(this.helpText, textWidth - 4, 99, maxLines, canvas, left, top + 4);
      }

      // Scrolling is applied here rather than in handleInput because totalLines is only known
      // after drawText has run. Setting the timer to 1 leaves it non-zero, so handleInput cannot
      // start a new step on the next frame.
      if (this.helpTimer > 3) {
         this.helpOffset += this.helpStep;
         // Clamps the lower limit first, then the upper; when the text fits in the box, the second
         // check wins and the offset stays 0.
         if (this.helpOffset < visibleLines - totalLines) {
            this.helpOffset = visibleLines - totalLines;
         }

         if (this.helpOffset > 0) {
            this.helpOffset = 0;
         }

         this.helpTimer = 1;
      }

      if (this.helpRedraws == 1) {
         canvas.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         canvas.setColor(5136000);
         canvas.fillRect(barX - 5, top, 3, boxHeight);
         canvas.setColor(9279140);
         // The thumb is scaled by visible and total lines. With boxHeight 307, 30 lines and offset
         // -11, barOffset is 112 and barLength 194. They end at 306, within 2 of 307, so the
         // length is stretched to 195 to reach the bottom after integer rounding.
         int barOffset = -this.helpOffset * boxHeight / totalLines;
         int barLength = visibleLines * boxHeight / totalLines;
         if (Math.abs(barOffset + barLength - boxHeight) < 2) {
            barLength = boxHeight - barOffset;
         }

         canvas.fillRect(barX - 5, top + barOffset, 3, barLength);
      }

      // The outline is drawn last, on top of the text and the scroll bar.
      Utils.drawPanelOutline(graphics, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0, 0);
      if (this.helpRedraws > 0) {
         --this.helpRedraws;
      }

      if (Config.offsetEnabled) {
         graphics.translate(Config.offsetX, Config.offsetY);
      }

   }

   /**
    * Only level 0 or the menu's current level can be entered.
    */
   public final boolean canEnter(int level) {
      return level == 0 || level == this.mainList.level;
   }

   /**
    * Per-entry callback from the menu. Only the slot page adds anything: the saved play time, 65
    * pixels to the right of the slot name.
    */
   public final void drawEvent(Graphics graphics, int level, Object item, int slot, int x, int y) {
      int page = this.mainList.pageId(this.mainList.level);
      switch (page) {
         case 0:
            break;
         case 1:
            // A slot whose recorded time is zero or less shows its name only.
            if (this.game.recordTimes[slot + 1] > 0L) {
               Utils.drawText(this.slotLabels[slot], 104, 0, 9, graphics, x + 65, y);
            }
         default:
            break;
      }

   }

   private void paintFlowers(Graphics graphics) {
      this.flowerA.paint(graphics);
      this.flowerB.paint(graphics);
      this.flowerC.paint(graphics);
   }

   private void updateFlowers() {
      this.flowerA.update();
      this.flowerB.update();
      this.flowerC.update();
   }

   /**
    * One falling, animated sprite on the title background. init and reset place it by kind, update
    * moves it each frame, and it respawns once it leaves the screen.
    */
   private static class Flower {
      public Sprite sprite = Assets.getSprite("flower");
      private int x;
      private int y;
      private int frames = 0;
      private int state;
      private int kind;
      private int wait;

      public final void init(int kind) {
         this.kind = kind;
         switch(this.kind) {
            case 0:
               // Kind 0 appears on the right half, a quarter to half of the way down the screen;
               // kinds 1 and 2 start above the top edge at different horizontal ranges.
               this.x = Utils.randomRange(Config.screenWidth, Config.screenWidth / 2);
               this.y = Utils.randomRange(Config.screenHeight / 4, Config.screenHeight / 2);
               break;
            case 1:
               this.x = Utils.randomRange(Config.screenWidth / 4 * 3, Config.screenWidth / 4 * 5);
               this.y = -Utils.randomRange(0, Config.screenWidth / 4);
               break;
            case 2:
               this.x = Utils.randomRange(Config.screenWidth / 4, Config.screenWidth / 4 * 3);
               this.y = -Utils.randomRange(0, Config.screenWidth / 4);
         }

         this.wait = 0;
         this.state = 0;
         this.frames = 0;
      }

      /**
       * Respawn repeats init's placement for the stored kind and restarts the frame counter and
       * state.
       */
      private void reset() {
         switch(this.kind) {
            case 0:
               this.x = Utils.randomRange(Config.screenWidth, Config.screenWidth / 2);
               this.y = Utils.randomRange(Config.screenHeight / 4, Config.screenHeight / 2);
               break;
            case 1:
               this.x = Utils.randomRange(Config.screenWidth / 4 * 3, Config.screenWidth / 4 * 5);
               this.y = -Utils.randomRange(0, Config.screenWidth / 4);
               break;
            case 2:
               this.x = Utils.randomRange(Config.screenWidth / 4, Config.screenWidth / 4 * 3);
               this.y = -Utils.randomRange(0, Config.screenWidth / 4);
         }

         this.state = 0;
         this.frames = 0;
         this.wait = 0;
      }

      public final void paint(Graphics graphics) {
         // state doubles as the sprite frame, so the drawn image matches the drift direction.
         this.sprite.draw(graphics, this.state, this.x, this.y);
      }

      public final void update() {
         if (this.wait-- > 0) {
         } else {
            ++this.frames;
            switch(this.kind) {
               case 0:
                  // The checks run in order, so multiples of 13 always win. Frame 26 gives state
                  // 2, frame 46 gives state 1, frame 33 gives state 0, and frame 39 gives state 2.
                  // Kind 1 uses 36 instead of 33.
                  if (this.frames % 13 == 0) {
                     this.state = 2;
                  } else if (this.frames % 23 == 0) {
                     this.state = 1;
                  } else if (this.frames % 33 == 0) {
                     this.state = 0;
                  }
                  break;
               case 1:
                  if (this.frames % 13 == 0) {
                     this.state = 2;
                  } else if (this.frames % 23 == 0) {
                     this.state = 1;
                  } else if (this.frames % 36 == 0) {
                     this.state = 0;
                  }
                  break;
               case 2:
                  if (this.frames % 13 == 0) {
                     this.state = 2;
                  } else if (this.frames % 23 == 0) {
                     this.state = 1;
                  } else if (this.frames % 33 == 0) {
                     this.state = 0;
                  }
            }

            // the state picks the drift direction
            switch(this.state) {
               // State 0 moves 1 left and 2 down, state 1 moves 2 left and 1 down, and state 2
               // moves 1 left and 1 down.
               case 0:
                  --this.x;
                  this.y += 2;
                  break;
               case 1:
                  this.x -= 2;
                  ++this.y;
                  break;
               case 2:
                  --this.x;
                  ++this.y;
            }

            // A flower respawns once it is more than 5 pixels past the left edge or 20 pixels
            // below the bottom.
            if (this.x < -5 || this.y > Config.screenHeight + 20) {
               this.reset();
            }

         }
      }
   }
}
