/*
 * Loads map layers and labelled rectangular regions from a binary resource, then answers queries
 * that test a sprite's current frame boxes against those regions, or look up and reshape tiles in
 * the last layer. Region queries shift world coordinates by offsetX and offsetY to compare them
 * with the Graphics clip, so the caller must set these offsets before querying. findSpawnPoint and
 * getNeighborFlags fill and return shared member arrays, so each call overwrites what the previous
 * call returned. An instance exists only after load has read the whole stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Camera {

    /**
     * Reads the whole stream. The only way to build an instance is load.
     */
    private Camera( DataInputStream stream, String basePath ) {
        this.readMap(stream, basePath);
    }

    /**
     * Tries each region whose label equals regionName, and passes a region only when
     * Random.nextInt() % 10 is 8 or 9 (a negative nextInt gives a negative remainder, which always
     * fails). The candidate is the region origin plus 5. It is accepted when both coordinates are
     * positive and, after the camera offset, the point lies within threshold of the area from 0 to
     * the clip width and height but at least 10 pixels outside the clip. Example: clip
     * (0,0,240,320), threshold 50, screen point (-20,35) passes because -20 > -50 and -20 <= -10.
     */
    public final int[] findSpawnPoint( Graphics gfx, String regionName, int threshold ) {
        int regionCount = this.regions != null ? this.regions.length : 0;
        // (0, 0) also when no region is tried, not the point of an earlier call.
        this.resultPoint[0] = this.resultPoint[1] = 0;

        for ( int i = 0; i < regionCount; ++i ) {
            MapRegion region = this.regions[i];

            if ( region.label.equals(regionName) && this.random.nextInt() % 10 > 7 ) {
                this.resultPoint[0] = 5 + region.originX;
                this.resultPoint[1] = 5 + region.originY;
                if ( this.resultPoint[0] > 0 && this.resultPoint[1] > 0 ) {
                    int screenX = this.resultPoint[0] + this.offsetX;
                    int screenY = this.resultPoint[1] + this.offsetY;
                    // within the threshold of the screen, but outside the clip area
                    boolean onScreen = screenX > -threshold && screenY > -threshold &&
                                               screenX < gfx.getClipWidth() + threshold &&
                                               screenY < gfx.getClipHeight() + threshold &&
                                               (screenX <= gfx.getClipX() - 10 || screenY <= gfx.getClipY() - 10 ||
                                                        screenX >= gfx.getClipX() + gfx.getClipWidth() + 10 ||
                                                        screenY >= gfx.getClipY() + gfx.getClipHeight() + 10);
                    if ( onScreen ) {
                        return this.resultPoint;
                    }
                }

                // Reset before the next region so that a rejected candidate is never returned as a
                // hit.
                this.resultPoint[0] = this.resultPoint[1] = 0;
            }
        }

        return this.resultPoint;
    }

    /**
     * Returns eight flags, ORed over every "t" region. For each region, frame boxes of type 1 to 4
     * that overlap it, with width + height above 1, mark sideFlags[type - 1]. Even flags stand for
     * single sides and odd flags for the pairs (0,2), (1,2), (1,3) and (0,3). Example: boxes of
     * types 1 and 3 overlapping set sideFlags 0 and 2, which turns on flags[1] only.
     */
    public final boolean[] getNeighborFlags( AnimatedSprite sprite, int offsetX, int offsetY ) {
        // The returned array is shared, so results from the last call must be cleared first.
        for ( int i = 0, count = this.resultFlags.length; i < count; ++i ) {
            this.resultFlags[i] = false;
        }

        if ( this.regions == null ) {
            return this.resultFlags;
        }

        int regionCount = this.regions.length;

        SpriteFrame frame = sprite.getCurrentFrame();

        if ( frame.boxes == null ) {
            return this.resultFlags;
        }

        int frameBoxCount = frame.boxes.length;

        this.clearSideFlags();

        boolean[] flags = this.resultFlags;

        for ( int i = 0; i < regionCount; ++i ) {
            MapRegion region = this.regions[i];
            if ( region.label.equals("t") ) {
                for ( int j = 0; j < frameBoxCount; ++j ) {
                    MapObject box = frame.boxes[j];

                    if ( region.overlaps(offsetX + sprite.x + box.x, offsetY + sprite.y + box.y, box.width, box.height) &&
                                 box.width + box.height > 1 && box.type > 0 && box.type <= 4 ) {
                        this.sideFlags[box.type - 1] = true;
                    }
                }

                // No side touched by this region: skip the mapping so that no flag is set.
                if ( !this.sideFlags[0] && !this.sideFlags[1] && !this.sideFlags[2] && !this.sideFlags[3] ) {
                    this.clearSideFlags();
                    continue;
                }

                if ( this.sideFlags[0] && !this.sideFlags[2] && !this.sideFlags[3] ||
                             this.sideFlags[0] && this.sideFlags[2] && this.sideFlags[3] ) {
                    flags[0] = true;
                }

                if ( this.sideFlags[0] && this.sideFlags[2] && !this.sideFlags[1] && !this.sideFlags[3] ) {
                    flags[1] = true;
                }

                if ( this.sideFlags[2] && !this.sideFlags[0] && !this.sideFlags[1] ||
                             this.sideFlags[2] && this.sideFlags[0] && this.sideFlags[1] ) {
                    flags[2] = true;
                }

                if ( this.sideFlags[1] && this.sideFlags[2] && !this.sideFlags[0] && !this.sideFlags[3] ) {
                    flags[3] = true;
                }

                if ( this.sideFlags[1] && !this.sideFlags[2] && !this.sideFlags[3] ||
                             this.sideFlags[1] && this.sideFlags[2] && this.sideFlags[3] ) {
                    flags[4] = true;
                }

                if ( this.sideFlags[1] && this.sideFlags[3] && !this.sideFlags[0] && !this.sideFlags[2] ) {
                    flags[5] = true;
                }

                if ( this.sideFlags[3] && !this.sideFlags[0] && !this.sideFlags[1] ||
                             this.sideFlags[3] && this.sideFlags[0] && this.sideFlags[1] ) {
                    flags[6] = true;
                }

                if ( this.sideFlags[0] && this.sideFlags[3] && !this.sideFlags[1] && !this.sideFlags[2] ) {
                    flags[7] = true;
                }

                // Clear so the next region starts from no touched sides.
                this.clearSideFlags();
            }
        }

        return flags;
    }

    private void clearSideFlags() {
        for ( int i = 0, count = this.sideFlags.length; i < count; ++i ) {
            this.sideFlags[i] = false;
        }
    }

    /**
     * Returns the type of the first frame box, in region order and then box order, that overlaps a
     * "t" region lying within 10 pixels of the clip, or -1. Unlike findCollisionTypeAt, it does
     * not skip boxes whose width + height is 1 or less.
     */
    public final int findCollisionType( Graphics gfx, AnimatedSprite sprite ) {
        if ( this.regions == null ) {
            return -1;
        }

        int regionCount = this.regions.length;

        SpriteFrame frame = sprite.getCurrentFrame();
        if ( frame.boxes == null ) {
            return -1;
        }

        int frameBoxCount = frame.boxes.length;

        for ( int i = 0; i < regionCount; ++i ) {
            MapRegion region = this.regions[i];

            if ( region.label.equals("t") &&
                         this.isInClip(gfx, region.originX, region.originY, region.width, region.height, 10) ) {
                for ( int j = 0; j < frameBoxCount; ++j ) {
                    MapObject box = frame.boxes[j];

                    if ( region.overlaps(sprite.x + box.x, sprite.y + box.y, box.width, box.height) ) {
                        return box.type;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Works like findCollisionType, but shifts the sprite by offsetX and offsetY, widens the clip
     * margin to 150 pixels and ignores boxes whose width + height is 1 or less.
     */
    public final int findCollisionTypeAt( Graphics gfx, AnimatedSprite sprite, int offsetX, int offsetY ) {
        if ( this.regions == null ) {
            return -1;
        }

        int regionCount = this.regions.length;

        SpriteFrame frame = sprite.getCurrentFrame();
        if ( frame.boxes == null ) {
            return -1;
        }

        int frameBoxCount = frame.boxes.length;

        for ( int i = 0; i < regionCount; ++i ) {
            MapRegion region = this.regions[i];

            if ( region.label.equals("t") &&
                         this.isInClip(gfx, region.originX, region.originY, region.width, region.height, 150) ) {
                for ( int j = 0; j < frameBoxCount; ++j ) {
                    MapObject box = frame.boxes[j];
                    if ( region.overlaps(offsetX + sprite.x + box.x, offsetY + sprite.y + box.y, box.width,
                                                 box.height) && box.width + box.height > 1 ) {
                        return box.type;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * True when some frame box, shrunk by 2 pixels on each side, fits inside an "a" region near
     * the clip. The right edge is checked with >= and the bottom edge with >. Example: region
     * (0,0,20,20) and box at (1,1) of size 20x20 give 0 < 3, 20 >= 19 and 20 > 19, so the result
     * is true.
     */
    public final boolean touchesRegion( Graphics g2d, AnimatedSprite sprite ) {
        if ( this.regions == null ) {
            return false;
        }

        int regionCount = this.regions.length;

        SpriteFrame frame = sprite.getCurrentFrame();
        if ( frame.boxes == null ) {
            return false;
        }

        int frameBoxCount = frame.boxes.length;

        for ( int i = 0; i < regionCount; ++i ) {
            MapRegion region = this.regions[i];

            if ( this.regions[i].label.equals("a") &&
                         this.isInClip(g2d, region.originX, region.originY, region.width, region.height, 10) ) {
                for ( int j = 0; j < frameBoxCount; ++j ) {
                    MapObject box = frame.boxes[j];
                    if ( (region.originX < sprite.x + box.x + 2 && region.originY < sprite.y + box.y + 2 &&
                                  region.originX + region.width >= sprite.x + box.x + box.width - 2 &&
                                  region.originY + region.height > sprite.y + box.y + box.height - 2) &&
                                 box.width + box.height > 1 ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Converts the rectangle to screen space with the camera offset, then tests whether it
     * overlaps the clip widened by offsetPixels. Example: clip x 0, width 20, margin 10 accepts x
     * down to -30.
     */
    private boolean isInClip( Graphics graphics, int x, int y, int width, int height, int offsetPixels ) {
        x += this.offsetX;
        y += this.offsetY;

        return x >= graphics.getClipX() - width - offsetPixels && x < graphics.getClipX() + graphics.getClipWidth() + offsetPixels &&
                       y >= graphics.getClipY() - height - offsetPixels &&
                       y < graphics.getClipY() + graphics.getClipHeight() + offsetPixels;
    }

    /**
     * Stream layout: a layer count byte, then each layer, a selected-layer index byte, a region
     * count short, then the regions. Any exception is printed and swallowed, which can leave
     * layers partly filled or regions null. A count byte above 127 reads as negative and fails the
     * array allocation. A region count of zero or less leaves regions null, and every query checks
     * for that.
     */
    private void readMap( DataInputStream stream, String basePath ) {
        try {
            // One table is passed to every TileMap constructor, so all layers read from this
            // stream can reach the same entries.
            Hashtable tileSets = new Hashtable();
            byte mapCount = stream.readByte();
            this.layers = new TileMap[mapCount];

            for ( int i = 0; i < mapCount; ++i ) {
                this.layers[i] = new TileMap(stream, basePath, tileSets);
            }

            byte selectedMapIndex = stream.readByte();
            this.selectedLayer = this.layers[selectedMapIndex];

            short regionCount;
            if ( (regionCount = stream.readShort()) > 0 ) {
                this.regions = new MapRegion[regionCount];

                for ( int i = 0; i < this.regions.length; ++i ) {
                    this.regions[i] = new MapRegion(stream);
                }
            }

            // load closes the stream again and catches any error from that second close.
            stream.close();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves basePath + fileName relative to class AnimatedSprite, found once and cached. A missing
     * resource is printed and null is returned.
     */
    public static Camera load( String fileName, String basePath ) {
        // The class is looked up on the first call and kept in a static field for later calls.
        Class runtimeClass = animatedSpriteClass == null
                                     ? (animatedSpriteClass =
                                                findClass("unnamed.AnimatedSprite"))
                                     : animatedSpriteClass;

        InputStream spriteStream;

        if ( (spriteStream = runtimeClass.getResourceAsStream(basePath + fileName)) != null ) {
            DataInputStream dataInputStream = new DataInputStream(spriteStream);
            Camera sprite = new Camera(dataInputStream, basePath);

            try {
                dataInputStream.close();
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }

            return sprite;
        }

        System.out.println("newsprite error " + fileName);
        return null;
    }

    /**
     * Wraps the checked ClassNotFoundException in an Error, so load does not need to declare or
     * catch it.
     */
    private static Class findClass( String name ) {
        try {
            return Class.forName(name);
        }
        catch ( ClassNotFoundException ex ) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Reads the last layer and casts to byte, so tile values outside -128..127 wrap around.
     */
    public final byte getTileAt( int column, int row ) {
        return (byte) this.layers[this.layers.length - 1].getTile(column, row);
    }

    public final int pixelToColumn( int x ) {
        // Always 0 while StoryScreen.checkKeyTen() holds. Integer division truncates toward zero: with
        // tile width 16, x 40 gives column 2, and x from -15 to 15 all give column 0.
        return StoryScreen.checkKeyTen() ? 0 : x / this.layers[this.layers.length - 1].tileSet.cellWidth;
    }

    /**
     * Integer division truncates toward zero, as in pixelToColumn, but this method has no
     * StoryScreen check.
     */
    public final int pixelToRow( int y ) {
        return y / this.layers[this.layers.length - 1].tileSet.cellHeight;
    }

    /**
     * Looks at the tile at the cell in the last layer and returns a variant id, or -1 when no rule
     * matches. Tiles 2, 4, 6 and 8 choose between two results by id range: for tile 4, id 6 gives
     * 8 and id 13 gives 14. Tiles 0 and 10 look at their four neighbours in order. Tile 5 checks
     * for a plus shape or for the ends of a run. Where default sits in the switch does not affect
     * which case matches.
     */
    public final byte resolveTileVariant( int column, int row, byte id ) {
        TileMap selected;
        switch ((selected = this.layers[this.layers.length - 1]).getTileAt(column, row)) {
            case 0:
            case 10:
                if ( selected.getTileAt(column - 1, row) == 6 ) {
                    return 1;
                }

                if ( selected.getTileAt(column + 1, row) == 4 ) {
                    return 10;
                }

                if ( selected.getTileAt(column, row - 1) == 8 ) {
                    return 13;
                }

                if ( selected.getTileAt(column, row + 1) == 2 ) {
                    return 5;
                }

                return -1;

            default:
                return -1;

            case 2:
                if ( id > 8 ) {
                    return 10;
                }

                return 4;

            case 4:
                if ( id >= 4 && id <= 12 ) {
                    return 8;
                }

                return 14;

            case 6:
                if ( id > 4 && id < 12 ) {
                    return 6;
                }

                return 0;

            case 8:
                if ( id < 8 ) {
                    return 2;
                }

                return 12;

            case 5:
                if ( selected.getTileAt(column - 1, row) == 5 && selected.getTileAt(column + 1, row) == 5 &&
                             selected.getTileAt(column, row - 1) == 5 &&
                             selected.getTileAt(column, row + 1) == 5 ) {
                    // In a plus of 5s, when the cells two to the left and right are not 5, the
                    // horizontal variant is chosen.
                    if ( selected.getTileAt(column - 2, row) != 5 && selected.getTileAt(column + 2, row) != 5 ) {
                        if ( id >= 4 && id < 12 ) {
                            return 7;
                        }

                        return 15;
                    }

                    if ( selected.getTileAt(column, row - 2) != 5 && selected.getTileAt(column, row + 2) != 5 ) {
                        if ( id < 8 ) {
                            return 3;
                        }

                        return 11;
                    }
                } else {
                    if ( selected.getTileAt(column - 1, row) == 4 && selected.getTileAt(column + 1, row) == 6 ) {
                        if ( id >= 4 && id < 12 ) {
                            return 7;
                        }

                        return 15;
                    }

                    if ( selected.getTileAt(column, row - 1) == 2 && selected.getTileAt(column, row + 1) == 8 ) {
                        if ( id < 8 ) {
                            return 3;
                        }

                        return 11;
                    }

                    if ( selected.getTileAt(column - 1, row) == 4 ) {
                        return 8;
                    }

                    if ( selected.getTileAt(column + 1, row) == 6 ) {
                        return 0;
                    }

                    if ( selected.getTileAt(column, row - 1) == 2 ) {
                        return 4;
                    }

                    if ( selected.getTileAt(column, row + 1) == 8 ) {
                        return 12;
                    }
                }

                return -1;
        }
    }

    /**
     * Every tile query and the pixel-to-cell conversions use only the last entry.
     */
    public TileMap[] layers;
    /**
     * Chosen by the index byte in the stream; an index out of range ends reading through the
     * caught exception.
     */
    public TileMap selectedLayer;
    private MapRegion[] regions;
    /**
     * Added to world coordinates to give screen coordinates in isInClip and findSpawnPoint; the
     * other queries take their own offsets as arguments.
     */
    public int offsetX;
    public int offsetY;
    private Random random = new Random();
    /**
     * resultPoint, sideFlags and resultFlags are reused on every call; callers that need a result
     * to last must copy it.
     */
    private int[] resultPoint = new int[2];
    private boolean[] sideFlags = new boolean[4];
    private boolean[] resultFlags = new boolean[8];

    private static Class animatedSpriteClass;
}
