/*
 * Shows a black end screen with a centered white message chosen by whether the first party member
 * is dead, then after two seconds runs the "reset" script. onActiveChanged must run before update
 * and paint, because it sets result and restarts timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndingScreen extends Screen {
    // 0 = 游戏结束(败北) 1 = 游戏通关(胜利)
    private int result;
    
	private int timer;

    public EndingScreen(Game2 game) {
        super(game);
    }

    public final void onActiveChanged(boolean active) {
        Music.stop();
        if (active) {
            this.timer = 0;
            Actor actor;
            // Only element 0 of the party decides the outcome: a dead first member gives result 0
            // (the defeat message) and a living one gives result 1.
            if((actor = (Actor)this.game.party.elementAt(0)).dead) {
            	this.result = 0;
            }
            if(!actor.dead) {
            	this.result = 1;
            }
        }
    }

    public final void update() {

        // The test is for equality, so the reset script runs once, on the tick where timer reaches
        // exactly twice ticksPerSecond, for example tick 40 at 20 ticks per second.
        if(result == 0 && timer == Config.ticksPerSecond * 2) {
        	this.game.runScript(new String[]{"reset"}, true);
        }
        if(result == 1 && this.timer == Config.ticksPerSecond * 2) {
        	this.game.runScript(new String[]{"reset"}, true);
        }
        this.timer++;
    }

    public final void paint(Graphics graphics) {
        if(Config.useClipping) {
            Config.beginClip(graphics);
        }
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        if(this.result == 0) {
        	graphics.setColor(0xFFFFFF);
        	String message = "游戏结束";
            graphics.drawString(message, (Config.screenWidth - Utils.stringWidth(message)) / 2, (Config.screenHeight - Config.lineGap) / 2, 0);
        }
        if(this.result == 1) {
        	graphics.setColor(0xFFFFFF);
        	String message = "游戏通关";
            graphics.drawString(message, (Config.screenWidth - Utils.stringWidth(message)) / 2, (Config.screenHeight - Config.lineGap) / 2, 0);

        }
        if(Config.useClipping) {
            Config.endClip(graphics);
        }
    }
}
