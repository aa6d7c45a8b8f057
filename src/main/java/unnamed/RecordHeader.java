package unnamed;

import java.io.DataInputStream;

public final class RecordHeader {
   public byte kind;
   public short length;

   /**
    * Reads a one-byte kind and then a two-byte big-endian length. If the read fails, the fields
    * keep whatever was read before the failure.
    */
   public RecordHeader(DataInputStream stream) {
      DataInputStream input = stream;
      RecordHeader self = this;

      try {
         self.kind = input.readByte();
         self.length = input.readShort();
      } catch (Exception e) {
         Exception error = e;
         e.printStackTrace();
      }
   }

   /**
    * True only for the values 4 through 7.
    */
   static boolean isWalkFrame(int value) {
      if (value != 4 && value != 7 && value != 6 && value != 5) {
         return false;
      } else {
         return true;
      }
   }
}
