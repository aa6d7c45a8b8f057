package unnamed;

import java.io.DataInputStream;

public final class RecordHeader {
   public byte regionIndex;
   public short imageIndex;

   /**
    * Reads a one-byte region index and then a two-byte big-endian image index. If the read fails,
    * the fields keep whatever was read before the failure.
    */
   public RecordHeader(DataInputStream stream) {
      try {
         this.regionIndex = stream.readByte();
         this.imageIndex = stream.readShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * True only for the transforms 4 through 7, which turn the tile by 90 degrees.
    */
   static boolean swapsAxes(int transform) {
      if (transform != 4 && transform != 7 && transform != 6 && transform != 5) {
         return false;
      } else {
         return true;
      }
   }
}
