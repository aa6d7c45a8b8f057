/*
 * Holds one animation frame read from a binary stream: a list of image tiles, each with a position
 * and a transform, and an optional list of typed boxes used for hit tests. AnimatedSprite supplies
 * the images and tile records that draw needs. draw places each tile inside the sprite under a
 * sprite-wide transform, combines that with the tile's own transform and skips tiles outside the
 * clip. The hit-test methods place this frame's boxes at a given point and test them against a
 * rectangle or against the boxes of another sprite's current frame. hitsSolidBox and
 * checkCollision skip box type 5, and getTriggerRect looks only for it; getTriggerRect,
 * getContactSide and the zone tests reuse arrays held in fields, so each call overwrites the last
 * result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {
   public short duration;
   /**
    * Null when the stream gives a box count of zero or less; draw and every hit-test method check
    * for null first and then report false, -1 or null.
    */
   public MapObject[] boxes;
   public boolean silhouette;
   /**
    * Parallel arrays with one entry per tile, all sized from the same count in readFrom: the tile
    * record index, the tile's x and y inside the sprite, and its transform.
    */
   private short[] tileIndices;
   private short[] tileX;
   private short[] tileY;
   private byte[] transforms;
   /**
    * Returned by getTriggerRect as x, y, width, height; the same array comes back on every call,
    * so a caller that keeps the values must copy them before the next call.
    */
   private int[] rectBuffer = new int[4];
   /**
    * Reset and refilled by each getContactSide call; entry type minus one is set for each touching
    * box of type 1 to 4.
    */
   private boolean[] contactFlags = new boolean[4];
   /**
    * Zone rectangle as x, y, width, height, rebuilt by hitsDirectionalZone and hitsCenteredZone.
    */
   private int[] rectScratch = new int[4];

   public SpriteFrame(DataInputStream var1) {
      this.readFrom(var1);
   }

   /**
    * Reads in this fixed order: duration, silhouette flag, an int and two bytes, the box count
    * with its boxes, then the tile count with index, x, y and transform per tile. On an
    * IOException the trace is printed and the frame keeps what it had read; a failure before the
    * tile count leaves tileIndices null.
    */
   private void readFrom(DataInputStream var1) {
      try {
         this.duration = var1.readShort();
         this.silhouette = var1.readBoolean();
         // The int and the two bytes after the silhouette flag are read only to keep the stream in
         // step; their values are dropped.
         var1.readInt();
         var1.readByte();
         var1.readByte();
         short var2;
         // A count of zero or below reads no boxes and leaves boxes null.
         if((var2 = var1.readShort()) > 0) {
            this.boxes = new MapObject[var2];

            for(int var3 = 0; var3 < this.boxes.length; ++var3) {
               this.boxes[var3] = new MapObject(var1);
            }
         }

         this.tileIndices = new short[var1.readShort()];
         this.tileY = new short[this.tileIndices.length];
         this.tileX = new short[this.tileIndices.length];
         this.transforms = new byte[this.tileIndices.length];

         for(int var6 = 0; var6 < this.tileIndices.length; ++var6) {
            this.tileIndices[var6] = var1.readShort();
            this.tileX[var6] = var1.readShort();
            this.tileY[var6] = var1.readShort();
            this.transforms[var6] = var1.readByte();
         }
      } catch (IOException var4) {
         var4.printStackTrace();
      }

   }

   /**
    * Draws each tile at (var3, var4) plus its place inside the sprite under the sprite transform
    * var5, then paints the boxes when var6 is set. Tiles go from last to first, so tile 0 is drawn
    * last and lies on top. var5 and the tile transforms use the MIDP Sprite values: 0 none, 1
    * mirror rot180, 2 mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90.
    */
   final void draw(Graphics var1, AnimatedSprite var2, int var3, int var4, int var5, boolean var6) {
      for(int var7 = this.tileIndices.length - 1; var7 >= 0; --var7) {
         // The tile index picks a record in the sprite's tileRefs; its imageIndex picks the
         // image and its regionIndex picks the region inside that image.
         RecordHeader var8 = var2.tileRefs[this.tileIndices[var7]];
         short var9 = this.tileX[var7];
         short var10 = this.tileY[var7];
         byte var11 = this.transforms[var7];
         ImageResource var12 = var2.images[var8.imageIndex];
         int var13 = var12.getFrameX(var8.regionIndex);
         int var14 = var12.getFrameY(var8.regionIndex);
         int var15 = var12.getFrameWidth(var8.regionIndex);
         int var16 = var12.getFrameHeight(var8.regionIndex);
         // The tile's own offset is kept as is for transform 0 and for any value the chain below
         // does not list.
         int var17 = var9;
         int var18 = var10;
         // place the tile inside the sprite according to the sprite's draw transform
         if(var5 == 2) {
            // For tiles that swapsAxes marks, width and height trade places in the sums below.
            // For example, with a sprite 40 wide, a tile at x 4 and a region 10 wide and 6 tall,
            // the walk case gives 40-4-6=30 and the other case gives 40-4-10=26.
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var2.getWidth() - var9 - var16;
            } else {
               var17 = var2.getWidth() - var9 - var15;
            }
         } else if(var5 == 5) {
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var2.getWidth() - var10 - var15;
               var18 = var9;
            } else {
               var17 = var2.getWidth() - var10 - var16;
               var18 = var9;
            }
         } else if(var5 == 3) {
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var2.getWidth() - var9 - var16;
               var18 = var2.getHeight() - var10 - var15;
            } else {
               var17 = var2.getWidth() - var9 - var15;
               var18 = var2.getHeight() - var10 - var16;
            }
         } else if(var5 == 6) {
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var10;
               var18 = var2.getHeight() - var16 - var9;
            } else {
               var17 = var10;
               var18 = var2.getHeight() - var15 - var9;
            }
         } else if(var5 == 7) {
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var2.getWidth() - var10 - var15;
               var18 = var2.getHeight() - var9 - var16;
            } else {
               var17 = var2.getWidth() - var10 - var16;
               var18 = var2.getHeight() - var9 - var15;
            }
         } else if(var5 == 1) {
            if(RecordHeader.swapsAxes(var11)) {
               var17 = var9;
               var18 = var2.getHeight() - var10 - var15;
            } else {
               var17 = var9;
               var18 = var2.getHeight() - var10 - var16;
            }
         } else if(var5 == 4) {
            RecordHeader.swapsAxes(var11);
            var17 = var10;
            var18 = var9;
         }

         // combine the tile's own transform with the sprite's draw transform
         int var19;
         // Composes the tile transform var11 with the sprite transform var5 into the one transform
         // handed to drawRegion. If either is 0, the result is the other. For example, tile 2
         // (mirror) under sprite 3 (rot180) gives 1 (mirror rot180), and tile 5 under sprite 6
         // gives 0 because the two quarter turns cancel. A tile value outside 0 to 7, or a sprite
         // value outside that range with a nonzero tile value, gives 0.
         label71:
         switch(var11) {
         case 0:
            var19 = var5;
            break;
         case 1:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 0;
               break label71;
            case 2:
               var19 = 3;
               break label71;
            case 3:
               var19 = 2;
               break label71;
            case 4:
               var19 = 5;
               break label71;
            case 5:
               var19 = 4;
               break label71;
            case 6:
               var19 = 7;
               break label71;
            case 7:
               var19 = 6;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 2:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 3;
               break label71;
            case 2:
               var19 = 0;
               break label71;
            case 3:
               var19 = 1;
               break label71;
            case 4:
               var19 = 6;
               break label71;
            case 5:
               var19 = 7;
               break label71;
            case 6:
               var19 = 4;
               break label71;
            case 7:
               var19 = 5;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 3:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 2;
               break label71;
            case 2:
               var19 = 1;
               break label71;
            case 3:
               var19 = 0;
               break label71;
            case 4:
               var19 = 7;
               break label71;
            case 5:
               var19 = 6;
               break label71;
            case 6:
               var19 = 5;
               break label71;
            case 7:
               var19 = 4;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 4:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 6;
               break label71;
            case 2:
               var19 = 5;
               break label71;
            case 3:
               var19 = 7;
               break label71;
            case 4:
               var19 = 0;
               break label71;
            case 5:
               var19 = 2;
               break label71;
            case 6:
               var19 = 1;
               break label71;
            case 7:
               var19 = 3;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 5:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 7;
               break label71;
            case 2:
               var19 = 4;
               break label71;
            case 3:
               var19 = 6;
               break label71;
            case 4:
               var19 = 1;
               break label71;
            case 5:
               var19 = 3;
               break label71;
            case 6:
               var19 = 0;
               break label71;
            case 7:
               var19 = 2;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 6:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 4;
               break label71;
            case 2:
               var19 = 7;
               break label71;
            case 3:
               var19 = 5;
               break label71;
            case 4:
               var19 = 2;
               break label71;
            case 5:
               var19 = 0;
               break label71;
            case 6:
               var19 = 3;
               break label71;
            case 7:
               var19 = 1;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         case 7:
            switch(var5) {
            case 0:
               var19 = var11;
               break label71;
            case 1:
               var19 = 5;
               break label71;
            case 2:
               var19 = 6;
               break label71;
            case 3:
               var19 = 4;
               break label71;
            case 4:
               var19 = 3;
               break label71;
            case 5:
               var19 = 1;
               break label71;
            case 6:
               var19 = 2;
               break label71;
            case 7:
               var19 = 0;
               break label71;
            default:
               var19 = 0;
               break label71;
            }
         default:
            var19 = 0;
            break label71;
         }

         // The draw point is added only after the transform sums, so those sums stay in sprite
         // coordinates.
         var17 += var3;
         var18 += var4;
         // skip tiles that lie completely outside the clip
         if(var17 >= var1.getClipX() - var15 && var17 < var1.getClipX() + var1.getClipWidth() && var18 >= var1.getClipY() - var16 && var18 < var1.getClipY() + var1.getClipHeight()) {
            // MIDP reads anchor 0 as top-left, so var17 and var18 are the tile's top-left corner
            // on screen.
            var1.drawRegion(var12.getImage(), var13, var14, var15, var16, var19, var17, var18, 0);
         }
      }

      // Box types outside 1 to 4 get no colour of their own: one that comes first fills in this
      // red, and a later one takes the colour the previous box left, white after a type 5 box.
      var1.setColor(255, 0, 0);
      if(this.boxes != null && var6) {
         for(int var20 = this.boxes.length - 1; var20 >= 0; --var20) {
            // Type 5 boxes are only outlined; all other types are filled.
            if(this.boxes[var20].type == 5) {
               var1.setColor(255, 255, 255);
               var1.drawRect(this.boxes[var20].x + var3, this.boxes[var20].y + var4, this.boxes[var20].width, this.boxes[var20].height);
            } else {
               byte var21 = this.boxes[var20].type;
               Graphics var25 = var1;
               switch(var21) {
               case 1:
                  var25.setColor(255, 0, 0);
                  break;
               case 2:
                  var25.setColor(150, 255, 50);
                  break;
               case 3:
                  var25.setColor(150, 0, 255);
                  break;
               case 4:
                  var25.setColor(250, 205, 205);
               }

               var1.fillRect(this.boxes[var20].x + var3, this.boxes[var20].y + var4, this.boxes[var20].width, this.boxes[var20].height);
            }
         }
      }

   }

   /**
    * Reports whether any box, shifted by (var5, var6), overlaps the rectangle var1, var2, var3,
    * var4, stopping at the first overlap. Unlike hitsSolidBox, it counts type 5 boxes too.
    */
   public final boolean hitsBox(int var1, int var2, int var3, int var4, int var5, int var6) {
      if(this.boxes == null) {
         return false;
      } else {
         int var7 = 0;

         while(true) {
            if(var7 < this.boxes.length) {
               if(!MapObject.rectsOverlap(var1, var2, var3, var4, this.boxes[var7].x + var5, this.boxes[var7].y + var6, this.boxes[var7].width, this.boxes[var7].height)) {
                  ++var7;
                  continue;
               }

               return true;
            }

            return false;
         }
      }
   }

   /**
    * The same test as hitsBox, but type 5 boxes are passed over.
    */
   public final boolean hitsSolidBox(int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      if(this.boxes == null) {
         return false;
      } else {
         int var8 = 0;

         while(true) {
            if(var8 < this.boxes.length) {
               if(this.boxes[var8].type == 5 || !MapObject.rectsOverlap(var1, var2, var3, var4, this.boxes[var8].x + var5, this.boxes[var8].y + var6, this.boxes[var8].width, this.boxes[var8].height)) {
                  ++var8;
                  continue;
               }

               return true;
            }

            return false;
         }
      }
   }

   /**
    * Gives the first type 5 box in frame coordinates, with no offset added. Returns null when
    * there is no such box or no boxes at all.
    */
   public final int[] getTriggerRect() {
      if(this.boxes == null) {
         return null;
      } else {
         int var1 = 0;

         while(true) {
            if(var1 < this.boxes.length) {
               if(this.boxes[var1].type == 5) {
                  this.rectBuffer[0] = this.boxes[var1].x;
                  this.rectBuffer[1] = this.boxes[var1].y;
                  this.rectBuffer[2] = this.boxes[var1].width;
                  this.rectBuffer[3] = this.boxes[var1].height;
                  return this.rectBuffer;
               }

               ++var1;
               continue;
            }

            return null;
         }
      }
   }

   /**
    * Places this frame's boxes at (var1, var2) and the boxes of var3's current frame at (var4,
    * var5), leaving out type 5 on both sides. Returns 1 as soon as two boxes overlap. Returns 2 if
    * some pair overlaps only once this frame's box is grown by var6 on every side, and -1 if
    * neither happens or either frame has no boxes.
    */
   public final byte checkCollision(int var1, int var2, AnimatedSprite var3, int var4, int var5, int var6) {
      SpriteFrame var7 = var3.getCurrentFrame();
      if(this.boxes != null && var7.boxes != null) {
         int var11 = -1;
         MapObject[] var8 = var7.boxes;

         for(int var9 = 0; var9 < this.boxes.length; ++var9) {
            if(this.boxes[var9].type == 5) {
               continue;
            }

            for(int var10 = 0; var10 < var8.length; ++var10) {
               // Shifting by var6 << 1 widens the box by the margin on both sides: with var6 3, a
               // box at x 10 and 20 wide is tested from x 7 with width 26. The grown test comes
               // first, so the exact test runs only for pairs that are already near.
               if(var8[var10].type != 5 && MapObject.rectsOverlap(var4 + var8[var10].x, var5 + var8[var10].y, var8[var10].width, var8[var10].height, var1 + (this.boxes[var9].x - var6), var2 + (this.boxes[var9].y - var6), this.boxes[var9].width + (var6 << 1), this.boxes[var9].height + (var6 << 1))) {
                  if(MapObject.rectsOverlap(var4 + var8[var10].x, var5 + var8[var10].y, var8[var10].width, var8[var10].height, var1 + this.boxes[var9].x, var2 + this.boxes[var9].y, this.boxes[var9].width, this.boxes[var9].height)) {
                     return 1;
                  }

                  var11 = 2;
               }
            }
         }

         return (byte)var11;
      } else {
         return -1;
      }
   }

   /**
    * Sets a flag for each box of this frame, type 1 to 4, that overlaps a box below type 5 of
    * var3's current frame. The frames are placed at (var1, var2) and (var4, var5), and the set of
    * flags is then turned into a side from 0 to 7, or -1. The type minus one indexes the flags, so
    * boxes here below type 5 must be of type 1 to 4.
    */
   public final byte getContactSide(int var1, int var2, AnimatedSprite var3, int var4, int var5) {
      SpriteFrame var6 = var3.getCurrentFrame();
      if(this.boxes != null && var6.boxes != null) {
         this.contactFlags[0] = false;
         this.contactFlags[1] = false;
         this.contactFlags[2] = false;
         this.contactFlags[3] = false;
         MapObject[] var7 = var6.boxes;

         for(int var8 = 0; var8 < this.boxes.length; ++var8) {
            if(this.boxes[var8].type >= 5) {
               continue;
            }

            for(int var9 = 0; var9 < var7.length; ++var9) {
               if(var7[var9].type < 5 && MapObject.rectsOverlap(var4 + var7[var9].x, var5 + var7[var9].y, var7[var9].width, var7[var9].height, var1 + this.boxes[var8].x, var2 + this.boxes[var8].y, this.boxes[var8].width, this.boxes[var8].height)) {
                  this.contactFlags[this.boxes[var8].type - 1] = true;
               }
            }
         }

         // The flags are read as a ring in the order 0, 2, 1, 3. One flag alone gives an even
         // result: flag 0 gives 0, flag 2 gives 2, flag 1 gives 4 and flag 3 gives 6. Two ring
         // neighbours give the odd value between them, so flags 1 and 2 give 3, and three flags
         // give the result of the middle one. All four give 0 and none give -1; an opposite pair
         // takes the first rule that matches, so 0 with 1 gives 0 and 2 with 3 gives 2.
         if(this.contactFlags[0] && !this.contactFlags[2] && !this.contactFlags[3] || this.contactFlags[0] && this.contactFlags[2] && this.contactFlags[3]) {
            return 0;
         } else if(this.contactFlags[0] && this.contactFlags[2] && !this.contactFlags[1] && !this.contactFlags[3]) {
            return 1;
         } else if(this.contactFlags[2] && !this.contactFlags[0] && !this.contactFlags[1] || this.contactFlags[2] && this.contactFlags[0] && this.contactFlags[1]) {
            return 2;
         } else if(this.contactFlags[1] && this.contactFlags[2] && !this.contactFlags[0] && !this.contactFlags[3]) {
            return 3;
         } else if(this.contactFlags[1] && !this.contactFlags[2] && !this.contactFlags[3] || this.contactFlags[1] && this.contactFlags[2] && this.contactFlags[3]) {
            return 4;
         } else if(this.contactFlags[1] && this.contactFlags[3] && !this.contactFlags[0] && !this.contactFlags[2]) {
            return 5;
         } else if(this.contactFlags[3] && !this.contactFlags[0] && !this.contactFlags[1] || this.contactFlags[3] && this.contactFlags[0] && this.contactFlags[1]) {
            return 6;
         } else {
            return (byte)(this.contactFlags[0] && this.contactFlags[3] && !this.contactFlags[1] && !this.contactFlags[2]?7:-1);
         }
      } else {
         System.out.println("no colid");
         return -1;
      }
   }

   /**
    * Builds a zone beside this frame's first box at (var2, var3) on the side that var1 picks. It
    * then reports whether any non-type-5 box of var4's current frame, placed at var4's own x and
    * y, overlaps that zone. Directions 0, 2, 4 and 6 give bands above, left of, below and right of
    * the box, var5 deep and reaching twice the box height past each end. Directions 1, 3, 5 and 7
    * give squares of side var5*3/4 at the top-left, bottom-left, bottom-right and top-right
    * corners.
    */
   public final boolean hitsDirectionalZone(byte var1, int var2, int var3, AnimatedSprite var4, short var5) {
      SpriteFrame var6 = var4.getCurrentFrame();
      if(this.boxes != null && var6.boxes != null) {
         switch(var1) {
         case 0:
            // With the box at 0,0, 10 wide and 8 tall, var5 20 and the frame at 0,0, the band runs
            // from x -16 and y -20 and is 42 wide and 20 tall.
            this.rectScratch[0] = var2 + this.boxes[0].x - (this.boxes[0].height << 1);
            this.rectScratch[1] = var3 + this.boxes[0].y - var5;
            this.rectScratch[2] = (this.boxes[0].height << 2) + this.boxes[0].width;
            this.rectScratch[3] = var5;
            break;
         case 1:
            // var5 40 gives a square of side 30; var5 10 gives 7, because 30/4 rounds down.
            this.rectScratch[0] = var2 + this.boxes[0].x - var5 * 3 / 4;
            this.rectScratch[1] = var3 + this.boxes[0].y - var5 * 3 / 4;
            this.rectScratch[2] = var5 * 3 / 4;
            this.rectScratch[3] = var5 * 3 / 4;
            break;
         case 2:
            this.rectScratch[0] = var2 + this.boxes[0].x - var5;
            this.rectScratch[1] = var3 + this.boxes[0].y - (this.boxes[0].height << 1);
            this.rectScratch[2] = var5;
            this.rectScratch[3] = this.boxes[0].height + (this.boxes[0].height << 2);
            break;
         case 3:
            this.rectScratch[0] = var2 + this.boxes[0].x - var5 * 3 / 4;
            this.rectScratch[1] = var3 + this.boxes[0].y + this.boxes[0].height;
            this.rectScratch[2] = var5 * 3 / 4;
            this.rectScratch[3] = var5 * 3 / 4;
            break;
         case 4:
            this.rectScratch[0] = var2 + this.boxes[0].x - (this.boxes[0].height << 1);
            this.rectScratch[1] = var3 + this.boxes[0].y + this.boxes[0].height;
            this.rectScratch[2] = this.boxes[0].width + (this.boxes[0].height << 2);
            this.rectScratch[3] = var5;
            break;
         case 5:
            this.rectScratch[0] = var2 + this.boxes[0].x + this.boxes[0].width;
            this.rectScratch[1] = var3 + this.boxes[0].y + this.boxes[0].height;
            this.rectScratch[2] = var5 * 3 / 4;
            this.rectScratch[3] = var5 * 3 / 4;
            break;
         case 6:
            this.rectScratch[0] = var2 + this.boxes[0].x + this.boxes[0].width;
            this.rectScratch[1] = var3 + this.boxes[0].y - (this.boxes[0].height << 1);
            this.rectScratch[2] = var5;
            this.rectScratch[3] = this.boxes[0].height + (this.boxes[0].height << 2);
            break;
         case 7:
            this.rectScratch[0] = var2 + this.boxes[0].x + this.boxes[0].width;
            this.rectScratch[1] = var3 + this.boxes[0].y - var5 * 3 / 4;
            this.rectScratch[2] = var5 * 3 / 4;
            this.rectScratch[3] = var5 * 3 / 4;
         }

         // A var1 outside 0 to 7 leaves rectScratch as the last zone call set it.
         for(int var8 = 0; var8 < this.boxes.length; ++var8) {
            MapObject[] var7 = var6.boxes;

            for(int var10 = 0; var10 < var7.length; ++var10) {
               if(var7[var10].type != 5 && MapObject.rectsOverlap(var4.x + var7[var10].x, var4.y + var7[var10].y, var7[var10].width, var7[var10].height, this.rectScratch[0], this.rectScratch[1], this.rectScratch[2], this.rectScratch[3])) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Places a square of side var4 centred on this frame's first box at (var1, var2). Reports
    * whether any box of var3's current frame, type 5 included and placed at var3's x and y,
    * overlaps that square.
    */
   public final boolean hitsCenteredZone(int var1, int var2, AnimatedSprite var3, short var4) {
      SpriteFrame var5 = var3.getCurrentFrame();
      if(this.boxes != null && var5.boxes != null) {
         // With the box at x 0 and 20 wide and var4 30, (20-30)/2 gives -5, so the square starts 5
         // left of the box and ends 5 past its right edge.
         this.rectScratch[0] = var1 + this.boxes[0].x + (this.boxes[0].width - var4) / 2;
         this.rectScratch[1] = var2 + this.boxes[0].y + (this.boxes[0].height - var4) / 2;
         this.rectScratch[2] = var4;
         this.rectScratch[3] = var4;

         for(int var8 = 0; var8 < this.boxes.length; ++var8) {
            MapObject[] var6 = var5.boxes;

            for(int var7 = 0; var7 < var6.length; ++var7) {
               if(MapObject.rectsOverlap(var3.x + var6[var7].x, var3.y + var6[var7].y, var6[var7].width, var6[var7].height, this.rectScratch[0], this.rectScratch[1], this.rectScratch[2], this.rectScratch[3])) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   static {
      int[] var0;
      (var0 = new int[6])[1] = 16777215;
      var0[2] = 16711680;
      var0[3] = 255;
      var0[4] = 65280;
      var0[5] = 16776960;
   }
}
