/*
 * Shows three splash images from /other.bin one after another, each centered on a white screen,
 * then runs the script command "stage" with arguments 0 and 1. The images are loaded when the
 * screen becomes active and unloaded when it stops being active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends Screen {
    private int elapsed;
    private int index;
    private String[] imageNames = {
        "other_0", 
        "other_1", 
        "other_2"
    };

    public IntroScreen(Game2 game) {
        super(game);
    }

    public final void onActiveChanged(boolean active) {
        int i;
        if(active) {
            for(i = 0; i < this.imageNames.length; i++) {
                Assets.load("/other.bin", imageNames[i]);
            }
            this.index = 0;
            this.elapsed = 0;
            return;
        } else {
            for(i = 0; i < this.imageNames.length; i++) {
                Assets.unload(imageNames[i]);
            }
        }
    }

    public final void update() {
        // The last image (index 2) stays for four seconds and the others for two. The test is
        // strict, so at 20 ticks per second an image changes once elapsed reaches 41.
        int seconds = this.index == 2 ? 4 : 2;
        if(this.elapsed > Config.ticksPerSecond * seconds) {
            if(index < this.imageNames.length - 1) {
                index++;
                this.elapsed = 0;
            } else {
                // index never moves past the last image, so this branch is taken on every later
                // update while the screen stays active.
                this.game.runScript(new String[]{"stage", "0", "1"}, false);
            }
        }
        elapsed++;
    }

    public final void paint(Graphics graphics) {
        if(Config.useClipping) {
            Config.beginClip(graphics);
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        Sprite sprite = Assets.getSprite(this.imageNames[this.index]);
        sprite.draw(graphics, (Config.screenWidth - sprite.getWidth()) / 2, (Config.screenHeight - sprite.getHeight()) / 2);

        if(Config.useClipping) {
            Config.endClip(graphics);
        }
    }
}
