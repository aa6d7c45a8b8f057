/*
 * Runs the story side of a mission: a numbered state machine reads the current task line, split
 * into fields, to spawn cars and enemies, wait for the player to reach markers, hold talk scenes
 * and check each goal before it moves on to the next task or chapter. Talk lines are revealed
 * letter by letter in a bubble beside a sliding face, and chapter changes show a sliding image
 * with a text below it. Through its MIDlet constructor the same class also runs a timed splash: it
 * decrypts and verifies a packed resource, shows the image inside it, and after a fixed count of
 * frames raises a static flag that several static helpers check before they return real values.
 * The story methods expect graphics, camera, player, cars, cows, boss and cursor to be set from
 * outside before use.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import main.Midlet;

/**
 * Extends the full-screen canvas base so the splash can draw on the whole display; Runnable lets
 * start2 drive the splash frame loop on its own thread.
 */
public final class StoryScreen extends FullCn implements Runnable {
    
    /**
     * Animation drawn over the meeting marker while it shows; only the sprite-array constructor
     * loads it.
     */
    private AnimatedSprite effect;

    /**
     * Reads task lines and conversation lines; its static chapter, level and tasks fields hold the
     * story position that this class reads and advances.
     */
    private ScriptLoader loader;
    /**
     * Each story paint method draws through it and reads its font for the character width, so it
     * must be set before any of them runs.
     */
    Graphics graphics;
    MapCamera camera;
    Car[] cars;
    PlayerUnit player;
    Cow[] cows;
    Boss boss;
    /**
     * Index 0 is the meeting marker shown in steps 0 to 2, index 1 the goal marker used from step
     * 3 on.
     */
    private AnimatedSprite[] sprites;
    private Sprite faceSprite;
    private Sprite talkBubble;
    public Sprite stageSprite;
    /**
     * Bobbing cursor shown once a page of text is complete; setupTalkBubble and paintChangeStage
     * position it, so it must exist before either runs.
     */
    Sprite cursor;
    /**
     * blinkTick counts frames here; with blinkInterval at 3 it fires on every fourth call.
     */
    private byte blinkCount;
    private byte blinkInterval;
    
    /**
     * Set when a talk scene starts in step 1, 4 or 7; runStep then holds in the following step
     * until another caller clears it.
     */
    public boolean waiting;
    private String[] stageTexts;
    /**
     * Current state of runStep, 0 to 9; step 9 loads the next task and sets it back to 0.
     */
    public byte step;
    private String currentLine;
    /**
     * The 22 space-separated values of the current task line, filled by splitLine; the indices
     * read below include 3 and 4 for the goal position, 6 for car deliveries, 11 and 12 for an
     * area, 18 for boss health and 19 to 21 for the meeting marker.
     */
    public String[] fields;
    /**
     * Counts rival-car deliveries in step 3 against fields[6]; reset when the count is met or by
     * resetHits.
     */
    public byte hitCount;
    public boolean failed;
    public boolean succeeded;
    private String currentText;
    /**
     * Characters of the current text from its first shown index on; drawChars reads them and
     * revealText compares its count with their length.
     */
    private char[] visibleChars;
    /**
     * True when the face slides in from the left; it also puts the mirrored bubble in the right
     * corner.
     */
    private boolean faceOnLeft;
    public boolean textActive;
    private byte charsPerLine;
    private byte charWidth;
    /**
     * Pixels the face still has to travel; paintScene halves it each frame.
     */
    private int faceOffset;
    private boolean cursorUp;
    /**
     * Raised by step 9 when a new chapter begins and cleared by advanceText once a text has been
     * fully shown and dismissed.
     */
    public static boolean stageChanged;
    public boolean textDone;
    /**
     * True while a full page or the whole text is shown; revealText adds no characters until
     * advanceText clears it.
     */
    private boolean lineFinished;
    /**
     * revealStart is the index of the first character on the page shown and revealed the index
     * just past the last one drawn; both are bytes, so texts must stay under 128 characters.
     */
    private byte revealStart;
    private byte revealed;
    /**
     * reachedEdge and centered mark the two phases of the stage image slide in paintChangeStage.
     */
    private boolean reachedEdge;
    private boolean centered;
    
    
    /**
     * Story constructor: sprites[0] and sprites[1] are the markers updateSprites draws, and the
     * eff11 animation is drawn on top of the first.
     */
    public StoryScreen(AnimatedSprite[] sprites) {
        blinkInterval = 3;
        // Six chapter-change texts; paintChangeStage picks index 0 when the player has died or
        // lost all morale, otherwise the chapter minus one.
        stageTexts = new String[]{"\u5728\u6697\u5df7\u5167\uff0c\u6d69\u6771\u72fc\u72fd\u7684\u7671\u5750\u5728\u5730\u4e0a\uff0c\u5168\u8eab\u639b\u6eff\u50b7\u75d5\uff0c\u4f3c\u4e4e\u5c0d\u65bc\u81ea\u5df1\u7684\u5931\u6557\u76f8\u7576\u61ca\u60f1\u3002", 
                                "\u6e2c\u8a66\u4efb\u52d9\u4e2d\uff0c\u6d69\u6771\u5f88\u9806\u5229\u7684\u9054\u6210\u4efb\u52d9\uff0c\u4e5f\u901a\u904e\u5e6b\u6d3e\u7684\u6e2c\u9a57\u3002\u800c\u4ed6\u5fc3\u4e2d\u5c0d\u65bc\u5e6b\u6d3e\u7684\u6210\u898b\u662f\u5426\u6709\u6539\u8b8a\u5462\uff1f\u9019\u5c0d\u4ed6\u4e4b\u5f8c\u7684\u767c\u5c55\u662f\u597d\u9084\u662f\u58de\u5462\uff1f", 
                                "\u80a5\u4f6c\u70ba\u4e86\u4fdd\u4f4f\u4e00\u547d\uff0c\u4fbf\u5c07\u4ed6\u6240\u77e5\u9053\u7684\u90fd\u544a\u8a34\u6d69\u6771\uff0c\u4e5f\u7b54\u61c9\u5e6b\u6d69\u6771\u627e\u5230\u8776\u59d0\u3002\u4f46\u4e00\u5fc3\u53ea\u60f3\u70ba\u5ca9\u5d0e\u5831\u4ec7\u7684\u6d69\u6771\uff0c\u537b\u6c92\u767c\u73fe\u9019\u4ef6\u4e8b\u6709\u8457\u4e0d\u5c0b\u5e38\u7684\u554f\u984c\u5b58\u5728", 
                                "\u807d\u5230\u8776\u59d0\u6240\u8aaa\u7684\u8a71\uff0c\u6d69\u6771\u958b\u59cb\u56de\u60f3\u5f9e\u958b\u59cb\u5230\u73fe\u5728\u6240\u767c\u751f\u7684\u4e8b\u60c5\uff0c\u4f46\u4ed6\u59cb\u7d42\u7406\u4e0d\u51fa\u4e00\u500b\u982d\u7dd2\u4f86\u3002\u4ed6\u6c7a\u5b9a\u9084\u662f\u5148\u53bb\u627e\u8001\u5927\u554f\u500b\u6e05\u695a\u3002", 
                                "\u807d\u5230\u5927\u96bb\u4f6c\u8aaa\u7684\u8a71\u8b93\u6d69\u6771\u9677\u5165\u4e00\u9663\u6df7\u4e82\u3002\u96d6\u7136\u5fc3\u88e1\u61f7\u7591\u904e\u5c0a\u5c3c\u7684\u52d5\u6a5f\uff0c\u4f46\u662f\u5728\u70ba\u5ca9\u5d0e\u5831\u4ec7\u7684\u524d\u63d0\u4e0b\u66ab\u4e14\u5ffd\u8996\u4ed6\uff0c\u537b\u6c92\u60f3\u5230\u9019\u4e00\u5207\u7adf\u662f\u5ca9\u5d0e\u7684\u8a08\u8b00\u3002\u6d69\u6771\u9ed8\u9ed8\u96e2\u958b\u4e86\u7e3d\u90e8\uff0c\u601d\u7d22\u8457\u9019\u4e00\u5207\u7684\u59cb\u672b\u3002\u5c31\u5728\u4ed6\u96e2\u958b\u7684\u540c\u6642\uff0c\u6709\u500b\u4eba\u8d70\u9032\u4e86\u7e3d\u90e8\u3002",
                                "\u5728\u7d05\u661f\u5e6b\u7684\u8001\u5927\u6d2a\u723a\u6b7b\u5f8c\uff0c\u53c8\u64ca\u9000\u4e86\u5176\u4ed6\u5165\u4fb5\u7684\u5e6b\u6d3e\uff0c\u6d69\u6771\u5df2\u7d93\u662f\u9019\u4e00\u5e36\u5e6b\u6d3e\u88e1\u6700\u5f37\u7684\u4eba\u7269\u3002\u88ab\u4ed6\u64ca\u6557\u7684\u5404\u500b\u5e6b\u6d3e\u52e2\u529b\u7d1b\u7d1b\u6295\u9760\u8f38\u8aa0\uff0c\u4f7f\u6d69\u6771\u9806\u7406\u6210\u7ae0\u7576\u4e0a\u4e86\u7d05\u661f\u5e6b\u7684\u8001\u5927\u3002\u73fe\u5728\u7684\u7d05\u661f\u5e6b\uff0c\u5df2\u7d93\u6bd4\u4ee5\u5f80\u66f4\u52a0\u58ef\u5927\uff0c\u6210\u70ba\u4eba\u4eba\u754f\u61fc\u7684\u5f37\u5927\u52e2\u529b\u3002"};
        // Sized for the 22 pieces splitLine cuts from each task line.
        fields = new String[22];
        this.loader = new ScriptLoader();
        this.sprites = sprites;
        effect = AnimatedSprite.load("eff11", "/newsprite/");
    }
    
    /**
     * Leaves sprites and effect unset, so updateSprites, getSpriteX and getSpriteY need the other
     * constructor.
     */
    public StoryScreen() {
        blinkInterval = 3;
        stageTexts = new String[]{"\u5728\u6697\u5df7\u5167\uff0c\u6d69\u6771\u72fc\u72fd\u7684\u7671\u5750\u5728\u5730\u4e0a\uff0c\u5168\u8eab\u639b\u6eff\u50b7\u75d5\uff0c\u4f3c\u4e4e\u5c0d\u65bc\u81ea\u5df1\u7684\u5931\u6557\u76f8\u7576\u61ca\u60f1\u3002", 
                                "\u6e2c\u8a66\u4efb\u52d9\u4e2d\uff0c\u6d69\u6771\u5f88\u9806\u5229\u7684\u9054\u6210\u4efb\u52d9\uff0c\u4e5f\u901a\u904e\u5e6b\u6d3e\u7684\u6e2c\u9a57\u3002\u800c\u4ed6\u5fc3\u4e2d\u5c0d\u65bc\u5e6b\u6d3e\u7684\u6210\u898b\u662f\u5426\u6709\u6539\u8b8a\u5462\uff1f\u9019\u5c0d\u4ed6\u4e4b\u5f8c\u7684\u767c\u5c55\u662f\u597d\u9084\u662f\u58de\u5462\uff1f", 
                                "\u80a5\u4f6c\u70ba\u4e86\u4fdd\u4f4f\u4e00\u547d\uff0c\u4fbf\u5c07\u4ed6\u6240\u77e5\u9053\u7684\u90fd\u544a\u8a34\u6d69\u6771\uff0c\u4e5f\u7b54\u61c9\u5e6b\u6d69\u6771\u627e\u5230\u8776\u59d0\u3002\u4f46\u4e00\u5fc3\u53ea\u60f3\u70ba\u5ca9\u5d0e\u5831\u4ec7\u7684\u6d69\u6771\uff0c\u537b\u6c92\u767c\u73fe\u9019\u4ef6\u4e8b\u6709\u8457\u4e0d\u5c0b\u5e38\u7684\u554f\u984c\u5b58\u5728", 
                                "\u807d\u5230\u8776\u59d0\u6240\u8aaa\u7684\u8a71\uff0c\u6d69\u6771\u958b\u59cb\u56de\u60f3\u5f9e\u958b\u59cb\u5230\u73fe\u5728\u6240\u767c\u751f\u7684\u4e8b\u60c5\uff0c\u4f46\u4ed6\u59cb\u7d42\u7406\u4e0d\u51fa\u4e00\u500b\u982d\u7dd2\u4f86\u3002\u4ed6\u6c7a\u5b9a\u9084\u662f\u5148\u53bb\u627e\u8001\u5927\u554f\u500b\u6e05\u695a\u3002", 
                                "\u807d\u5230\u5927\u96bb\u4f6c\u8aaa\u7684\u8a71\u8b93\u6d69\u6771\u9677\u5165\u4e00\u9663\u6df7\u4e82\u3002\u96d6\u7136\u5fc3\u88e1\u61f7\u7591\u904e\u5c0a\u5c3c\u7684\u52d5\u6a5f\uff0c\u4f46\u662f\u5728\u70ba\u5ca9\u5d0e\u5831\u4ec7\u7684\u524d\u63d0\u4e0b\u66ab\u4e14\u5ffd\u8996\u4ed6\uff0c\u537b\u6c92\u60f3\u5230\u9019\u4e00\u5207\u7adf\u662f\u5ca9\u5d0e\u7684\u8a08\u8b00\u3002\u6d69\u6771\u9ed8\u9ed8\u96e2\u958b\u4e86\u7e3d\u90e8\uff0c\u601d\u7d22\u8457\u9019\u4e00\u5207\u7684\u59cb\u672b\u3002\u5c31\u5728\u4ed6\u96e2\u958b\u7684\u540c\u6642\uff0c\u6709\u500b\u4eba\u8d70\u9032\u4e86\u7e3d\u90e8\u3002",
                                "\u5728\u7d05\u661f\u5e6b\u7684\u8001\u5927\u6d2a\u723a\u6b7b\u5f8c\uff0c\u53c8\u64ca\u9000\u4e86\u5176\u4ed6\u5165\u4fb5\u7684\u5e6b\u6d3e\uff0c\u6d69\u6771\u5df2\u7d93\u662f\u9019\u4e00\u5e36\u5e6b\u6d3e\u88e1\u6700\u5f37\u7684\u4eba\u7269\u3002\u88ab\u4ed6\u64ca\u6557\u7684\u5404\u500b\u5e6b\u6d3e\u52e2\u529b\u7d1b\u7d1b\u6295\u9760\u8f38\u8aa0\uff0c\u4f7f\u6d69\u6771\u9806\u7406\u6210\u7ae0\u7576\u4e0a\u4e86\u7d05\u661f\u5e6b\u7684\u8001\u5927\u3002\u73fe\u5728\u7684\u7d05\u661f\u5e6b\uff0c\u5df2\u7d93\u6bd4\u4ee5\u5f80\u66f4\u52a0\u58ef\u5927\uff0c\u6210\u70ba\u4eba\u4eba\u754f\u61fc\u7684\u5f37\u5927\u52e2\u529b\u3002"};
        fields = new String[22];
        this.loader = new ScriptLoader();
    }
    
    /**
     * Loads the chapter's task list when tasks is null, as after step 9 ends a chapter, then cuts
     * the line at ScriptLoader.level at its first 21 spaces into 22 fields. The line must hold at
     * least 21 spaces; with fewer, indexOf gives -1 and substring throws. For example "a b c ..."
     * gives fields[0] = "a" and fields[1] = "b", and fields[21] takes everything after the 21st
     * space, further spaces included.
     */
    public final void splitLine() {
        int[] sp = new int[21];
        if (ScriptLoader.tasks == null) {
            this.loader.loadTasks(ScriptLoader.chapter);
        }
		
        this.currentLine = ScriptLoader.tasks[ScriptLoader.level];
        // sp[k] is the position of space number k+1; each search starts just past the space before
        // it.
        for (byte k = 0; k < sp.length; k++) {
            if (k == 0) {
                sp[k] = this.currentLine.indexOf(" ");
            } else {
                sp[k] = this.currentLine.indexOf(" ", sp[k - 1] + 1);
            }
        }
        // Field k lies between space k-1 and space k; the first starts at 0 and the last runs to
        // the end of the line.
        for (byte k = 0; k < this.fields.length; k++) {
            if (k == 0) {
                this.fields[k] = this.currentLine.substring(0, sp[k]);
            } else if (k != this.fields.length - 1) {
                this.fields[k] = this.currentLine.substring(sp[k - 1] + 1, sp[k]);
            } else if (k == this.fields.length - 1) {
                this.fields[k] = this.currentLine.substring(sp[k - 1] + 1);
            }
            System.out.println(this.fields[k]);
        }
        System.out.println("*****************************");
    }
    
    /**
     * Advances the mission by one state per call, or two when a talk is skipped, and is meant to
     * run once a frame. Steps 0 to 2 set up spawns and wait for the meeting talk, 3 checks arrival
     * or deliveries, 4 and 5 hold an optional mid-mission talk, 6 checks the goal, 7 and 8 hold a
     * closing talk on a chapter's last task, and 9 loads the next task.
     */
    public final void runStep() {
        switch(this.step) {
            case 0: 
                // A positive fields[6] sends that many rival cars in at 420,700. A fields[11] other
                // than -1 sets out fields[9] enemies in an area fields[11] wide and fields[12] high.
                if (Integer.parseInt(this.fields[6]) > 0) {
                    this.camera.setUpSpawns(Byte.parseByte(this.fields[6]), 1, 420, 700);
                }
                if (Integer.parseInt(this.fields[11]) != -1) {
                    this.camera.setUpSpawns((byte) Integer.parseInt(this.fields[9]), 3, Integer.parseInt(this.fields[3]), Integer.parseInt(this.fields[4]), Integer.parseInt(this.fields[11]), Integer.parseInt(this.fields[12]));
                }
                
                // A non-zero fields[18] is the boss's maximum health; the boss goes to the centre
                // of the area at fields[3], fields[4] sized fields[11] by fields[12], e.g. 100,200
                // with 60 by 40 gives 130,220. Chapter 5 task 4 passes true to updateBossSprite,
                // every other task false, and without a boss it is parked at -10,-10.
                if (Integer.parseInt(this.fields[18]) != 0) {
                    System.out.println(ScriptLoader.chapter + " + " + ScriptLoader.level);
                    if(ScriptLoader.chapter == 5 && ScriptLoader.level == 4) {
                        this.boss.updateBossSprite(true);
                    } else {
                        this.boss.updateBossSprite(false);
                    }
                    this.boss.resetState();
                    this.boss.setPosition(Integer.parseInt(this.fields[3]) + Integer.parseInt(this.fields[11])/2, Integer.parseInt(this.fields[4]) + Integer.parseInt(this.fields[12])/2);
                    this.boss.setMaxHp(Integer.parseInt(this.fields[18]));
                    
                } else {
                    this.boss.setPosition(-10, -10);
                }  
                this.step++;
                break;
            case 1:
                // A fields[19] of -1 means there is no meeting marker, so the talk starts at once.
                // Otherwise the player's current frame must touch sprites[0]'s box widened by 5
                // pixels on each side, with the player position offset by the camera just as the
                // marker's is.
                if (Integer.parseInt(this.fields[19]) != -1) {
                    if (this.player.sprites[this.player.spriteIndex].getCurrentFrame().hitsBox(this.sprites[0].x - 5, this.sprites[0].y - 5, this.sprites[0].getWidth() + 10, this.sprites[0].getHeight() + 10, this.camera.getCameraX() + this.player.x, this.camera.getCameraY() + this.player.y)) {
                        this.step++;
                        this.waiting = true;
			// Starts the talk music; waiting keeps runStep in step 2 until it is cleared.
			main.MainCanvas.soundPlayer.play("/sound/talk.mid", "audio/midi", 1, true);
                    }
                } else {
                    this.step++;
                    this.waiting = true;
                    main.MainCanvas.soundPlayer.play("/sound/talk.mid", "audio/midi", 1, true);
                }
                break;
            case 2:
		if (this.waiting == false) {
                    this.step++;
		}
		break;
            case 3: 
                // A goal x of -1 means nothing has to be reached, so step 3 passes at once.
                // fields[6] of 0 asks for the boarded car to be driven onto the goal marker, -1
                // falls through to the area of fields[11] by fields[12] or, with no area, to the
                // marker's own box, and any other value is a number of rival cars to deliver.
                if (Integer.parseInt(this.fields[3]) != -1) {
                    if (Integer.parseInt(this.fields[6]) != -1) {
                        if (Integer.parseInt(this.fields[6]) == 0) {
                            if (this.player.boardedCar != -1) {
                                if (this.cars[this.player.boardedCar].frames[this.cars[this.player.boardedCar].modelIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, this.sprites[1].getWidth(), this.sprites[1].getHeight(), this.camera.getCameraX() + this.cars[this.player.boardedCar].posX, this.camera.getCameraY() + this.cars[this.player.boardedCar].posY)) {
                                    this.step++;
                                    // The car is deactivated before leaveCar so that it is not
                                    // counted again on the next call.
                                    this.cars[this.player.boardedCar].active = false;
                                    this.player.leaveCar(this.cars[this.player.boardedCar]);
                                    break;
                                }
                            }
                        } else {
                            System.out.println(this.camera.rivalSlots);
                            if (this.player.boardedCar != -1 && this.cars[this.player.boardedCar].isRival) {
                                if (this.cars[this.player.boardedCar].frames[this.cars[this.player.boardedCar].modelIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, this.sprites[1].getWidth(), this.sprites[1].getHeight(), this.camera.getCameraX() + this.cars[this.player.boardedCar].posX, this.camera.getCameraY() + this.cars[this.player.boardedCar].posY)) {
                                    // With fields[6] at 3, three separate rival cars must be
                                    // delivered; each one raises camera.rivalSlots and is
                                    // deactivated, and the third moves on to step 4 and resets the
                                    // count.
                                    this.hitCount++;
                                    this.camera.rivalSlots++;                               
                                    if (Integer.parseInt(this.fields[6]) <= this.hitCount) {
                                        this.step++;
                                        this.hitCount = 0;
                                    }
                                    this.cars[this.player.boardedCar].active = false;
                                    this.player.leaveCar(this.cars[this.player.boardedCar]);
                                    break;
                                }
                            }
                        }
                    } else if (Integer.parseInt(this.fields[11]) != -1) {
                        if (this.player.sprites[this.player.spriteIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, Integer.parseInt(this.fields[11]), Integer.parseInt(this.fields[12]), this.camera.getCameraX() + this.player.x, this.camera.getCameraY() + this.player.y)) {
                            this.step++;
                        }
                    } else if (this.player.sprites[this.player.spriteIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, this.sprites[1].getWidth(), this.sprites[1].getHeight(), this.camera.getCameraX() + this.player.x, this.camera.getCameraY() + this.player.y)) {
                        this.step++;
                    }    
                } else {
                    this.step++;
                }
                break;
            case 4:
                // A fields[5] of "Y" starts a talk and moves to step 5 to wait for it; anything
                // else adds two and goes straight to step 6.
                if (this.fields[5].compareTo("Y") == 0) {
                    this.waiting = true;
                    main.MainCanvas.soundPlayer.play("/sound/talk.mid", "audio/midi", 1, true);
                } else {
                    this.waiting = false;
                    this.step++;
                }
                this.step++;
                break;
            case 5:
                if (this.waiting == false) {
                    this.step++;
                }
                break;
            case 6:
                // A fields[13] other than -1 is a character type: touching the goal marker
                // switches the player to it.
                if (Integer.parseInt(this.fields[13]) != -1) {
                    if (this.player.sprites[this.player.spriteIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, this.sprites[1].getWidth(), this.sprites[1].getHeight(), this.camera.getCameraX() + this.player.x, this.camera.getCameraY() + this.player.y)) {
                        this.player.character.setType(Byte.parseByte(this.fields[13]));
                    }
                } 
                // Only the first non-zero goal field counts, in this order: fields[7] hits on
                // foot, fields[8] hits in a car, fields[9] enemies cleared, fields[16] hits while
                // alerted, fields[10] hits as type 3; when all are zero the task succeeds at once.
                // Each hit-count goal raises a player flag while its condition holds and clears it
                // when the count is met.
                if (Integer.parseInt(this.fields[7]) != 0) {
                    if (Integer.parseInt(this.fields[13]) != -1) {
                        // With a type in fields[13], hits count only while the player has that
                        // type and is on foot.
                        if (this.player.character.type == Integer.parseInt(this.fields[13]) && this.player.boardedCar == -1) {
                            this.player.hasBonus = true;
                            // hitCount is clamped to the target, so with a target of 5 and 6 hits
                            // it stores 5.
                            if (this.player.hitCount >= Integer.parseInt(this.fields[7])) {
                                this.player.hasBonus = false;
                                this.player.hitCount = (byte)Integer.parseInt(this.fields[7]);
                                // When failed is set, the state stays at 6 and succeeded is not
                                // raised.
                                if (this.failed) break;
                                this.step++;
                                this.succeeded = true;
                            }
                        } else {
                            this.player.hasBonus = false;
                        }
                    }  else {
                        if (this.player.boardedCar == -1) {
                            this.player.hasBonus = true;
                            if (this.player.hitCount >= Integer.parseInt(this.fields[7])) {
                                this.player.hasBonus = false;
                                this.player.hitCount = (byte) Integer.parseInt(this.fields[7]);
                                if (this.failed) break;
                                this.step++;
                                this.succeeded = true;
                            }
                        } else {
                            this.player.hasBonus = false;
                        }
                    }
                } else if (Integer.parseInt(this.fields[8]) != 0) {
                    if (this.player.boardedCar != -1) {
                        this.player.hasBonus = true;
                        if (this.player.hitCount >= Integer.parseInt(this.fields[8])) {
                            this.player.hasBonus = false;
                            this.player.hitCount = (byte) Integer.parseInt(this.fields[8]);
                            if (this.failed) break;
                            this.step++;
                            this.succeeded = true;
                        }
                    } else {
                        this.player.hasBonus = false;
                    }
                } else if (Integer.parseInt(this.fields[9]) != 0) {
                    // Standing in the area fields[11] wide and fields[12] high at the goal marker
                    // calls updateEnemies.
                    if (this.player.sprites[this.player.spriteIndex].getCurrentFrame().hitsBox(this.sprites[1].x, this.sprites[1].y, Integer.parseInt(this.fields[11]), Integer.parseInt(this.fields[12]), this.camera.getCameraX() + this.player.x, this.camera.getCameraY() + this.player.y)) {
                        this.updateEnemies();
                    } 
                    // The task stays in step 6 while any cow is attacking or, with a boss, while
                    // the boss lives; success needs the loop to reach the last cow, so with an
                    // empty cows array it stays in step 6.
                    if (Integer.parseInt(this.fields[18]) != 0) {
                        for (byte k = 0; k < this.cows.length; k++) {
                            if (this.cows[k].attacking || !this.boss.isDead()) {
                                this.step = 6;
                                return;
                            } else if (k == this.cows.length - 1 && !this.failed) {
                                this.succeeded = true;
                                this.step = 7;
                            }
                        }
                    } else {
                        for (byte k = 0; k < this.cows.length; k++) {
                            if (this.cows[k].attacking) {
                                this.step = 6;
                                return;
                            } else if (k == this.cows.length - 1 && !this.failed) {
                                this.succeeded = true;
                                this.step = 7;
                            }
                        }
                    }
                } else if (Integer.parseInt(this.fields[16]) != 0) {
                    // alerted stays set for the whole task until fields[16] hits are reached.
                    this.player.alerted = true;
                    if (this.player.hitCount >= Integer.parseInt(this.fields[16])) {
                        this.player.alerted = false;
                        this.player.hitCount = (byte)Integer.parseInt(this.fields[16]);
                        if (this.failed) break;
                        this.step++;
                        this.succeeded = true;
                    }
                } else if (Integer.parseInt(this.fields[10]) != 0) {
                    // Hits count here only while the character type is 3, which keeps enraged set.
                    if (this.player.character.type == 3) {
                        this.player.enraged = true;
                        if (this.player.hitCount >= Integer.parseInt(this.fields[10])) {
                            this.player.enraged = false;
                            this.player.hitCount = (byte)Integer.parseInt(this.fields[10]);
                            if (this.failed) break;
                            this.step++;
                            this.succeeded = true;
                        }
                    } else {
                        this.player.enraged = false;
                    }
                } else {
                    // With no goal field set the step advances even when failed is set; only
                    // succeeded is withheld.
                    this.step++;
                    if (this.failed) break;
                    this.succeeded = true;
                }
                break;
            case 7:
                // Only a chapter's last task has a closing talk; any other task adds two and goes
                // straight to step 9.
                if (ScriptLoader.level == ScriptLoader.tasks.length - 1) {
                    this.waiting = true;
                    main.MainCanvas.soundPlayer.play("/sound/talk.mid", "audio/midi", 1, true);
                } else {
                    this.waiting = false;
                    this.step++;
                }
                this.step++;
                break;
            case 8:
                if (this.waiting == false) {
                    this.step++;
                }
                break;
            case 9:
                System.out.println("下一關卡");
                // Finishing a task gives 10 morale and 150 health; finishing a chapter gives
                // another 10 morale.
                ScriptLoader.level++;
                this.player.addMorale((byte)10);
                this.player.heal(150);
                System.out.println("taskIndex " + ScriptLoader.level);
                // Past the last task the chapter's conversation is closed and tasks set to null,
                // so splitLine loads the next chapter's list; level restarts at 0 and stageChanged
                // is raised.
                if (ScriptLoader.level == ScriptLoader.tasks.length) {
                    this.player.addMorale((byte)10);
                    System.out.println("下一地圖");
                    this.loader.closeConversation();
                    ScriptLoader.chapter++;
                    ScriptLoader.level = 0;
                    ScriptLoader.tasks = null;
                    StoryScreen.stageChanged = true;
                    System.out.println("stage " + ScriptLoader.chapter);
                } 
                // Fills fields for the new task, which step 0 reads on the next call.
                this.splitLine();
                
                // Chapter 6 is not saved; any other chapter stores chapter, level, health, morale
                // and character type.
                if (ScriptLoader.chapter != 6 ) {
                    main.MainCanvas.saveStore.saveSettings(ScriptLoader.chapter, ScriptLoader.level, this.player.health, this.player.morale, this.player.character.type);
                }
                this.step = 0;
                break;
                
        }
    }
    
    /**
     * Reads the next conversation line for the current task, opening the chapter's conversation
     * first if none is active. Returns true when the line from index 3 on is "next " or "end ",
     * and false when it is text to show; then the character at index 4 picks the face and the text
     * runs from index 6. Face 0 slides in from the left, faces 7, 6 and 5 from the right, and any
     * other code uses the chapter's own face from the right.
     */
    public final boolean prepareLine() {
        if (!this.loader.conversationActive) {
            this.loader.openConversation(ScriptLoader.chapter);
            System.out.println("open converge_" + ScriptLoader.chapter);
        }
        
        this.currentText = this.loader.readConversationLine(ScriptLoader.level);
        this.textActive = true;
        if (this.currentText.substring(3).compareTo("next ") == 0) {
            System.out.println("next!!");
            return true;
        } else if (this.currentText.substring(3).compareTo("end ") == 0) {
            System.out.println("end!!");
            return true;
        } else {
            try {
                if (this.currentText.charAt(4) == '0') {
                    this.faceSprite = null;
                    this.faceSprite = new Sprite(Image.createImage("/image/face0" + ".png"));
                    // Starts fully off the left edge at the bottom of the screen; faceOffset is
                    // its width, so paintScene slides it in by about that much.
                    this.faceSprite.setPosition(-this.faceSprite.getWidth(), main.MainCanvas.screenHeight - this.faceSprite.getHeight());
                    this.faceOffset = this.faceSprite.getWidth();
                    this.faceOnLeft = true;
                } else if (this.currentText.charAt(4) == '7') {
                    this.faceSprite = null;
                    this.faceSprite = new Sprite(Image.createImage("/image/face7" + ".png"));
                    // Starts just off the right edge; the negative offset makes paintScene slide
                    // it left.
                    this.faceSprite.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight - this.faceSprite.getHeight());
                    this.faceOffset = -this.faceSprite.getWidth();
                    this.faceOnLeft = false;
                } else if (this.currentText.charAt(4) == '6') {
                    this.faceSprite = null;
                    this.faceSprite = new Sprite(Image.createImage("/image/face6" + ".png"));
                    this.faceSprite.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight - this.faceSprite.getHeight());
                    this.faceOffset = -this.faceSprite.getWidth();
                    this.faceOnLeft = false;
                } else if (this.currentText.charAt(4) == '5') {
                    this.faceSprite = null;
                    this.faceSprite = new Sprite(Image.createImage("/image/face5" + ".png"));
                    this.faceSprite.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight - this.faceSprite.getHeight());
                    this.faceOffset = -this.faceSprite.getWidth();
                    this.faceOnLeft = false;
                } else {
                    this.faceSprite = null;
                    this.faceSprite = new Sprite(Image.createImage("/image/face" + ScriptLoader.chapter + ".png"));
                    this.faceSprite.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight - this.faceSprite.getHeight());
                    this.faceOffset = -this.faceSprite.getWidth();
                    this.faceOnLeft = false;
                }
                
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The text starts at index 6, after the header read above; a line shorter than 6
            // characters makes copyText throw.
            this.copyText((byte)6);
            return false;
        }
        
    }
    
    /**
     * Copies currentText from startIndex on into a fresh visibleChars; the byte counter limits
     * this to texts of at most 127 characters.
     */
    private void copyText(byte startIndex) {
        this.visibleChars = null;
        this.visibleChars = new char[this.currentText.length() - startIndex];
        for (byte i = startIndex; i < this.currentText.length(); i++) {
            this.visibleChars[i - startIndex] = this.currentText.charAt(i);
        }
    }
    
    /**
     * Puts the bubble in the corner opposite the face: a face on the left gets the bubble mirrored
     * (transform 2 is Sprite.TRANS_MIRROR) at bottom right, otherwise the plain bubble at bottom
     * left. The cursor sits 133 and 65 pixels into the bubble. Line width comes from the width of
     * one wide character, e.g. a 176-pixel bubble and 12-pixel characters give 176 / 12 - 2 = 12
     * characters per line.
     */
    private void setupTalkBubble(boolean flag) {
        this.talkBubble = null;
        try {
            this.talkBubble = new Sprite(Image.createImage("/image/talk" + ".png"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        if (flag) {
            this.talkBubble.setTransform(2);
            this.talkBubble.setPosition(main.MainCanvas.screenWidth - this.talkBubble.getWidth(), main.MainCanvas.screenHeight - this.talkBubble.getHeight());
            this.cursor.setPosition(this.talkBubble.getX() + 133, this.talkBubble.getY() + 65);
        } else {
            this.talkBubble.setTransform(0);
            this.talkBubble.setPosition(0, main.MainCanvas.screenHeight - this.talkBubble.getHeight());
            this.cursor.setPosition(this.talkBubble.getX() + 133, this.talkBubble.getY() + 65);
        }
        this.charWidth = (byte)this.graphics.getFont().charWidth('哈');
        this.charsPerLine = (byte)(this.talkBubble.getWidth() / this.charWidth - 2);
    }
    
    /**
     * Draws one frame of a talk scene: the sliding face, then the bubble with the text revealed so
     * far and the bobbing cursor.
     */
    public final void paintScene() {
        if (this.faceSprite != null) {
            
            // the face slides in, halving its remaining offset each frame; the bubble appears once it arrives
            if (this.faceOnLeft) {
                // An offset of -1 marks a left face at rest. With a 64-pixel face the moves are
                // 32, 16, 8, 4, 2, 1 and 0; at 0 the offset becomes -2, the bubble is set up, one
                // last 1-pixel step back is made and the offset rests at -1.
                if (faceOffset != -1) {
                    if (faceOffset == 0) {
                        faceOffset = -2;
                        setupTalkBubble(this.faceOnLeft);
                    }
                    this.faceSprite.move(faceOffset / 2, 0);
                    faceOffset /= 2;
                }
            } else {
                // Mirror of the left case: offsets are negative, Java division rounds toward zero,
                // and the face rests at offset 1.
                if (faceOffset != 1) {
                    if (faceOffset == 0) {
                        faceOffset = 2;
                        setupTalkBubble(this.faceOnLeft);
                    }
                    this.faceSprite.move(faceOffset / 2, 0);
                    faceOffset /= 2;
                }
            }

            this.faceSprite.paint(graphics);
        } 
        
        if (this.talkBubble != null) {
            this.talkBubble.paint(graphics);
            // Text starts 26 and 18 pixels inside the bubble; each frame reveals one more
            // character.
            this.drawChars(visibleChars, revealed, talkBubble.getX() + 26, this.talkBubble.getY() + 18);
            this.revealText((byte)3);
            if (this.lineFinished) {
                this.cursor.setVisible(true);
            } else {
                this.cursor.setVisible(false);
            }

            // Every fourth frame the cursor moves 2 pixels up or down in turn, so it bobs between
            // two rows.
            if (blinkTick()) {
                if (this.cursorUp) {
                    this.cursor.move(0, -2);
                } else {
                    this.cursor.move(0, 2);
                }
                this.cursorUp = !cursorUp;
            }
            this.cursor.paint(graphics);
        }
    }
    
    /**
     * Draws the markers at camera-relative positions: the meeting marker with its effect while
     * step is at most 2, and the goal marker after that. A fields[21] of "N" shows the meeting
     * marker's first frame, anything else its second.
     */
    public final void updateSprites() {
        if (sprites[0] != null && step <= 2) {
            if (this.fields[21].compareTo("N") == 0) {
                sprites[0].frameIndex = 0;
            } else {
                sprites[0].frameIndex = 1;
            }
            sprites[0].setPosition(this.camera.getCameraX() + Integer.parseInt(this.fields[19]), this.camera.getCameraY() + Integer.parseInt(this.fields[20])); 
            sprites[0].paint(graphics);
            sprites[0].nextFrame();
            this.effect.setPosition(this.sprites[0].x, this.sprites[0].y);
            this.effect.paint(graphics);
            this.effect.advance(50L);
        }
        
        if (sprites[1] != null && step > 2) {
            // With a character type in fields[13] the goal marker stands at fields[14], fields[15]
            // and is always drawn; otherwise it sits at the goal position and is drawn only in
            // step 3 with no area, yet it is still positioned there for the hit tests of step 6.
            if (Integer.parseInt(this.fields[13]) != -1) {
                sprites[1].setPosition(this.camera.getCameraX() + Integer.parseInt(this.fields[14]), this.camera.getCameraY() + Integer.parseInt(this.fields[15]));
                sprites[1].paint(graphics);
                sprites[1].nextFrame();
            } else {
                sprites[1].setPosition(this.camera.getCameraX() + Integer.parseInt(this.fields[3]), this.camera.getCameraY() + Integer.parseInt(this.fields[4]));
                if (step == 3 && Integer.parseInt(this.fields[11]) == -1) {
                    sprites[1].paint(graphics);
                    sprites[1].nextFrame();
                }
            }
           
        }
    }
    
    /**
     * Draws the chapter screen. The first call picks image and text, places the image just off the
     * right edge and resets the slide; later calls slide the image left until its right edge is on
     * screen, then toward the centre, and once it is centered reveal the text below it with the
     * cursor in the bottom-right corner.
     */
    public final void paintChangeStage() {
        if (this.stageSprite == null) {
            try {
                if (this.player.isDead() || this.player.morale <= 0) {
                    this.stageSprite = new Sprite(Image.createImage("/changeStage/" + 0 + ".png"));
                    this.currentText = stageTexts[0];
                } else {
                    // The index is the chapter minus one, e.g. image and text 3 when chapter is 4.
                    this.stageSprite = new Sprite(Image.createImage("/changeStage/" + (ScriptLoader.chapter - 1) + ".png"));
                    this.currentText = stageTexts[ScriptLoader.chapter - 1];
                }
                this.stageSprite.setPosition(main.MainCanvas.screenWidth, (main.MainCanvas.screenHeight - stageSprite.getHeight()) / 2);
                
                this.cursor.setPosition(main.MainCanvas.screenWidth - 10, main.MainCanvas.screenHeight - 12);  
                this.charWidth = (byte)this.graphics.getFont().charWidth('哈');
                // The text spans the screen width less two characters and starts one character in.
                this.charsPerLine = (byte)(main.MainCanvas.screenWidth / this.charWidth - 2);
                
                this.copyText((byte)0);
                this.reachedEdge = false;
                this.centered = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
        }
        if (stageSprite != null) {
            this.stageSprite.paint(graphics);
            if (this.centered) {
                this.graphics.setColor(255, 255, 255);
                this.drawChars(visibleChars, revealed, charWidth, (main.MainCanvas.screenHeight - stageSprite.getHeight()) / 2 + stageSprite.getHeight() + 2);
                this.revealText((byte)3);
                if (this.lineFinished) {
                    this.cursor.setVisible(true);
                } else {
                    this.cursor.setVisible(false);
                }

                if (blinkTick()) {
                    if (this.cursorUp) {
                        this.cursor.move(0, -2);
                    } else {
                        this.cursor.move(0, 2);
                    }
                    this.cursorUp = !cursorUp;
                }
                this.cursor.paint(graphics);
            } else {
                if (this.reachedEdge) {

                    // Phase two: once the image's left edge is at or right of the centre position
                    // it snaps there; otherwise it moves right by a 25th of the gap plus one
                    // pixel, so each frame makes progress.
                    if ((main.MainCanvas.screenWidth - this.stageSprite.getWidth()) / 2 <= this.stageSprite.getX()) {

                        this.stageSprite.setPosition((main.MainCanvas.screenWidth - this.stageSprite.getWidth()) / 2, this.stageSprite.getY());
                        this.centered = true;
                    } else {
                        this.stageSprite.move(((main.MainCanvas.screenWidth - this.stageSprite.getWidth()) / 2 - this.stageSprite.getX()) / 25 + 1, 0);
                    }
                } else {
                    // Phase one ends when the image's right edge is on screen. Until then it moves
                    // by an 18th of its distance to edge plus centre; e.g. with a 240-pixel screen
                    // and a 320-pixel image that point is -120, so from x 240 the first move is
                    // -360 / 18 = -20, and once x is at or below -80 phase two brings it right to
                    // -40, the centre.
                    if (this.stageSprite.getX() <= main.MainCanvas.screenWidth - this.stageSprite.getWidth()) {

                        this.reachedEdge = true;
                    } else {
                        this.stageSprite.move((main.MainCanvas.screenWidth - this.stageSprite.getWidth() - this.stageSprite.getX() + (main.MainCanvas.screenWidth - this.stageSprite.getWidth()) / 2) / 18, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Draws text[revealStart] up to text[total - 1], wrapping every charsPerLine characters with
     * rows two pixels closer than the font height; with 12 per line the 13th character shown
     * starts the second row. Anchor 16|1 is Graphics.TOP|HCENTER, so x is each character's centre.
     */
    private void drawChars(char[] text, byte total, int x, int y) {
        this.graphics.setColor(62, 74, 91);
        for (int i = this.revealStart; i < total; i++) {
            graphics.drawChar(text[i], x + (i - this.revealStart) % this.charsPerLine * this.charWidth, y + (i - this.revealStart) / this.charsPerLine * (this.graphics.getFont().getHeight() - 2), 16 | 1);
        }
    }
    
    /**
     * Adds one character per call until a page or the whole text is shown; with 12 characters per
     * line a page pauses after 36 characters, and at the text's end textDone and lineFinished are
     * both set.
     */
    private void revealText(byte speed) {
        if (!this.textDone && !this.lineFinished ) 
            this.revealed++ ;
        // pause once three lines of the bubble are filled
        if ((this.revealed - this.revealStart) / (this.charsPerLine * 3) != 0) {
            this.lineFinished = true;
        }
        
        if (this.revealed == this.visibleChars.length) {
            this.textDone = true;
            this.lineFinished = true;
        } 
    }
    
    /**
     * A finished text clears the whole scene, stageChanged included; a paused page starts the next
     * page at the first character not yet shown. While characters are still appearing it changes
     * nothing.
     */
    public final void advanceText() {
        if (this.textDone) {
            this.revealed = (byte)0;
            this.textDone = false;
            this.lineFinished = false;
            this.revealStart = (byte)0;
            this.textActive = false;
            this.talkBubble = null;
            this.faceSprite = null;
            this.visibleChars = null;
            StoryScreen.stageChanged = false;
        } else if (this.lineFinished) {
            this.revealStart = this.revealed;
            this.lineFinished = false;
        }
        
    }
    
    public final boolean isLineShown() {
        return this.lineFinished;
    }
    
   /**
    * Returns true on every (blinkInterval + 1)th call: with 3, on calls four, eight and so on.
    */
   private boolean blinkTick() {
        if (this.blinkCount >= this.blinkInterval) {
            this.blinkCount = 0;
            return true;
        }
        this.blinkCount++;
        return false;
    }
   
   /**
    * Gives the target's map x, without the camera, for the current step, or -1 when there is none:
    * the meeting point in step 1; in steps 3 and 6 the rival spawn point 420,700 until a rival car
    * is boarded and then the goal; the far corner of the area when one is set; otherwise the goal.
    */
   public final int getSpriteX() {
       if (sprites[0] != null && step == 1) {
           return Integer.parseInt(this.fields[19]) ;
       } else if (sprites[1] != null && (step == 3 || step == 6)) {
           if (Integer.parseInt(this.fields[6]) > 0) {
               if (this.player.boardedCar != -1 && this.cars[this.player.boardedCar].isRival) {
                   return Integer.parseInt(this.fields[3]);
               } else {
                   return 420;
               }
           } else if (Integer.parseInt(this.fields[11]) != -1) {
               return Integer.parseInt(this.fields[3]) + Integer.parseInt(this.fields[11]);
           } else {
               return Integer.parseInt(this.fields[3]);
           }
       }
       return -1;
   }
   
   /**
    * Same choice as getSpriteX for y; e.g. an area at 100,200 that is 60 by 40 gives 240 here and
    * 160 for x.
    */
   public final int getSpriteY() {
       if (sprites[0] != null && step == 1) {
           return Integer.parseInt(this.fields[20]);
       } else if (sprites[1] != null && (step == 3 || step == 6)) {
           if (Integer.parseInt(this.fields[6]) > 0) {
               if (this.player.boardedCar != -1 && this.cars[this.player.boardedCar].isRival) {
                   return Integer.parseInt(this.fields[4]);
               } else {
                   return 700;
               }
           } else if (Integer.parseInt(this.fields[11]) != -1) {
               return Integer.parseInt(this.fields[4]) + Integer.parseInt(this.fields[12]);
           } else {
               return Integer.parseInt(this.fields[4]);
           }
       }
       return -1;
   }
   
   /**
    * Switches attacking, living cows still in mode 0 to mode 1 with armor 2. The boss switches
    * only when the camera enemiesLeft is below 3.
    */
   private void updateEnemies() {
           for (byte i = 0; i < this.cows.length; i++) {
               if (this.cows[i].attacking && !this.cows[i].isDead() && this.cows[i].mode == 0) {
                   this.cows[i].mode = 1;
                   this.cows[i].setArmor((byte)2);
               }
           }
       // Only a task with boss health in fields[18] switches the boss.
       if (Integer.parseInt(this.fields[18]) != 0) {
           if (!this.boss.isDead() && this.boss.mode == 0 && this.camera.enemiesLeft < 3) {
               this.boss.mode = 1;
               this.boss.setArmor((byte)2);
           }
       }
   }
   
    public final void resetStage() {
        this.loader.closeConversation();
    }
   
   /**
    * Clears both the player's hit count and the delivery count of step 3.
    */
   public final void resetHits() {
       this.player.hitCount = (byte)0;
       this.hitCount = (byte)0;
   }
    
    
    /**
     * Value the first byte of the packed resource must equal; decryptData rejects anything else.
     */
    private byte magic = 2;
    /**
     * RC4 state: a permutation of 0 to 255, with its two indices kept between calls so the
     * keystream continues.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values; byteCount counts bits hashed so far, 512 per block, for the length
     * field, and bufferLength bytes wait in blockBuffer for a full block.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long byteCount;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] wordBuffer;
    /**
     * Raised by run once the splash time is counted; openResource, currentTime, currentDisplayable
     * and paint act differently until it reaches 1.
     */
    private static int enabled;
    /**
     * Twenty decimal numbers taken from the packed resource; paint passes one more of them through
     * decodeString on each call.
     */
    private static String[] strings = new String[20];
    private int counter = 0;
    /**
     * Raw packed resource, read once when the class loads; loadImages replaces it with the
     * decrypted bytes and then drops it.
     */
    private static byte[] data = new byte[4458];
    /**
     * checkConst10 and checkConst15 are compared by the check methods below.
     */
    private static int checkConst0 = -991093301;
    private static long checkConst1 = 1193950251L;
    private static int checkConst2 = 1638726180;
    private static long checkConst3 = -668630507L;
    private static int checkConst4 = 1668158335;
    private static long checkConst5 = -270746416L;
    private static int checkConst6 = -991093301;
    private static long checkConst7 = 475999445L;
    private static int checkConst8 = -2029921508;
    private static long checkConst9 = -336003919L;
    private static int checkConst10 = -2029921508;
    private static long checkConst11 = 1668158335L;
    private static int checkConst12 = 1557970996;
    private static long checkConst13 = 19526L;
    private static int checkConst14 = 681157019;
    private static long checkConst15 = 475999445L;
    private static int checkConst16 = 184057626;
    private static long checkConst17 = 387432492L;
    private static int checkConst18 = -1757983097;
    private static long checkConst19 = -2099951172L;

    // reads the packed splash resource
    static {
        // Uses String's class for an absolute resource path; any failure is ignored and leaves
        // data as allocated, which decryptData rejects unless its first byte equals magic.
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Hashes the platform-default bytes of input from last to first as hash = 147 * hash XOR byte,
     * with int overflow wrapping; e.g. "A" gives 147 * 147 = 21609, XOR 65 = 21544.
     */
    private static final int hashString(String input) {
	byte[] bytes = input.getBytes();
	int hash = 147;
	
        try {
            int len = bytes.length;
            while (len > 0) {
                hash = 147 * hash ^ bytes[--len];
            }
            
        } catch (Exception ex) {
        }
        
        return hash;
    }
    
    /**
     * Called by run when the splash time is up; calls registerApp and then resumeGame on the game
     * MIDlet.
     */
    public void stopApp() throws Exception {
            Midlet app = (Midlet) midlet;
            app.registerApp();
            app.resumeGame();
    }
    
    /**
     * Splash constructor: each frame counts 64 ms toward a total of 2048, so 32 shown frames, then
     * it loads the splash image and makes this canvas the current full-screen display. midlet is
     * stored before loadImages because that method's failure path calls notifyDestroyed on it;
     * story fields such as fields and loader stay unset.
     */
    public StoryScreen(MIDlet midletInstance, int unused) {
		frameLimit = 64;
        totalLimit = 2048L;
        elapsed = 0L;
        midlet = midletInstance;
        this.loadImages();
        super.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts frames only while the canvas is shown, adding frameLimit for each whatever time
     * really passed, and sleeps out the rest of each 64 ms frame. Once elapsed reaches totalLimit
     * it raises enabled and calls stopApp, ending the thread whether or not that call throws.
     */
    public void run() {
         while (true) {
            if (elapsed >= (long) totalLimit) {
				enableRun();

				try {
					this.stopApp();
					return;
				} catch (Exception ex) {
					return;
				}
			}

            if (this.isShown()) {
                long start = System.currentTimeMillis();
                this.onTick();
                this.repaint();
                this.serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < (int) frameLimit) {
					try {
						Thread.sleep((long) (frameLimit - spent));
					} catch (Exception ex) {
                        }

					elapsed += (long) frameLimit;
				} else {
					elapsed += (long) frameLimit;
				}
            }
        }        
    }

	/**
	 * Starts run on a new thread; meant to follow the splash constructor.
	 */
	public void start2() {
        Thread thread = new Thread(this);
        thread.start();
    }

	/**
	 * elapsed is static, so the check methods read the same count that run adds to.
	 */
	private int frameLimit;
	private long totalLimit;

	/**
	 * Before enabled is raised it fills the screen black and centers the splash image (anchor 3 is
	 * HCENTER|VCENTER), converting one entry of strings per call until all 20 are done; after that
	 * it draws nothing.
	 */
	public void paint(Graphics graphics1) {
		if (enabled < 1) {
			if (counter < 20) {
				strings[counter] = this.decodeString(strings[counter]);
				++counter;
			}

			graphics1.setColor(0);
			graphics1.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics1.setColor(0xffffff);
			
			if (splashImage != null) {
				graphics1.drawImage(splashImage, this.getWidth() / 2,  this.getHeight() / 2, 3);
			}
			
			return;
		}
	}

	/**
	 * True when checkConst15 differs from the hash of strings[15] minus elapsed; the result
	 * depends on whether paint has converted strings[15] and on how far run has counted.
	 */
	public static boolean checkKeyFifteen() {
		return checkConst15 != hashString(strings[15]) - elapsed;
	}

	/**
	 * Same test as checkKeyFifteen.
	 */
	public static boolean checkKeyFifteenAlt() {
		return checkConst15 != hashString(strings[15]) - elapsed;
	}
	
    /**
     * Same test with strings[10] and checkConst10; the difference is a long because elapsed is.
     */
    public static boolean checkKeyTen() {
        return checkConst10 != hashString(strings[10]) - elapsed;
    }
	
    /**
     * Each character c at index k becomes (c - 1) XOR k, since - binds tighter than ^; e.g. "ab"
     * becomes two backquotes, as 'a' - 1 is '`' XOR 0 and 'b' - 1 is 'a', which XOR 1 is '`'.
     */
    private String decodeString(String input) {
		char[] buffer = new char[input.length()];
		input.getChars(0, input.length(), buffer, 0);

		int key = (char) 0;
		for (int index = 0; index < buffer.length; ++index) {
			buffer[index] = ((char) (buffer[index] - 1 ^ key++));
		}

		return new String(buffer);
	}

	private static long elapsed;
	private static MIDlet midlet;
	private Image splashImage;
	
    /**
     * Decrypts the packed data, turns its header into strings and builds the splash image from the
     * rest; any failure, including a null from loadData, ends the MIDlet through notifyDestroyed.
     */
    private void loadImages() {
        try {
            data = loadData();
            int counter = 0;

            // the first 80 bytes hold 20 big-endian ints, the rest is the splash image
            for (int index = 0; index < strings.length; ++index) {
                strings[index] = "" + (
                        ((data[counter + 0] & 255) << 24) |
                        ((data[counter + 1] & 255) << 16) |
                        ((data[counter + 2] & 255) << 8) |
                        ((data[counter + 3] & 255)));
				counter += 4;
			}

			splashImage = Image.createImage(data, counter, data.length - counter );
			data = null;
			
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception ex) {
			data = null;
			midlet.notifyDestroyed();
        }
    }

	/**
	 * Draws str in white with a one-pixel black outline, first drawing it in black shifted up,
	 * left, right and down; anchor 20 is Graphics.TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics graphics1, String str,
                                               int textX, int textY) {
        graphics1.setColor(0x000000);
		graphics1.drawString(str, textX, textY - 1, 20);
		graphics1.drawString(str, textX - 1, textY, 20);
		graphics1.drawString(str, textX + 1, textY, 20);
		graphics1.drawString(str, textX, textY + 1, 20);
        graphics1.setColor(0xffffff);
		graphics1.drawString(str, textX, textY, 20);
	}
    
    private void enableRun() {
        ++enabled;
    }
    
    /**
     * Reads four bytes from index as a big-endian int, e.g. 00 00 01 02 gives 258.
     */
    private static int readInt(byte[] buffer, int index) {
		return ((buffer[index++] & 255) << 24) | ((buffer[index++] & 255)
                << 16) | ((buffer[index++] & 255) << 8)
				| (buffer[index++] & 255);
    }
    
    // RC4-decrypts the packed data with a SHA-1 derived key and verifies its SHA-1 tag
    private byte[] decryptData(byte[] decryptionKey, byte[] encryptedData) {
        byte[] decryptedData;
        int length = encryptedData.length;
        // Layout: byte 0 is magic, bytes 1 to 7 are hashed with the key into the RC4 key, and the
        // rest decrypts to an 8-byte header, the payload and a 20-byte SHA-1 tag over the first 8
        // input bytes plus header and payload. 36 bytes is the size with an empty payload.
        if (length >= 36 && encryptedData[0] == magic) {
            this.sha1Init();
            this.sha1Update(encryptedData, 1, 7);
            this.sha1Update(decryptionKey, 0, decryptionKey.length);
            this.rc4Init(this.sha1Digest());
            // E.g. 100 input bytes give 92 decrypted ones: header 0 to 7, payload 8 to 71, tag 72
            // to 91.
            decryptedData = new byte[length - 8];
            this.rc4Crypt(encryptedData, 8, decryptedData, 0, length - 8);
            this.sha1Init();
            this.sha1Update(encryptedData, 0, 8);
            this.sha1Update(decryptedData, 0, length - 28);
            byte[] digest = this.sha1Digest();
            for (int index = 0; index < 20; ++index) {
                if (digest[index] != decryptedData[length - 28 + index])
                    throw new IllegalArgumentException();
            }

            // The header gives the payload size and a value that must be -1; the result is sized
            // by the header, so that size must be at least length - 36, and bytes past the copied
            // payload stay zero.
            int dataLength = readInt(decryptedData, 0);
            int protection = readInt(decryptedData, 4);
            byte[] protectedDataStructure = new byte[dataLength];
            if (protection == -1) {
                System.arraycopy(decryptedData, 8, protectedDataStructure, 0,
                        length - 36);
                return protectedDataStructure;
            }
            throw new IllegalArgumentException();
        }

        throw new IllegalArgumentException();
    }
    
    /**
     * Builds a 16-byte key from two 8-byte halves produced by decodeString and decrypts data with
     * it; any exception, such as a failed tag check, gives null.
     */
    private byte[] loadData() {
        byte[] decryptionKey = new byte[16];
        
        try {
            System.arraycopy(this.decodeString("8:b;7ac?").getBytes(), 0, decryptionKey, 0, 8);
            System.arraycopy(this.decodeString("25h<cefc").getBytes(), 0, decryptionKey, 8, 8);
            return this.decryptData(decryptionKey, data);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Key schedule: starts from the identity permutation and swaps each entry with one chosen by
     * the running sum of entries and key bytes, repeating a 20-byte key as needed; signed bytes
     * work because each sum is masked to 0 to 255.
     */
    private void rc4Init(byte[] key) {
        
        for (int k = 0; k < 256; k++) {
            rc4State[k] = (byte) k;
        }
        int j = 0;
        
        for (int k2 = 0; k2 < 256; k2++) {
            j = j + rc4State[k2] + key[k2 % key.length] & 255;
            byte x = rc4State[k2];
            rc4State[k2] = rc4State[j];
            rc4State[j] = x;
        }
        rc4I = 0;
        rc4J = 0;
    }
    
    /**
     * XORs length bytes with the RC4 keystream, stepping i and j and swapping entries for each
     * byte; saving the indices lets a later call continue the same stream, and the same call both
     * encrypts and decrypts.
     */
    private void rc4Crypt(byte[] data, int dataOffset, byte[] result,
            int resultOffset, int length) {
        int j;
        int i = rc4I;
        int j2 = rc4J;
        for (int temp = 0; temp < length; temp++) {
            i = i + 1 & 255;
            j2 = j2 + rc4State[i] & 255;
            j = rc4State[i];
            rc4State[i] = rc4State[j2];
            rc4State[j2] = (byte) j;
            j = rc4State[rc4State[i] + rc4State[j2] & 255];
            result[resultOffset + temp] = (byte) (data[dataOffset + temp] ^ j);
        }
        
        rc4I = i;
        rc4J = j2;
    }
    
    /**
     * Loads the standard SHA-1 initial values and fresh buffers; needed before each new digest,
     * since sha1Finish drops the buffers.
     */
    private final void sha1Init() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
        byteCount = 0L;
        bufferLength = 0;
        blockBuffer = new byte[64];
        wordBuffer = new int[80];
    }
    
    /**
     * Stores value big-endian, e.g. 258 becomes 00 00 01 02.
     */
    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
    
    /**
     * Standard SHA-1 compression of one 64-byte block: expands 16 big-endian words to 80, runs
     * four rounds of 20 steps, each with its own function and constant, and adds the result into
     * h0 to h4.
     */
    private void sha1Block(byte[] block, int offset) {
        int[] w = wordBuffer;
        int temp;
        int i;
        for (i = 0; i < 16; offset += 4) {
            w[i] = block[offset] << 24 | (255 & block[offset + 1]) << 16
                    | (255 & block[offset + 2]) << 8 | 255 & block[offset + 3];
            ++i;
        }
        for (i = 16; i < 80; i++) {
            temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = temp << 1 | temp >>> 31;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        for (i = 0; i < 20; i++) {
            temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 40; i++) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 60; i++) {
            temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i]
                    - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 80; i++) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Counts bits, not bytes, so the final length field needs no shift.
        byteCount += 512L;
    }
    
    /**
     * Pads with 0x80, zeros and the 64-bit bit length, using an extra block when fewer than 8
     * bytes remain; e.g. 56 buffered bytes become 57 after 0x80, so that block is zero-filled and
     * hashed and the length goes into a second one. The buffers are then dropped, so a later call
     * only writes the same digest again.
     */
    private final void sha1Finish(byte[] digest, int offset) {
        byte[] blockBuffer = this.blockBuffer;
        
        if (blockBuffer != null) {
            int index = bufferLength;
            // Adds the still-buffered bytes, as bits, to the bits already hashed.
            long totalBits = byteCount + (index << 3);
            blockBuffer[index++] = (byte) -128;
            
            if (index > 56) {
                while (index < 64)
                    blockBuffer[index++] = (byte) 0;
                sha1Block(blockBuffer, 0);
                index = 0;
            }
            
            while (index < 56) {
                blockBuffer[index++] = (byte) 0;
            }
            putInt(blockBuffer, 56, (int) (totalBits >> 32));
            putInt(blockBuffer, 60, (int) totalBits);
            sha1Block(blockBuffer, 0);
            this.blockBuffer = null;
            wordBuffer = null;
        }
        
        putInt(digest, offset, h0);
        putInt(digest, offset + 4, h1);
        putInt(digest, offset + 8, h2);
        putInt(digest, offset + 12, h3);
        putInt(digest, offset + 16, h4);
    }
    
    /**
     * Tops up a partial block first, hashes whole blocks straight from buffer and keeps the rest;
     * e.g. with 60 bytes buffered and 10 new, 4 complete the block and 6 stay buffered.
     */
    private final void sha1Update(byte[] buffer, int offsetIn, int length) {
        
        if (bufferLength > 0) {
            int merged = 64 - bufferLength;
            if (length >= merged) {
                System.arraycopy(buffer, offsetIn, blockBuffer, bufferLength,
                        merged);
                sha1Block(blockBuffer, 0);
                bufferLength = 0;
                offsetIn += merged;
                length -= merged;
            }
        }
        while (length >= 64) {
            sha1Block(buffer, offsetIn);
            offsetIn += 64;
            length -= 64;
        }
        System
                .arraycopy(buffer, offsetIn, blockBuffer, bufferLength,
                        length);
        bufferLength += length;
    }
    
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

	/**
	 * Returns the current displayable only once enabled is raised; before that, and when nothing
	 * is shown, null.
	 */
	public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (enabled < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }
    
    private void onTick() {
        
    }
    
    /**
     * Returns null until enabled is raised. After that it uses clazz's own lookup when a class is
     * given, which resolves a relative path against that class's package; otherwise it makes the
     * path absolute and looks it up through String's class.
     */
    public static InputStream openResource(Class clazz, String path) {
        if (enabled >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            }
            
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            
            return "".getClass().getResourceAsStream(path);
        }
        
        return null;
    }
    
    /**
     * System time in milliseconds once enabled is raised, 0 before.
     */
    public static long currentTime() {
        return enabled >= 1 ? System.currentTimeMillis() : 0L;
    }
    
}
