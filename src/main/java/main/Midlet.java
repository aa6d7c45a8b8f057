package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.StoryScreen;

public class Midlet extends MIDlet {

  private MainCanvas canvas;
  public static Midlet instance;

  public static int started = 0;

  protected void destroyApp(boolean unconditional) {
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    // The first start shows the story screen and bumps the counter; any later startApp, such as a
    // resume from pause, goes straight to the game canvas.
    if (started == 0) {
      StoryScreen ss = new StoryScreen(this, 0);
      ss.start2();
      started++;
    } else {
      startGame();
    }

  }

  public final void quitApp() {
    try {
      destroyApp(true);
    } catch (Exception e) {
    }
    notifyDestroyed();
  }

  public void setCurrentApp() {
    instance = this;
  }

  public void startGame() {
    // The canvas is built once and reused on later calls.
    if (canvas == null) {
      canvas = new MainCanvas(Display.getDisplay(this));
    }
    System.gc();
  }

  public void registerApp() {
    setCurrentApp();
  }

  public void resumeGame() {
    startGame();
  }
}
