package main;

import javax.microedition.lcdui.Graphics;

public final class ScreenWipe {

  /**
   * Set once the wipe has fully opened or fully closed; step keeps drawing after that.
   */
  boolean finished;
  private Graphics graphics;
  private int width;
  private int height;
  private int state;
  private int offset;

  private boolean closing;


  public ScreenWipe(Graphics g, int window_width, int window_height) {
  graphics = g;
  width = window_width;
  height = window_height;
  }

  /**
   * closing starts the bars at zero and grows them; opening starts them just past half the screen
   * and shrinks them to zero.
   */
  public final void start(int s, boolean close) {
  // the requested wipe style is ignored; the vertical wipe is always used
  state = 0;
  switch (state) {
  case 0:
  closing = close;
  finished = false;
  if (closing) {
  offset = 0;
  } else {
  // Half plus one makes the two bars overlap, so the screen starts fully covered.
  offset = height / 2 + 1;
  }
  return;
  case 1:
  closing = close;
  finished = false;
  if (closing) {
  offset = 0;
  } else {
  offset = width / 2 + 1;
  }
  break;
  }
  }

  public final void step() {
  switch (state) {
  case 0:
  graphics.setColor(0, 0, 0);
  graphics.fillRect(0, 0, width, offset);
  graphics.fillRect(0, height - offset, width, offset);
  if (closing) {
  if (offset > height / 2) {
  finished = true;
  } else {
  // Bars move 8 pixels a frame; e.g. a height of 320 takes 21 steps to pass 160.
  offset += 8;
  }
  } else if (offset <= 0) {
    offset = 0;
    finished = true;
  } else {
    offset -= 8;
  }
  break;
  case 1:
  graphics.setColor(0, 0, 0);
  graphics.fillRect(0, 0, offset, height);
  graphics.fillRect(width - offset, 0, offset, height);
  if (closing) {
  if (offset > width / 2) {
  finished = true;
  } else {
  offset += 8;
  }
  } else if (offset <= 0) {
    offset = 0;
    finished = true;
   } else {
    offset -= 8;
  }
  return;
  }
  }
}
