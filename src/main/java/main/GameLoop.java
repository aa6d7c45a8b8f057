package main;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Actor;
import unnamed.AnimatedSprite;
import unnamed.IntroScreen;
import unnamed.LoadingScreen;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;
import unnamed.StoryScreen;

/**
 * Drives one game session: draw, wipe step, flush, input, then frame pacing, until done is set.
 */
public final class GameLoop {

  private MainCanvas game;
  private Graphics graphics;
  private boolean done;
  private long frameStartTime;

  private int fps, frameTime;
  private LoadingScreen world;
  private int state;
  private byte spawnType;


  public GameLoop(MainCanvas canvas, boolean flag) {
  game = canvas;
  graphics = game.graphics;
  if (!flag) {
  MainCanvas.saveStore.resetSettings(true);
  }
  world = new LoadingScreen(game);
  }

  /**
   * state runs 0 loading, 1 opening wipe, 2 play, 3 closing wipe to exit, 4 story ending wipe; 1
   * and 3 and up step the wipe.
   */
  public final void runLoop() {
    state = 0;
    GameLoop loop;
    for (loop = this; !loop.done;) {
      loop.frameStartTime = StoryScreen.currentTime();
      loop.graphics.setColor(0, 0, 0);
      loop.graphics.fillRect(0, 0, loop.game.getWidth(), loop.game.getHeight());
      if (loop.state == 0) {
        loop.world.drawLoading();
      } else if (loop.state <= 4) {
        // The map is drawn twice, first as the base layer and last with the flag set, so
        // everything between sits under the top layer.
        loop.world.map.paintMap(loop.graphics, loop.frameTime, false);
        loop.world.effects.draw(loop.world.map.getCameraX(), loop.world.map.getCameraY(), loop.graphics);
        for (byte byte1 = 0; byte1 < loop.world.actors.size(); byte1++) {
          ((Actor) loop.world.actors.elementAt(byte1)).draw(
          loop.world.map.getCameraX(), loop.world.map.getCameraY(), loop.graphics);
        }
        loop.world.drawActors();
        loop.world.effects.drawOverlay(loop.world.map.getCameraX(), loop.world.map.getCameraY(), loop.graphics);
        loop.world.player.drawSelected(loop.world.map.getCameraX(), loop.world.map.getCameraY(), loop.world.togetSprite);
        loop.world.map.paintMap(loop.graphics, loop.frameTime, true);
        if (loop.world.player.getBoardedCar() == -1) {
          loop.world.minimap.paint(loop.graphics, loop.world.player.character);
        } else {
          loop.world.viewport.paint(loop.graphics);
        }
        if (loop.world.hud.getSpriteX() != -1 && loop.world.hud.getSpriteY() != -1) {
          loop.world.world.setTarget(loop.world.hud.getSpriteX(), loop.world.hud.getSpriteY());
          loop.world.world.paintRadar();
        } else {
          loop.world.world.paintSprite();
        }
        loop.world.camera.paintProgress(loop.graphics, loop.world.player.getHealth(), loop.world.player.getMaxHealth(), loop.world.player.morale);
        loop.world.hud.updateSprites();
        // Element 17 of hud.fields must parse as an int, or parseInt throws and ends the loop.
        if (Integer.parseInt(loop.world.hud.fields[17]) != 0 && loop.world.hud.step == 6) {
          loop.world.dialog.drawTimer(loop.graphics, loop.world.hud, loop.world.player.morale);
        } else {
          loop.world.dialog.reset();
        }
        if (loop.world.hud.ready) {
          loop.world.dialog.drawSuccessResult(loop.graphics, loop.world.hud);
        } else {
        if (loop.world.hud.skipped) {
          loop.world.dialog.drawFailResult(loop.graphics, loop.world.hud);
          }
        }
        loop.world.shop.render(loop.graphics, loop.world.player, loop.world.hud);
        loop.world.scoreboard.draw(loop.graphics, loop.world.hud);
        if (loop.world.inputHandler.finished) {
          IntroScreen hashT = loop.world.inputHandler;
          Graphics g = loop.graphics;
          // the menu sprite is loaded lazily the first time it is shown
          if (hashT.stage == null && hashT.finished) {
            hashT.stage = AnimatedSprite.load("sys2", "/newsprite/");
            hashT.stage.setPosition(0, MainCanvas.screenHeight - hashT.stage.getHeight());
            hashT.stage.setSequence(0);
          }
          if (hashT.stage != null) {
            hashT.stage.paint(g);
            if (hashT.stage.sequenceId == 2) {
              // In sequence 2 the shown frame tracks the current volume level.
              hashT.stage.frameIndex = SoundPlayer.volume;
            } else {
              if (hashT.stage.sequenceId == 0) {
                if (hashT.stage.nextFrame()) {
                  hashT.stage.setSequence(1);
                  hashT.phase = 0;
                }
              } else {
                if (hashT.stage.sequenceId == 1) {
                  hashT.stage.frameIndex = hashT.phase;
                }
              }
            }
          }
        } else
        if (loop.world.inputHandler.active || loop.world.inputHandler.stage != null) {
          loop.world.inputHandler.paint(loop.graphics);
        }
        if (loop.world.hud.waiting) {
          loop.world.hud.paintScene();
        }
        loop.world.drawTarget();
        loop.world.drawUi();
      }
      if (loop.state == 1 || loop.state >= 3) {
        loop.game.screen.step();
        if (StoryScreen.stageChanged && loop.game.screen.finished) {
          loop.world.hud.paintChangeStage();
        }
      }
      // Input is handled after the flush, so a key press shows from the next frame on.
      loop.game.flushGraphics();
      if (loop.state == 2) {
      if (loop.world.inputHandler.finished || loop.world.inputHandler.active) {
        if (loop.world.inputHandler.finished) {
          if (loop.world.inputHandler.stage.sequenceId == 1) {
            if (loop.game.pendingAction == 1 || loop.game.pendingAction == 50) {
              // Menu selection wraps through phases 0 to 3 in both directions, e.g. up from 0
              // gives 3.
              if (loop.world.inputHandler.phase - 1 < 0) {
                loop.world.inputHandler.phase = 3;
              } else {
                loop.world.inputHandler.phase--;
              }
            } else if (loop.game.pendingAction == 6 || loop.game.pendingAction == 56) {
              if (loop.world.inputHandler.phase + 1 > 3) {
                loop.world.inputHandler.phase = 0;
              } else {
                loop.world.inputHandler.phase ++;
              }
            } else if ((loop.game.pendingAction == 8 || loop.game.pendingAction == 53)) {
              if (loop.world.inputHandler.phase == 0) {
                loop.world.inputHandler.finished = false;
                loop.world.inputHandler.stage = null;
              } else if (loop.world.inputHandler.phase == 1) {
                loop.world.inputHandler.active = true;
                loop.world.inputHandler.finished = false;
                loop.world.inputHandler.stage = null;
            } else if (loop.world.inputHandler.phase == 2) {
              loop.world.inputHandler.stage.setSequence(2);
              loop.world.inputHandler.stage.frameIndex = 2;
            } else if (loop.world.inputHandler.phase == 3) {
              loop.state = 3;
              MainCanvas.gameState = 1;
              }
            }
          }
        else
        if (loop.world.inputHandler.stage.sequenceId == 2) {
          if (loop.game.pendingAction == 2 || loop.game.pendingAction == 52) {
            MainCanvas.soundPlayer.adjustVolume(-1);
          } else
          if (loop.game.pendingAction == 5 || loop.game.pendingAction == 54) {
            MainCanvas.soundPlayer.adjustVolume(1);
          } else
          if ((loop.game.pendingAction == 8 || loop.game.pendingAction == 53)) {
            loop.world.inputHandler.stage.setSequence(1);
            loop.world.inputHandler.stage.frameIndex = 2;
          }
        }
      } else
      if (loop.world.inputHandler.active && loop.game.pendingAction != 0) {
      if (loop.world.inputHandler.stage.sequenceId == 1){
        loop.world.inputHandler.active = false;
        loop.world.inputHandler.stage.setSequence(0);
        // Closing the submenu plays sequence 0 from its last frame.
        loop.world.inputHandler.stage.frameIndex = loop.world.inputHandler.stage.sequence.length - 1;}
        }
        if (loop.game.pendingAction == -6) {
          loop.world.inputHandler.finished = false;
          loop.world.inputHandler.stage = null;
        }
        // The key is consumed here so it cannot act again in updateState.
        loop.game.pendingAction = 0;
      } else if (loop.world.hud.waiting) {
        if (!loop.world.hud.textActive && loop.world.hud.prepareLine()) {
          if (loop.world.hud.step == 2) {
            loop.world.scoreboard.shown = true;
          }
          loop.world.hud.textActive = false;
          loop.world.hud.waiting = false;
          MainCanvas.soundPlayer.stop();
          loop.world.hud.step++;
        }
        if (loop.game.pendingAction != 0) {
          if (loop.world.hud.textDone) {
            loop.world.hud.advanceText();
          } else if (loop.world.hud.isLineShown()) {
            loop.world.hud.advanceText();
          }
          loop.game.pendingAction = 0;
        }
      } else {
        updateState();
      }
      } else {
        updateState();
      }
      // frameTime is measured wall time; fps falls back to 1000 when no time has passed, so the
      // division never sees zero.
      if (StoryScreen.currentTime() != loop.frameStartTime)
      {
        loop.frameTime = (int) (StoryScreen.currentTime() - loop.frameStartTime);
        loop.fps = 1000 / loop.frameTime;
      } else {
        loop.fps = 1000;
      }
      // Frames are padded to at least 45 ms; e.g. a 30 ms frame sleeps 15 ms, and frameTime is
      // then set to 45 for the next draw.
      if (loop.frameTime < 45) {
        try {
          Thread.sleep(45 - loop.frameTime);
          loop.frameTime = 45;
        } catch (InterruptedException interruptedexception) {
        }
      }
    }

  }

  /**
   * Advances the state machine one frame; the checks run in order, so one call can move from 0 to
   * 1 and from 1 to 2.
   */
  private void updateState() {
    if (StoryScreen.checkKeyFifteenAlt()) {
      return;
    }
    int i;
    if (state == 0 && world.loadNext()) {
      state = 1;
      game.pendingAction = 0;
      // Centres the map on the start point in hud.fields[1] and [2], then clamps so the view stays
      // inside the map bounds.
      world.map.setCameraPosition(-Integer.parseInt(world.hud.fields[1]) + (MainCanvas.screenWidth / 2),
                            -Integer.parseInt(world.hud.fields[2]) + (MainCanvas.screenHeight / 2));
      if (-Integer.parseInt(world.hud.fields[1]) < -world.map.map.selectedLayer.getWidth2() + MainCanvas.screenWidth) {
        world.map.setCameraPosition(-world.map.map.selectedLayer.getWidth2() + MainCanvas.screenWidth, world.map.getCameraY());
      }
      if (-Integer.parseInt(world.hud.fields[2]) < -world.map.map.selectedLayer.getHeight2() + MainCanvas.screenHeight) {
        world.map.setCameraPosition(world.map.getCameraX(), -world.map.map.selectedLayer.getHeight2() + MainCanvas.screenHeight);
      }
    }
    if (state == 1 && game.screen.finished) {
      world.player.setPosition(
        Integer.parseInt(world.hud.fields[1]), Integer.parseInt(world.hud.fields[2]));
      state = 2;
    }
    if (state == 2) {
      GameLoop loop = this;
      // Only exact single-direction key states match; diagonal or combined presses do nothing
      // here.
      if ((i = ((GAMECANVAS) game).getKeyStates()) == GameCanvas.LEFT_PRESSED) {
        if (loop.world.player.getBoardedCar() == -1) {
          if (loop.world.player.getMode() == 0) {
            loop.world.player.walk((byte) 2);
          }
        } else {
          loop.world.cars[loop.world.player.getBoardedCar()].steer(true);
        }
      } else if (i == GameCanvas.RIGHT_PRESSED) {
        if (loop.world.player.getBoardedCar() == -1) {
          if (loop.world.player.getMode() == 0) {
            loop.world.player.walk((byte) 6);
          }
        } else {
          loop.world.cars[loop.world.player.getBoardedCar()].steer(false);
        }
      } else if (i == GameCanvas.UP_PRESSED) {
        if (loop.world.player.getMode() == 0) {
          loop.world.player.walk((byte) 0);
        }
      } else if (i == GameCanvas.DOWN_PRESSED
                 && loop.world.player.getMode() == 0) {
        loop.world.player.walk((byte) 4);
      }
      // Number keys 1, 3, 7 and 9 give the diagonal actions.
      if (loop.game.lastKey != 0) {
        if (loop.game.lastKey == '1'
            && loop.world.player.getMode() == 0) {
          loop.world.player.walk((byte) 1);
        }
        else if (loop.game.lastKey == '3'
                 && loop.world.player.getMode() == 0) {
          loop.world.player.walk((byte) 7);
        }
        else if (loop.game.lastKey == '7'
                 && loop.world.player.getMode() == 0) {
          loop.world.player.walk((byte) 3);
        }
        else if (loop.game.lastKey == '9'
                 && loop.world.player.getMode() == 0) {
          loop.world.player.walk((byte) 5);
        }
      }
      if (loop.game.pendingAction != 0) {
        if (loop.world.player.getBoardedCar() != -1) {
          if (loop.game.pendingAction == 1) {
            loop.world.cars[loop.world.player.getBoardedCar()].shiftGear(true);
          } else if (loop.game.pendingAction == 6) {
            loop.world.cars[loop.world.player.getBoardedCar()].shiftGear(false);
          }
        }
        if (loop.game.pendingAction == 48) {
          if (loop.world.player.getBoardedCar() == -1) {
            if (loop.world.player.getCollidedIndex() != -1) {
              if (loop.world.cars[loop.world.player.getCollidedIndex()].getMode() != 0) {
                loop.world.respawnMonster();
              }
              loop.world.player.boardCar();
              if (loop.world.player.getBoardedCar() != -1) {
                loop.world.cars[loop.world.player.getBoardedCar()]
                .startEngine((byte) 1);
              }
            }
          } else {
            loop.world.player.leaveCar(loop.world.cars[loop.world.player.getBoardedCar()]);
          }
        }
        // Firing turns attack styles 0 and 1 into mode 4 and 2 and 3 into mode 5, then picks the
        // sound by weapon type.
        if (!loop.world.scoreboard.shown && loop.world.player.getMode() != 2) {
          if (loop.game.pendingAction == 8 || loop.game.pendingAction == 53) {
            if (loop.world.player.getBoardedCar() == -1) {
              if (loop.world.player.getAttackStyle() == 0) {
                loop.world.player.setMode((byte) 4);
              } else if (loop.world.player.getAttackStyle() == 1) {
                loop.world.player.setMode((byte) 4);
              } else if (loop.world.player.getAttackStyle() == 2) {
                loop.world.player.setMode((byte) 5);
              } else if (loop.world.player.getAttackStyle() == 3) {
                loop.world.player.setMode((byte) 5);
              }
              if (loop.world.player.character.getType() <= 2) {
                MainCanvas.soundPlayer.play("/sound/fire.wav", "audio/X-wav", 1, false);
              } else if (loop.world.player.character.getType() == 3) {
                MainCanvas.soundPlayer.play("/sound/boom.wav", "audio/X-wav", 1, false);
              }
            }

          }
        }
        // Any key but -7 (which toggles it below) hides the panel while it is visible.
        if (loop.world.scoreboard.shown)
        if (loop.game.pendingAction != 0 && loop.game.pendingAction != -7 && loop.world.scoreboard.panel.isVisible()) {
          loop.world.scoreboard.shown = false;
        }
        if (loop.game.pendingAction == -7) {
          if (loop.world.scoreboard.shown) {
            loop.world.scoreboard.shown = false;
          } else {
            loop.world.scoreboard.shown = true;
          }
        } else if (loop.game.pendingAction == -6) {
          loop.world.inputHandler.finished = true;
          loop.world.scoreboard.shown = false;
        }
        loop.game.pendingAction = 0;
      }
      // Cars with mode 1 are not updated here.
      for (int i1 = 0; i1 < loop.world.carCount; i1++) {
        if (loop.world.cars[i1].getMode() != 1) {
          loop.world.cars[i1].update(loop.frameTime);
        }
      }
      if (loop.world.player.getBoardedCar() != -1) {
        loop.world.cars[loop.world.player.getBoardedCar()].updatePhysics();
      } else {
        loop.world.player.update();
      }
      for (int i1 = 0; i1 < loop.world.monsterCount; i1++) {
        loop.world.monsters[i1].tickMonster();
      }
      loop.world.hud.runStep();
      for (int j = 0; j < loop.world.enemyCount; j++) {
        loop.world.enemies[j].update();
        if (loop.world.enemies[j].isDead()
            && loop.world.enemies[j].getDropType() == -1) {
          // Type 8 spawns no actor.
          spawnType = loop.world.enemies[j].rollBand();
          if (spawnType != 8) {
            loop.world.actors.addElement(new Actor( spawnType,
                                          loop.world.enemies[j].getX(),
                                          loop.world.enemies[j].getY(), 30L, loop.world.itemSprites));
          }
        }
      }
      loop.world.boss.update();
      for (byte byte1 = 0; byte1 < loop.world.actors.size(); byte1++) {
        if (((Actor) loop.world.actors.elementAt(byte1)).tryHit(
              loop.world.map, loop.world.player)) {
          if (((Actor) loop.world.actors.elementAt(byte1)).getType() == 9) {
            loop.world.player.heal((byte) 90);
          } else {
            loop.world.player.character.setType(((Actor) loop.world.actors.elementAt(byte1)).getType());
          }
          // After a removal the index steps back so the element that moved into this slot is
          // checked too, unless the removed one was last.
          loop.world.actors.removeElementAt(byte1);
          if (byte1 != loop.world.actors.size()) {
            byte1--;
          }
        }
      }
      for (byte byte1 = 0; byte1 < loop.world.actors.size(); byte1++) {
        if (((Actor) loop.world.actors.elementAt(byte1)).isExpired()) {
          loop.world.actors.removeElementAt(byte1);
          if (byte1 != loop.world.actors.size()) {
            byte1--;
          }
        }
      }
      if (loop.world.player.getBoardedCar() == -1) {
        loop.world.viewport.stop();
      } else {
        loop.world.viewport.setDirection(loop.world.cars[loop.world.player
                                    .getBoardedCar()].getGear());
      }
      // stageChanged leaves play for the story ending wipe.
      if (StoryScreen.stageChanged) {
        loop.state = 4;
        loop.game.screen.start(0, true);
      }
      world.drawOrderSort();
    }
    if (state == 3 && game.screen.finished) {
      GameLoop loop = this;
      loop.done = true;
      System.gc();
    }
    if (state == 4 && game.screen.finished) {
      if (StoryScreen.stageChanged) {
        GameLoop loop = this;
        if (loop.game.pendingAction != 0) {
          // A key press moves the dialogue on; at chapter 6 it also ends the loop and asks for the
          // intro.
          if (!loop.world.player.isDead() && loop.world.player.morale > 0) {
            if (loop.world.hud.textDone) {
              loop.world.hud.stageSprite = null;
              loop.world.hud.advanceText();
              if (ScriptLoader.chapter == 6) {
                MainCanvas.gameState = 1;
                loop.done = true;
                MainCanvas.showIntro = true;
              }
            } else if (loop.world.hud.isLineShown()) {
              loop.world.hud.advanceText();
            }
          } else {
            if (loop.world.hud.textDone) {
              loop.state = 3;
              MainCanvas.gameState = 1;
              loop.world.hud.stageSprite = null;
              loop.world.hud.advanceText();
            } else if (loop.world.hud.isLineShown()) {
              loop.world.hud.advanceText();
            }
          }
        }
        loop.game.pendingAction = 0;
        return;
      } else {
        // Recentres on the start point before the closing wipe, the same way as on load.
        world.map.setCameraPosition(
          -Integer.parseInt(world.hud.fields[1]) + (MainCanvas.screenWidth / 2),
          -Integer.parseInt(world.hud.fields[2]) + (MainCanvas.screenHeight / 2));
        if (-Integer.parseInt(world.hud.fields[1]) < -world.map.map.selectedLayer
            .getWidth2()
            + MainCanvas.screenWidth) {
          world.map
          .setCameraPosition(-world.map.map.selectedLayer.getWidth2()
                       + MainCanvas.screenWidth, world.map.getCameraY());
        }
        if (-Integer.parseInt(world.hud.fields[2]) < -world.map.map.selectedLayer.getHeight2() + MainCanvas.screenHeight) {
          world.map.setCameraPosition(world.map.getCameraX(), -world.map.map.selectedLayer.getHeight2() + MainCanvas.screenHeight);
        }
        game.screen.start(0, false);
        done = true;
        MainCanvas.gameState = 5;
      }
    }
  }
}
