package unnamed;

/**
 * A passer-by (kind 2, drawn with the role_ sprites). It spawns on the map's "a" regions, walks
 * the pavement (tile 10), turns there, reels when hit and then runs, and after its death makes
 * way for a fresh spawn. A driver put out of a car (LoadingScreen.putOutDriver) also runs.
 */
public final class PlayerController extends Unit {
    private byte timer;
    private byte savedDirection = -1;
    private byte runStart = -1;
    private byte tick;
    private byte tickLimit = 4;

    public PlayerController(byte k) {
        super(k);
    }

    // Plays a run of length frames starting at dir * length, as Cow does; returns true
    // once the run has finished.
    private boolean playRun(byte length, byte dir) {
        if (runStart == -1) {
            runStart = (byte) (dir * length);
            animFrame = runStart;
        } else {
            // The wait per frame shrinks as the run gets longer. With tickLimit 4 and length 1,
            // the frame advances once tick reaches 3.
            if (tick >= tickLimit - length) {
                tick = 0;
                animFrame++;
                // Stepping past the run ends it. The frame goes back to runStart and runStart to
                // -1, so the next call starts a new run.
                if (animFrame < runStart || animFrame >= runStart + length) {
                    animFrame = runStart;
                    runStart = -1;
                    return true;
                }
            } else {
                tick++;
            }
        }
        return false;
    }

    /**
     * Per-tick update, dispatched on mode. 0 walks the pavement, 1 runs, 2 plays a one-frame hit
     * reaction, 3 counts down then deactivates. An inactive passer-by tries a fresh spawn.
     */
    public final void tickMonster() {
        if (active) {
            updateSprite();
            if (mode == 0 || mode == 1) {
                applyDirectionVelocity();
                if (moveWithCollision()) {
                    randomizeDirection();
                }
                if (mode == 0) {
                    handleTurn();
                }
                // A passer-by killed by the player's car costs morale, so the hit is not in view.
                if (checkCollisions(false) && !handleDeath()) {
                    randomizeDirection();
                }
                advance();
            } else if (mode == 2) {
                if (savedDirection == -1) {
                    // The hit run's direction is taken once, when the hit reaction starts;
                    // direction may change before the run ends.
                    savedDirection = direction;
                }
                if (playRun((byte) 1, savedDirection)) {
                    savedDirection = -1;
                    // A survivor runs off the way the player faces, away from the hit.
                    if (!handleDeath()) {
                        setArmor((byte) 1);
                        direction = player.direction;
                        mode = 1;
                        // Four frames per direction: direction 3 starts at frame 12.
                        animFrame = (byte) (direction << 2);
                    }
                }
            } else if (mode == 3) {
                // The passer-by is deactivated on the 22nd tick in mode 3, and timer is reset for
                // its next spawn.
                if (timer > 20) {
                    active = false;
                    timer = 0;
                } else {
                    timer++;
                }
            }
        } else {
            // An inactive passer-by retries spawning on every tick.
            trySpawn();
        }
        updateVisibility();
    }

    public final void render(int camX, int camY) {
        if (active) {
            super.draw(camX, camY);
            if (!isDead()) {
                drawHealthBar(camX, camY);
            }
        }
    }
}
