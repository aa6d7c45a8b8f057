/*
 * Holds the scroll offset and screen-shake state for one loaded map and paints its layers at that
 * offset. Callers move the view with followTarget, whose clamp helpers keep each offset between 0
 * and the negative of the map size less the screen size. They test visibility with isOutsideView.
 * paintMap runs in two passes, one for layer 0 and one for the other layers, and only the second
 * pass advances the shake. The class also records the counts and area for the current task's
 * spawns.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class MapCamera {
  public Camera map;
  
  private int cameraX = 0;
  
  private int cameraY = 0;
  
  private int shakeX;
  
  private int shakeY;
  
  private int shakeTimer;
  
  Random random = new Random();
  
  byte enemiesLeft;
  
  byte enemySlots;
  
  byte rivalsLeft;
  
  byte rivalSlots;
  
  int[] spawnArea = new int[4];
  
  public MapCamera(byte paramByte) {
    // Values 1 and 2 share map_1, and any value not listed leaves map null.
    switch (paramByte) {
      case 3:
        this.map = Camera.load("map_6.map", "/newsprite/");
        break;
      case 4:
        this.map = Camera.load("map_7.map", "/newsprite/");
        break;
      case 5:
        this.map = Camera.load("map_8.map", "/newsprite/");
        break;
      case 1:
      case 2:
        this.map = Camera.load("map_1.map", "/newsprite/");
        break;
    } 
  }
  
  public final int getCameraX() {
    return this.cameraX;
  }
  
  public final int getCameraY() {
    return this.cameraY;
  }
  
  public final void setCameraPosition(int paramInt1, int paramInt2) {
    this.cameraX = paramInt1;
    this.cameraY = paramInt2;
  }
  
  public final void paintMap(Graphics paramGraphics, int paramInt, boolean paramBoolean) {
    if (!paramBoolean)
      if (this.shakeTimer > 0) {
        this.shakeTimer--;
        // nextInt can return a negative value, so each shake offset falls between -3 and 3.
        this.shakeX = this.random.nextInt() % 4;
        this.shakeY = this.random.nextInt() % 4;
      } else {
        this.shakeX = 0;
        this.shakeY = 0;
      }  
    Camera camera = this.map;
    int i = this.cameraX + this.shakeX;
    int j = this.cameraY + this.shakeY;
    Camera camera1 = camera;
    camera1.offsetX = i;
    camera1.offsetY = j;
    if (camera.layers == null) {
      System.out.println("沒地圖層資料");
      return;
    } 
    if (paramBoolean) {
      try {
        camera.layers[0].paint(paramGraphics, i, j, paramInt);
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
    } else {
      // layer 0 is drawn only by the separate pass above
      for (int k = camera.layers.length - 1; k > 0; k--)
        camera.layers[k].paint(paramGraphics, i, j, paramInt); 
    } 
  }
  
  /**
   * The offset is never positive. For a map 480 wide on a 240-wide screen it stays between -240
   * and 0, so -200 moved by -60 stops at -240. Returns false in every case.
   */
  private boolean clampCameraX(int paramInt) {
    if (paramInt < 0) {
      if (this.cameraX + paramInt > -(this.map.selectedLayer.getWidth2() - MainCanvas.screenWidth)) {
        this.cameraX += paramInt;
      } else {
        this.cameraX = -(this.map.selectedLayer.getWidth2() - MainCanvas.screenWidth);
      } 
    } else if (paramInt > 0) {
      if (this.cameraX + paramInt < 0) {
        this.cameraX += paramInt;
      } else {
        this.cameraX = 0;
      } 
    } 
    return false;
  }
  
  private boolean clampCameraY(int paramInt) {
    if (paramInt < 0) {
      if (this.cameraY + paramInt > -(this.map.selectedLayer.getHeight2() - MainCanvas.screenHeight)) {
        this.cameraY += paramInt;
      } else {
        this.cameraY = -(this.map.selectedLayer.getHeight2() - MainCanvas.screenHeight);
      } 
    } else if (paramInt > 0) {
      if (this.cameraY + paramInt < 0) {
        this.cameraY += paramInt;
      } else {
        this.cameraY = 0;
      } 
    } 
    return false;
  }
  
  public final void followTarget(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // The absolute value of cameraX plus half the screen width is the map x at the screen centre.
    // The view scrolls against the velocity only when the target is past that centre and still
    // moving away from it. With cameraX -100 and width 240 the centre is 220, so a target at 230
    // moving +3 sets cameraX to -103.
    if (paramInt3 > 0 && paramInt1 > Math.abs(this.cameraX) + MainCanvas.screenWidth / 2) {
      clampCameraX(-paramInt3);
    } else if (paramInt3 < 0 && paramInt1 < Math.abs(this.cameraX) + MainCanvas.screenWidth / 2) {
      clampCameraX(-paramInt3);
    } 
    if (paramInt4 > 0 && paramInt2 > Math.abs(this.cameraY) + MainCanvas.screenHeight / 2) {
      clampCameraY(-paramInt4);
    } else if (paramInt4 < 0 && paramInt2 < Math.abs(this.cameraY) + MainCanvas.screenHeight / 2) {
      clampCameraY(-paramInt4);
    } 
  }
  
  /**
   * Sets up a task's spawns. Kind 1: count rival cars, entering at (x, y) (Car counts them down in
   * rivalsLeft and rivalSlots). Kind 3: a wave of count enemies inside the area x, y, width x
   * height (Unit.respawn counts them down in enemiesLeft and enemySlots).
   */
  public final void setUpSpawns(byte count, int kind, int x, int y) {
    // Kind 1 ignores width and height, so the zero size only matters for kind 3.
    setUpSpawns(count, kind, x, y, 0, 0);
  }
  
  public final void setUpSpawns(byte count, int kind, int x, int y, int width, int height) {
    // Kinds other than 1 and 3 change nothing.
    switch (kind) {
      case 1:
        this.rivalsLeft = count;
        this.rivalSlots = count;
        this.spawnArea[0] = x;
        this.spawnArea[1] = y;
        break;
      case 3:
        this.enemiesLeft = count;
        this.enemySlots = count;
        this.spawnArea[0] = x;
        this.spawnArea[1] = y;
        this.spawnArea[2] = width;
        this.spawnArea[3] = height;
        break;
    } 
  }
  
  public final void startShake(int paramInt) {
    // paintMap counts this down once on each pass that does not paint layer 0.
    this.shakeTimer = 15;
  }
  
  public final boolean isOutsideView(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
    // Converts the point to screen space and tests it against the clip rectangle, widened by the
    // margin on every side. True means the point lies outside. With cameraX -100, clip width 240
    // and margin 16, x from 85 to 355 counts as inside.
    return (paramInt1 > -this.cameraX - paramInt3 && paramInt2 > -this.cameraY - paramInt3 && paramInt1 < -this.cameraX + paramGraphics.getClipWidth() + paramInt3 && paramInt2 < -this.cameraY + paramGraphics.getClipHeight() + paramInt3) ? false : true;
  }
}
