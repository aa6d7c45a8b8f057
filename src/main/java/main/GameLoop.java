package main;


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


  public GameLoop(MainCanvas canvas, boolean continueGame) {
  game = canvas;
  graphics = game.graphics;
  if (!continueGame) {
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
    while (!done) {
      frameStartTime = StoryScreen.currentTime();
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
      if (state == 0) {
        world.drawLoading();
      } else if (state <= 4) {
        // The map is drawn twice, first as the base layer and last with the flag set, so
        // everything between sits under the top layer.
        world.map.paintMap(graphics, frameTime, false);
        world.effects.draw(world.map.getCameraX(), world.map.getCameraY(), graphics);
        for (byte actorIndex = 0; actorIndex < world.actors.size(); actorIndex++) {
          ((Actor) world.actors.elementAt(actorIndex)).draw(
          world.map.getCameraX(), world.map.getCameraY(), graphics);
        }
        world.drawActors();
        world.effects.drawOverlay(world.map.getCameraX(), world.map.getCameraY(), graphics);
        world.player.drawSelected(world.map.getCameraX(), world.map.getCameraY(), world.togetSprite);
        world.map.paintMap(graphics, frameTime, true);
        if (world.player.getBoardedCar() == -1) {
          world.weaponCounter.paint(graphics, world.player.character);
        } else {
          world.gearIndicator.paint(graphics);
        }
        if (world.hud.getSpriteX() != -1 && world.hud.getSpriteY() != -1) {
          world.radar.setTarget(world.hud.getSpriteX(), world.hud.getSpriteY());
          world.radar.paintRadar();
        } else {
          world.radar.paintSprite();
        }
        world.camera.paintProgress(graphics, world.player.getHealth(), world.player.getMaxHealth(), world.player.morale);
        world.hud.updateSprites();
        // Element 17 of hud.fields must parse as an int, or parseInt throws and ends the loop.
        if (Integer.parseInt(world.hud.fields[17]) != 0 && world.hud.step == 6) {
          world.timerHud.drawTimer(graphics, world.hud, world.player.morale);
        } else {
          world.timerHud.reset();
        }
        if (world.hud.succeeded) {
          world.timerHud.drawSuccessResult(graphics, world.hud);
        } else {
        if (world.hud.failed) {
          world.timerHud.drawFailResult(graphics, world.hud);
          }
        }
        world.counterOverlay.render(graphics, world.player, world.hud);
        world.taskPanel.draw(graphics, world.hud);
        if (world.introScreen.menuOpen) {
          IntroScreen menu = world.introScreen;
          // the menu sprite is loaded lazily the first time it is shown
          if (menu.stage == null && menu.menuOpen) {
            menu.stage = AnimatedSprite.load("sys2", "/newsprite/");
            menu.stage.setPosition(0, MainCanvas.screenHeight - menu.stage.getHeight());
            menu.stage.setSequence(0);
          }
          if (menu.stage != null) {
            menu.stage.paint(graphics);
            if (menu.stage.sequenceId == 2) {
              // In sequence 2 the shown frame tracks the current volume level.
              menu.stage.frameIndex = SoundPlayer.volume;
            } else {
              if (menu.stage.sequenceId == 0) {
                if (menu.stage.nextFrame()) {
                  menu.stage.setSequence(1);
                  menu.selection = 0;
                }
              } else {
                if (menu.stage.sequenceId == 1) {
                  menu.stage.frameIndex = menu.selection;
                }
              }
            }
          }
        } else
        if (world.introScreen.active || world.introScreen.stage != null) {
          world.introScreen.paint(graphics);
        }
        if (world.hud.waiting) {
          world.hud.paintScene();
        }
        world.drawTarget();
        world.drawUi();
      }
      if (state == 1 || state >= 3) {
        game.screen.step();
        if (StoryScreen.stageChanged && game.screen.finished) {
          world.hud.paintChangeStage();
        }
      }
      // Input is handled after the flush, so a key press shows from the next frame on.
      game.flushGraphics();
      if (state == 2) {
      if (world.introScreen.menuOpen || world.introScreen.active) {
        if (world.introScreen.menuOpen) {
          if (world.introScreen.stage.sequenceId == 1) {
            if (game.pendingAction == 1 || game.pendingAction == 50) {
              // Menu selection wraps through phases 0 to 3 in both directions, e.g. up from 0
              // gives 3.
              if (world.introScreen.selection - 1 < 0) {
                world.introScreen.selection = 3;
              } else {
                world.introScreen.selection--;
              }
            } else if (game.pendingAction == 6 || game.pendingAction == 56) {
              if (world.introScreen.selection + 1 > 3) {
                world.introScreen.selection = 0;
              } else {
                world.introScreen.selection ++;
              }
            } else if ((game.pendingAction == 8 || game.pendingAction == 53)) {
              if (world.introScreen.selection == 0) {
                world.introScreen.menuOpen = false;
                world.introScreen.stage = null;
              } else if (world.introScreen.selection == 1) {
                world.introScreen.active = true;
                world.introScreen.menuOpen = false;
                world.introScreen.stage = null;
            } else if (world.introScreen.selection == 2) {
              world.introScreen.stage.setSequence(2);
              world.introScreen.stage.frameIndex = 2;
            } else if (world.introScreen.selection == 3) {
              state = 3;
              MainCanvas.gameState = 1;
              }
            }
          }
        else
        if (world.introScreen.stage.sequenceId == 2) {
          if (game.pendingAction == 2 || game.pendingAction == 52) {
            MainCanvas.soundPlayer.adjustVolume(-1);
          } else
          if (game.pendingAction == 5 || game.pendingAction == 54) {
            MainCanvas.soundPlayer.adjustVolume(1);
          } else
          if ((game.pendingAction == 8 || game.pendingAction == 53)) {
            world.introScreen.stage.setSequence(1);
            world.introScreen.stage.frameIndex = 2;
          }
        }
      } else
      if (world.introScreen.active && game.pendingAction != 0) {
      if (world.introScreen.stage.sequenceId == 1){
        world.introScreen.active = false;
        world.introScreen.stage.setSequence(0);
        // Closing the submenu plays sequence 0 from its last frame.
        world.introScreen.stage.frameIndex = world.introScreen.stage.sequence.length - 1;}
        }
        if (game.pendingAction == -6) {
          world.introScreen.menuOpen = false;
          world.introScreen.stage = null;
        }
        // The key is consumed here so it cannot act again in updateState.
        game.pendingAction = 0;
      } else if (world.hud.waiting) {
        if (!world.hud.textActive && world.hud.prepareLine()) {
          if (world.hud.step == 2) {
            world.taskPanel.shown = true;
          }
          world.hud.textActive = false;
          world.hud.waiting = false;
          MainCanvas.soundPlayer.stop();
          world.hud.step++;
        }
        if (game.pendingAction != 0) {
          if (world.hud.textDone) {
            world.hud.advanceText();
          } else if (world.hud.isLineShown()) {
            world.hud.advanceText();
          }
          game.pendingAction = 0;
        }
      } else {
        updateState();
      }
      } else {
        updateState();
      }
      // frameTime is measured wall time; fps falls back to 1000 when no time has passed, so the
      // division never sees zero.
      if (StoryScreen.currentTime() != frameStartTime)
      {
        frameTime = (int) (StoryScreen.currentTime() - frameStartTime);
        fps = 1000 / frameTime;
      } else {
        fps = 1000;
      }
      // Frames are padded to at least 45 ms; e.g. a 30 ms frame sleeps 15 ms, and frameTime is
      // then set to 45 for the next draw.
      if (frameTime < 45) {
        try {
          Thread.sleep(45 - frameTime);
          frameTime = 45;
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
      // Only exact single-direction key states match; diagonal or combined presses do nothing
      // here.
      if ((i = game.getKeyStates()) == GameCanvas.LEFT_PRESSED) {
        if (world.player.getBoardedCar() == -1) {
          if (world.player.getMode() == 0) {
            world.player.walk((byte) 2);
          }
        } else {
          world.cars[world.player.getBoardedCar()].steer(true);
        }
      } else if (i == GameCanvas.RIGHT_PRESSED) {
        if (world.player.getBoardedCar() == -1) {
          if (world.player.getMode() == 0) {
            world.player.walk((byte) 6);
          }
        } else {
          world.cars[world.player.getBoardedCar()].steer(false);
        }
      } else if (i == GameCanvas.UP_PRESSED) {
        if (world.player.getMode() == 0) {
          world.player.walk((byte) 0);
        }
      } else if (i == GameCanvas.DOWN_PRESSED
                 && world.player.getMode() == 0) {
        world.player.walk((byte) 4);
      }
      // Number keys 1, 3, 7 and 9 give the diagonal actions.
      if (game.lastKey != 0) {
        if (game.lastKey == '1'
            && world.player.getMode() == 0) {
          world.player.walk((byte) 1);
        }
        else if (game.lastKey == '3'
                 && world.player.getMode() == 0) {
          world.player.walk((byte) 7);
        }
        else if (game.lastKey == '7'
                 && world.player.getMode() == 0) {
          world.player.walk((byte) 3);
        }
        else if (game.lastKey == '9'
                 && world.player.getMode() == 0) {
          world.player.walk((byte) 5);
        }
      }
      if (game.pendingAction != 0) {
        if (world.player.getBoardedCar() != -1) {
          if (game.pendingAction == 1) {
            world.cars[world.player.getBoardedCar()].shiftGear(true);
          } else if (game.pendingAction == 6) {
            world.cars[world.player.getBoardedCar()].shiftGear(false);
          }
        }
        if (game.pendingAction == 48) {
          if (world.player.getBoardedCar() == -1) {
            if (world.player.getCollidedIndex() != -1) {
              if (world.cars[world.player.getCollidedIndex()].getMode() != 0) {
                world.putOutDriver();
              }
              world.player.boardCar();
              if (world.player.getBoardedCar() != -1) {
                world.cars[world.player.getBoardedCar()]
                .startEngine((byte) 1);
              }
            }
          } else {
            world.player.leaveCar(world.cars[world.player.getBoardedCar()]);
          }
        }
        // Firing turns attack styles 0 and 1 into mode 4 and 2 and 3 into mode 5, then picks the
        // sound by weapon type.
        if (!world.taskPanel.shown && world.player.getMode() != 2) {
          if (game.pendingAction == 8 || game.pendingAction == 53) {
            if (world.player.getBoardedCar() == -1) {
              if (world.player.getAttackStyle() == 0) {
                world.player.setMode((byte) 4);
              } else if (world.player.getAttackStyle() == 1) {
                world.player.setMode((byte) 4);
              } else if (world.player.getAttackStyle() == 2) {
                world.player.setMode((byte) 5);
              } else if (world.player.getAttackStyle() == 3) {
                world.player.setMode((byte) 5);
              }
              if (world.player.character.getType() <= 2) {
                MainCanvas.soundPlayer.play("/sound/fire.wav", "audio/X-wav", 1, false);
              } else if (world.player.character.getType() == 3) {
                MainCanvas.soundPlayer.play("/sound/boom.wav", "audio/X-wav", 1, false);
              }
            }

          }
        }
        // Any key but -7 (which toggles it below) hides the panel while it is visible.
        if (world.taskPanel.shown)
        if (game.pendingAction != 0 && game.pendingAction != -7 && world.taskPanel.panel.isVisible()) {
          world.taskPanel.shown = false;
        }
        if (game.pendingAction == -7) {
          if (world.taskPanel.shown) {
            world.taskPanel.shown = false;
          } else {
            world.taskPanel.shown = true;
          }
        } else if (game.pendingAction == -6) {
          world.introScreen.menuOpen = true;
          world.taskPanel.shown = false;
        }
        game.pendingAction = 0;
      }
      // Cars with mode 1 are not updated here.
      for (int i1 = 0; i1 < world.carCount; i1++) {
        if (world.cars[i1].getMode() != 1) {
          world.cars[i1].update(frameTime);
        }
      }
      if (world.player.getBoardedCar() != -1) {
        world.cars[world.player.getBoardedCar()].updatePhysics();
      } else {
        world.player.update();
      }
      for (int i1 = 0; i1 < world.monsterCount; i1++) {
        world.monsters[i1].tickMonster();
      }
      world.hud.runStep();
      for (int j = 0; j < world.enemyCount; j++) {
        world.enemies[j].update();
        if (world.enemies[j].isDead()
            && world.enemies[j].getDropType() == -1) {
          // Type 8 spawns no actor.
          spawnType = world.enemies[j].rollBand();
          if (spawnType != 8) {
            world.actors.addElement(new Actor( spawnType,
                                          world.enemies[j].getX(),
                                          world.enemies[j].getY(), 30L, world.itemSprites));
          }
        }
      }
      world.boss.update();
      for (byte actorIndex = 0; actorIndex < world.actors.size(); actorIndex++) {
        if (((Actor) world.actors.elementAt(actorIndex)).tryHit(
              world.map, world.player)) {
          if (((Actor) world.actors.elementAt(actorIndex)).getType() == 9) {
            world.player.heal((byte) 90);
          } else {
            world.player.character.setType(((Actor) world.actors.elementAt(actorIndex)).getType());
          }
          // After a removal the index steps back so the element that moved into this slot is
          // checked too, unless the removed one was last.
          world.actors.removeElementAt(actorIndex);
          if (actorIndex != world.actors.size()) {
            actorIndex--;
          }
        }
      }
      for (byte actorIndex = 0; actorIndex < world.actors.size(); actorIndex++) {
        if (((Actor) world.actors.elementAt(actorIndex)).isExpired()) {
          world.actors.removeElementAt(actorIndex);
          if (actorIndex != world.actors.size()) {
            actorIndex--;
          }
        }
      }
      if (world.player.getBoardedCar() == -1) {
        world.gearIndicator.stop();
      } else {
        world.gearIndicator.setDirection(world.cars[world.player
                                    .getBoardedCar()].getGear());
      }
      // stageChanged leaves play for the story ending wipe.
      if (StoryScreen.stageChanged) {
        state = 4;
        game.screen.start(0, true);
      }
      world.drawOrderSort();
    }
    if (state == 3 && game.screen.finished) {
      done = true;
      System.gc();
    }
    if (state == 4 && game.screen.finished) {
      if (StoryScreen.stageChanged) {
        if (game.pendingAction != 0) {
          // A key press moves the dialogue on; at chapter 6 it also ends the loop and asks for the
          // intro.
          if (!world.player.isDead() && world.player.morale > 0) {
            if (world.hud.textDone) {
              world.hud.stageSprite = null;
              world.hud.advanceText();
              if (ScriptLoader.chapter == 6) {
                MainCanvas.gameState = 1;
                done = true;
                MainCanvas.showIntro = true;
              }
            } else if (world.hud.isLineShown()) {
              world.hud.advanceText();
            }
          } else {
            if (world.hud.textDone) {
              state = 3;
              MainCanvas.gameState = 1;
              world.hud.stageSprite = null;
              world.hud.advanceText();
            } else if (world.hud.isLineShown()) {
              world.hud.advanceText();
            }
          }
        }
        game.pendingAction = 0;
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
