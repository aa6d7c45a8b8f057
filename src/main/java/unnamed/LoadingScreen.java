/*
 * Builds one level's game objects one step per loadNext call, so the canvas can repaint the
 * progress bar through drawLoading between steps. Later steps wire together the map, sprites,
 * cars, actors and HUD made by earlier ones, so the step order must be kept. Step 0 reads the
 * saved chapter, level, health, morale and actor type, which select sprite sets and seed the
 * player. After loading, drawOrderSort rebuilds a y-ordered draw queue that drawActors paints,
 * while drawTarget, drawUi and putOutDriver use the same shared arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.MainCanvas;

public final class LoadingScreen {

	public PlayerUnit player;
	public PlayerController[] monsters;
	/**
	 * Length of the monsters array built in step 9.
	 */
	public byte monsterCount = 8;

	private AnimatedSprite[] roleSprites;

	/**
	 * Number of role sprites loaded, taken from the first roleCount columns of the chapter's
	 * roleTable row.
	 */
	private byte roleCount = 3;

	public Cow[] enemies;
	public byte enemyCount = 10;

	private AnimatedSprite[] enemySprites;

	/**
	 * Number of enemy sprite sets loaded in step 10; loadEnemies takes their numbers from the
	 * chapter's roleTable row.
	 */
	private byte enemySpriteCount = 3;

	public Car[] cars;
	public byte carCount = 2;

	public AnimatedSprite[] carSprites;

	/**
	 * Number of car sprites loaded in step 5, taken from the first carSpriteCount columns of the
	 * chapter's carTable row.
	 */
	private byte carSpriteCount = 3;

	public Boss boss;

	private AnimatedSprite[] bossSprites;

	private AnimatedSprite[] attackSprites;

	/**
	 * Also sizes itemSprites as attackCount + 2: loadItems fills slots 0 to 7 and slot 9, and does
	 * not fill slot 8.
	 */
	private byte attackCount = 8;

	public AnimatedSprite[] itemSprites;
	public AnimatedSprite togetSprite;

	private AnimatedSprite[] effectSprites;

	/**
	 * Effect sprites eff0 to eff8 are loaded; slot 7 becomes every car's wheel sprite in step 12.
	 */
	private byte effectCount = 9;

	public AnimationQueues effects;

	private AnimatedSprite faceSprite;

	public StoryScreen hud;

	private AnimatedSprite[] uncleSprites;

	public CounterOverlay counterOverlay;

	public TimerHud timerHud;

	public TipPanel taskPanel;

	public IntroScreen introScreen;

	private Sprite[] uiSprites = new Sprite[2];
	public Vector actors = new Vector();
	/**
	 * Rebuilt by drawOrderSort and sorted by ascending y, so objects lower on screen are painted
	 * later and overlap those above them.
	 */
	private Vector drawQueue = new Vector();
	/**
	 * Also sets the progress bar fill in drawLoading, as loadStep/17 of the bar width.
	 */
	private int loadStep;
	private String loadingText = "\u8f09\u5165\u5730\u5716\u6a21\u7d44";

	public MapCamera map;
	private AnimatedSprite loadingBar;
	public Cursor gearIndicator;

	public ScoreDisplay weaponCounter;
	public Camera2 camera;
	public Minimap radar;
	private AnimatedSprite[] loadingSprites = new AnimatedSprite[1];

	private AnimatedSprite targetSprite;
	private MainCanvas canvas;
	Graphics graphics;
	/**
	 * The five ints from SaveStore.loadSettings; read in step 0 and used again in step 13 for the
	 * player.
	 */
	private int[] settings;

	/**
	 * Row chapter - 1 is used, so the five rows cover chapters 1 to 5; each value is appended to
	 * "role_" or "bad_" to name a sprite.
	 */
	private byte[][] roleTable =
	  {
	    { 1, 2, 3, 4, 5, 6 },
	    { 7, 8, 9, 10, 11, 0},
	    { 1, 3, 5, 7, 9, 11},
	    { 2, 4, 6, 8, 10, 0},
	    { 1, 2, 5, 6, 9, 10},
	  };

	/**
	 * Row chapter - 1 is used; each value is appended to "car" to name a sprite, for example
	 * chapter 2 loads car10, car11 and car14.
	 */
	private byte[][] carTable =
	  {
	    { 9, 12, 18, 20, 22, 23},
	    { 10, 11, 14, 16, 17, 20},
	    { 0, 3, 14, 6, 14, 15},
	    { 1, 6, 7, 10, 13, 16},
	    { 0, 2, 3, 7, 8, 13},
	  };

	/**
	 * Centers the loading bar: on a 240x320 canvas with a 200x20 bar it is placed at (20, 150).
	 */
	public LoadingScreen(MainCanvas canvas) {
		this.canvas = canvas;
		this.graphics = canvas.graphics;
		this.loadingBar = AnimatedSprite.load("loading", "/newsprite/");
		this.loadingBar.setPosition(
		  (canvas.getWidth() - this.loadingBar.getWidth()) / 2,
		  (canvas.getHeight() - this.loadingBar.getHeight()) / 2);
	}

	// Runs one loading step per call; returns true once loading has finished.
	public final boolean loadNext() {
		// Must run first, because the chapter picks the table rows, the map and the boss sprite in
		// later steps.
		if (this.loadStep == 0) {
			this.settings = MainCanvas.saveStore.loadSettings();
			ScriptLoader.chapter = (byte)this.settings[0];
			ScriptLoader.level = (byte)this.settings[1];
		} else if (this.loadStep == 1) {
			this.loadingText = "設定地圖資料";
			// This map is later shared by the cars, the HUD and the radar.
			this.map = new MapCamera(ScriptLoader.chapter);
		} else if (this.loadStep == 2) {
			this.loadingText = "載入建物模組";
		} else if (this.loadStep == 3) {
			this.loadingText = "載入地上物模組";
			this.uncleSprites = new AnimatedSprite[2];
			this.uncleSprites[0] = AnimatedSprite.load("uncle", "/newsprite/");
			this.uncleSprites[1] =
			  AnimatedSprite.load("item_here", "/newsprite/");
		} else if (this.loadStep == 4) {
			this.loadingText = "載入道路模組";
		} else if (this.loadStep == 5) {
			this.loadingText = "載入車子模組";
			this.carSprites = null;
			this.carSprites = new AnimatedSprite[this.carSpriteCount];
			for (int i = 0; i < this.carSpriteCount; i++) {
				this.carSprites[i] = AnimatedSprite.load("car"
						+ this.carTable[ScriptLoader.chapter - 1][i],
				    "/newsprite/");
			} 
		} else if (this.loadStep == 6) {
			this.loadingText = "初始化車子資料";
			this.cars = null;
			this.cars = new Car[this.carCount];
			for (int i = 0; i < this.carCount; i++) {
				this.cars[i] = new Car();
			} 
		} else if (this.loadStep == 7) {
			this.loadingText = "載入人物模組";
		} else if (this.loadStep == 8) {
			this.loadingText = "初始化人物資訊";
		} else if (this.loadStep == 9) {
			this.loadingText = "初始化路人資料";
			this.roleSprites = new AnimatedSprite[this.roleCount];
			this.loadRoles();
			this.monsters = null;
			this.monsters = new PlayerController[this.monsterCount];
			for (int i = 0; i < this.monsterCount; i++) {
				this.monsters[i] = new PlayerController((byte)2);
			} 
		} else if (this.loadStep == 10) {
			this.loadingText = "初始化敵人資料";
			this.enemySprites = new AnimatedSprite[this.enemySpriteCount];
			this.loadEnemies();
			this.enemies = null;
			this.enemies = new Cow[this.enemyCount];
			for (int i = 0; i < this.enemyCount; i++) {
				this.enemies[i] = new Cow((byte)3, new Actor((byte)6));
			} 
		} else if (this.loadStep == 11) {
			this.loadingText = "初始化Boss資料";
			this.bossSprites = new AnimatedSprite[1];
			// The sprite name comes from the chapter, so chapter 3 loads boss_3.
			this.bossSprites[0] =
			  AnimatedSprite.load("boss_" + ScriptLoader.chapter,
			    "/newsprite/");
			this.boss = new Boss((byte)1, new Actor((byte)0));
		} else if (this.loadStep == 12) {
			this.loadingText = "載入武器模組";
			this.attackSprites = new AnimatedSprite[this.attackCount];
			this.loadAttacks();
			this.itemSprites = new AnimatedSprite[this.attackCount + 2];
			this.loadItems();
			this.effectSprites = new AnimatedSprite[this.effectCount];
			this.loadEffects();
			this.effects = new AnimationQueues(this.effectSprites);
			// Relies on step 6 having created the cars.
			for (int i = 0; i < this.cars.length; i++) {
				this.cars[i].wheelSprite = this.effectSprites[7];
			} 
		} else if (this.loadStep == 13) {
			this.loadingText = "初始化玩家資料";
			this.loadingSprites[0] = AnimatedSprite.load("boss_0", "/newsprite/");
			this.player = new PlayerUnit((byte)1, new Actor((byte)settings[4]));
			this.player.setHealth(settings[2]);
			// A saved morale of -1, the default written by SaveStore.resetSettings, means full
			// morale of 100.
			if ((byte)settings[3] == -1) {
				this.player.morale = (byte)100;
			} else
				this.player.morale = (byte)settings[3];
			// radar must exist before gearIndicator and weaponCounter, which size themselves from
			// its bottom edge.
			this.radar = new Minimap(this.canvas, this.player, this.map);
			this.gearIndicator = new Cursor(this.canvas.getWidth(),
			  this.radar.getBottom());
			this.weaponCounter =
			  new ScoreDisplay(this.canvas.getWidth(),
			    this.radar.getBottom());
			this.camera = new Camera2(this.canvas);
			this.counterOverlay = new CounterOverlay();
			this.timerHud = new TimerHud();
			this.taskPanel = new TipPanel();
			this.introScreen = new IntroScreen();
			this.hud = new StoryScreen(this.uncleSprites);
			this.hud.splitLine();
		} else if (this.loadStep == 14) {
			this.loadingText = "載入介面";
			this.targetSprite = AnimatedSprite.load("sys10", "/newsprite/");
			// If an image fails to load, the error is printed and loading goes on to the next
			// step.
			try {
				this.uiSprites[0] =
				  new Sprite(Image.createImage("/sys/ingame0.png"));
				this.uiSprites[0].setPosition(0, MainCanvas.screenHeight
						- this.uiSprites[0].getHeight());
				this.uiSprites[1] =
				  new Sprite(Image.createImage("/sys/ingame1.png"));
				this.uiSprites[1]
				    .setPosition(MainCanvas.screenWidth
				        - this.uiSprites[1].getWidth(),
				      MainCanvas.screenHeight - this.uiSprites[1].getHeight());
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if (this.loadStep == 15) {
			this.loadingText = "設定環境資料";
			// Needs every object from steps 5 to 14. Each car gets the same shared references to
			// graphics, map, car sprites, the whole car array, player, enemies, monsters, boss and
			// effects.
			this.player.bind(this, this.loadingSprites);
			for (int i = 0; i < this.cars.length; i++) {
				this.cars[i].graphics = this.graphics;
				this.cars[i].track = this.map;
				this.cars[i].frames = this.carSprites;
				this.cars[i].cars = this.cars;
				this.cars[i].player = this.player;
				this.cars[i].enemies = this.enemies;
				this.cars[i].monsters = this.monsters;
				this.cars[i].boss = this.boss;
				this.cars[i].effects = this.effects;
			}
			for (int i = 0; i < this.monsters.length; i++) {
				this.monsters[i].bind(this, this.roleSprites);
			} 
			for (int i = 0; i < this.enemies.length; i++) {
				this.enemies[i].bind(this, this.enemySprites);
			} 
			this.boss.bind(this, this.bossSprites);
			this.hud.graphics = this.graphics;
			this.hud.camera = this.map;
			this.hud.cars = this.cars;
			this.hud.player = this.player;
			this.hud.cows = this.enemies;
			this.hud.boss = this.boss;
			// Font.getFont(0, 0, 8) picks the system face, plain style, small size.
			this.hud.graphics.setFont(Font.getFont(0, 0, 8));
			try {
				this.hud.cursor =
				  new Sprite(Image.createImage("/image/arr0.png"));
				this.hud.cursor.setVisible(false);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} else if (this.loadStep == 16) {
			this.loadingText = "載入音樂/音效檔案";
		} else if (this.loadStep >= 17) {
			this.loadingText = "載入完成";
			if (this.loadingBar.frameIndex == 0) {
				MainCanvas.soundPlayer.play("/sound/fire.wav", "audio/X-wav",
				  1, true);
			} 
			if (this.loadingBar.advance(8L)) {
				this.canvas.screen.start(0, false);
				return true;
			} 
		} 
		++this.loadStep;
		return false;
	}
	private void loadRoles() {
		for (int i = 0; i < this.roleCount; i++) {
			this.roleSprites[i] = AnimatedSprite.load("role_"
					+ this.roleTable[ScriptLoader.chapter - 1][i],
			  "/newsprite/");
		} 
	}
	private void loadEnemies() {
		for (int i = 0; i < this.enemySpriteCount; i++) {
			this.enemySprites[i] = AnimatedSprite.load("bad_"
					+ this.roleTable[ScriptLoader.chapter - 1][i],
			  "/newsprite/");
		} 
	}
	private void loadEffects() {
		for (int i = 0; i < this.effectCount; i++) {
			this.effectSprites[i] =
			  AnimatedSprite.load("eff" + i, "/newsprite/");
		} 
		this.faceSprite = AnimatedSprite.load("face", "/newsprite/");
	}
	private void loadAttacks() {
		for (int i = 0; i < this.attackCount; i++) {
			this.attackSprites[i] =
			  AnimatedSprite.load("attack" + i, "/newsprite/");
		} 
		this.togetSprite = AnimatedSprite.load("toget", "/newsprite/");
	}
	private void loadItems() {
		for (int i = 0; i < this.attackCount; i++) {
			this.itemSprites[i] = AnimatedSprite.load("item" + i, "/newsprite/");
		} 
		this.itemSprites[9] = AnimatedSprite.load("item_sos", "/newsprite/");
	}

	/**
	 * The player goes in first, so the queue is never empty when insertSorted runs; cars are keyed
	 * by posY and other actors by y.
	 */
	public final void drawOrderSort() {
		this.drawQueue.removeAllElements();
		this.drawQueue.addElement(this.player);
		for (int i = 0; i < this.enemies.length; i++) {
			this.insertSorted(this.enemies[i], this.enemies[i].y);
		} 
		this.insertSorted(this.boss, this.boss.y);
		for (int i = 0; i < this.monsters.length; i++)
			this.insertSorted(this.monsters[i], this.monsters[i].y);
		for (int i = 0; i < this.cars.length; i++) {
			this.insertSorted(this.cars[i], this.cars[i].posY);
		} 
		this.insertSorted(this.boss, this.boss.y);
	}

	// Inserts an actor into the draw queue, keeping it ordered by y.
	private void insertSorted(Object actor, int y) {
		for (int i = 0; i < this.drawQueue.size(); i++) {
			if (y < (this.drawQueue.elementAt(i) instanceof Car
			    ? ((Car)this.drawQueue.elementAt(i)).posY
			    : ((Unit)this.drawQueue.elementAt(i)).y)) {
				this.drawQueue.insertElementAt(actor, i);
				return;
			} else if (i == this.drawQueue.size() - 1) {
				this.drawQueue.addElement(actor);
				return;
			} 
		} 
	}

	/**
	 * Paints the queue in order, offsetting every object by the map camera; cars are drawn only
	 * while active.
	 */
	public final void drawActors() {
		for (int i = 0; i < this.drawQueue.size(); i++) {
			if (this.drawQueue.elementAt(i) instanceof Car) {
				Car car = (Car)this.drawQueue.elementAt(i);
				StoryScreen hud = this.hud;
				if (car.active) {
					car.syncSprite();
					car.frames[car.modelIndex].paintAt(car.graphics,
					  car.track.getCameraX(), car.track.getCameraY() + car.animFrame);
					// Car models 2 and 3 also get the shared wheel sprite, 5 px left of the car,
					// when HUD field 10 parses to a nonzero number.
					if ((car.modelIndex == 2 || car.modelIndex == 3)
					    && Integer.parseInt(hud.fields[10]) != 0) {
						car.wheelSprite.setPosition(car.posX - 5, car.posY);
						car.wheelSprite.paintAt(car.graphics, car.track.getCameraX(),
						  car.track.getCameraY());
						car.wheelSprite.advance(30L);
					} 
				} 
			} else if (this.drawQueue.elementAt(i) instanceof PlayerUnit) {
				((PlayerUnit)this.drawQueue.elementAt(i))
				    .render(
				      this.map.getCameraX(), this.map.getCameraY(),
				      this.attackSprites);
			} else if (this.drawQueue.elementAt(i) instanceof Cow) {
				((Cow)this.drawQueue.elementAt(i)).render(
				  this.map.getCameraX(), this.map.getCameraY(),
				  this.attackSprites, this.faceSprite);
			} else if (this.drawQueue.elementAt(i) instanceof PlayerController) {
				((PlayerController)this.drawQueue.elementAt(i)).render(
				  this.map.getCameraX(), this.map.getCameraY());
			} else if (this.drawQueue.elementAt(i) instanceof Boss
			    && this.hud.step <= 6 && this.hud.step >= 3) {
				((Boss)this.drawQueue.elementAt(i)).paintBoss(
				  this.map.getCameraX(), this.map.getCameraY(),
				  this.attackSprites, this.effectSprites);
			} 
		} 
	}

	/**
	 * Before step 17, frame 0 is drawn in full, then frame 1 is clipped to the loaded share: a 200
	 * px bar at step 8 shows 200*8/17 = 94 px. Afterwards the clip is reset to the whole canvas so
	 * that later drawing is not cut off.
	 */
	public final void drawLoading() {
		if (this.loadStep < 17) {
			this.loadingBar.frameIndex = 0;
			this.loadingBar.paint(this.graphics);
			this.graphics.setClip(this.loadingBar.x, this.loadingBar.y,
			  this.loadingBar.getWidth() * this.loadStep / 17,
			  this.loadingBar.getHeight());
			this.loadingBar.frameIndex = 1;
			this.loadingBar.paint(this.graphics);
			this.graphics.setClip(0, 0, this.canvas.getWidth(),
			  this.canvas.getHeight());
		} else
			this.loadingBar.paint(this.graphics);
		this.graphics.setColor(149, 0, 0);
		// Anchor 17 is HCENTER | TOP, so the text is centered on the canvas 5 px below the bar.
		this.graphics.drawString(this.loadingText, this.canvas.getWidth() / 2,
		  this.loadingBar.y + this.loadingBar.height + 5, 17);
	}

	public final void drawTarget() {
		// A collidedIndex of -1 means no target; any other value is used directly as an index into
		// cars.
		if (this.player.collidedIndex != -1) {
			// The target marker follows the car's position plus the camera offset and steps one
			// frame per call.
			this.targetSprite.setPosition(
			  this.cars[this.player.collidedIndex].posX + this.map.getCameraX(),
			  this.cars[this.player.collidedIndex].posY + this.map.getCameraY());
			this.targetSprite.paint(this.graphics);
			this.targetSprite.nextFrame();
		} 
	}

	public final void drawUi() {
		// The bottom-left sprite is hidden while the intro menu is open, and the bottom-right one
		// while the task panel is active.
		if (!this.introScreen.menuOpen)
			this.uiSprites[0].paint(this.graphics);
		if (!this.taskPanel.active)
			this.uiSprites[1].paint(this.graphics);
	}

	// Sends an off-screen active monster (or the first one) after the target car.
	public final void putOutDriver() {
		for (int i = 0; i < this.monsters.length; i++) {
			// On screen means x and y plus the camera lie inside the clip area widened by 10 px on
			// the left and top.
			boolean visible =
			  this.monsters[i].x
			      + this.monsters[i].world.getCameraX() > -10
			      && this.monsters[i].y
			          + this.monsters[i].world.getCameraY() > -10
			      && this.monsters[i].x
			          + this.monsters[i].world.getCameraX() < this.monsters[i].graphics.getClipWidth()
			      && this.monsters[i].y
			          + this.monsters[i].world.getCameraY() < this.monsters[i].graphics.getClipHeight();
			// The first active monster that is off screen leaves the car at player.collidedIndex
			// and gets armor 1 and mode 1; if none qualifies, monsters[0] is used regardless.
			if (!visible && this.monsters[i].active) {
				this.monsters[i].leaveCar(
				  this.cars[this.player.collidedIndex]);
				this.monsters[i].setArmor((byte)1);
				this.monsters[i].mode = (byte)1;
				return;
			} 
		} 
		this.monsters[0].leaveCar(this.cars[this.player.collidedIndex]);
		this.monsters[0].setArmor((byte)1);
		this.monsters[0].mode = (byte)1;
	}
}
