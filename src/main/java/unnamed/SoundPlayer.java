/*
 * Plays one sound at a time through a single MMAPI Player. The player is reused while the same
 * resource URL is requested and closed when a different URL or stop() arrives. play decides
 * whether to drop, restart, reuse or reload the sound, then applies the shared static volume and
 * the loop count and starts playback. The VolumeControl is cached per player and cleared whenever
 * that player closes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private VolumeControl volumeControl;
    private Player player;
    /**
     * Shared by all instances on a 0 to 5 scale. Each step is worth 20 on the 0 to 100
     * VolumeControl scale, so the default of 3 plays at 60.
     */
    public static byte volume = 3;
    private String currentUrl = "";
    private byte gcCounter;

    public final boolean play(String url, String type, int loopCount, boolean restart) {
        // A volume of 0 or the audio/X-wav type skips playback entirely. play returns false on
        // every path, including successful starts.
        if (volume == 0 || type.equals("audio/X-wav")) {
            countGc();
            return false;
        }
        String path = url;
        if (player != null) {
            // 400 is Player.STARTED
            if (player.getState() == 400) {
                // Without restart, a running sound keeps playing and the new request is
                // dropped.
                if (!restart) return false;

                try {
                    this.player.stop();
                    this.volumeControl = null;
                    this.player.close();
                    this.player = null;
                    // the same URL is loaded again below, since its player is gone
                    this.currentUrl = "";
                } catch (Exception ignored) {
                }
            } else if (!currentUrl.equals(path)) {
                // A player that is not started but holds a different URL is closed here so the new
                // one can be created below.
                this.volumeControl = null;
                this.player.close();
                this.player = null;
            }
        }

        countGc();
        // The same URL reuses the prefetched player; restart rewinds it so it starts again
        // from the beginning.
        if (!this.currentUrl.equals(path)) {
            currentUrl = path;
            try {
                player = Manager.createPlayer(StoryScreen.openResource(getClass(), path), type);
                player.realize();
                player.prefetch();
            } catch (IOException e1) {
                e1.printStackTrace();
                System.out.println("Loading Media files failed !");
            } catch (MediaException e) {
                e.printStackTrace();
                System.out.println("Loading Media files failed !");
            }
        } else if (restart) {
            try {
                this.player.setMediaTime(0L);
            } catch (Exception ignored) {
            }
        }
        setVolumeLevel(volume * 20);
        int finalLoopCount = loopCount;
        if (this.player != null) {
            // Only a loop count of exactly 1 plays once; any other value, such as 0 or 3, becomes
            // -1 and loops without end. The count is set only on a player that is not started,
            // because a started player rejects setLoopCount.
            if (this.player.getState() != 400) {
                if (finalLoopCount == 1) {
                    this.player.setLoopCount(finalLoopCount);
                } else {
                    this.player.setLoopCount(-1);
                }
            }
        }
        startPlayback();
        return false;
    }

    public final void stop() {
        if (player != null) {
            if (player.getState() == 400) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
            }
            volumeControl = null;
            player.close();
            player = null;
            countGc();
        }
        // Clearing the URL makes the next play call create a fresh player, even for the same
        // sound.
        currentUrl = "";
    }

    /**
     * Calls System.gc on every twelfth call. The counter climbs from 0 to 11, and the call that
     * finds 11 collects and resets it to 0.
     */
    private void countGc() {
        if (gcCounter > 10) {
            System.gc();
            gcCounter = 0;
        } else {
            ++gcCounter;
        }
    }

    public final void adjustVolume(int volumeDelta) {
        volume += volumeDelta;
        // Example: volume 5 with a delta of +1 stays at 5, and volume 0 with a delta of -2 stays
        // at 0. The new level goes to the current player at once if there is one.
        if (volume > 5) volume = 5;
        else if (volume < 0) volume = 0;

        setVolumeLevel(volume * 20);
    }

    private boolean startPlayback() {
        if (player != null) {
            try {
                if (player.getState() != 400) {
                    player.start();
                }
            } catch (MediaException e) {
                System.out.println("Playing media files failed !");
            }
        }
        return true;
    }

    private boolean setVolumeLevel(int level) {
        // With no player, or a level outside 0 to 100, the method returns false and changes
        // nothing. The control is fetched once per player and then cached.
        if (player != null && level >= 0 && level <= 100) {
            if (volumeControl != null) {
                volumeControl.setLevel(level);
            } else {
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(level);
            }
            return true;
        }
        return false;
    }
}
