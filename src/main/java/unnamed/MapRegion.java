/*
 * Reads one named rectangle from a map stream and tests other rectangles against it. If a read
 * fails, the error is printed and the remaining fields stay at zero or null.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapRegion {
  String label;
  
  short originX;
  
  short originY;
  
  short width;
  
  short height;
  
  public MapRegion(DataInputStream paramDataInputStream) {
    try {
      this.label = paramDataInputStream.readUTF();
      this.originX = paramDataInputStream.readShort();
      this.originY = paramDataInputStream.readShort();
      this.width = paramDataInputStream.readShort();
      this.height = paramDataInputStream.readShort();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  public final boolean overlaps(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Edges are inclusive, so a rectangle that only touches the region counts as overlapping.
    return ((this.originX + this.width >= paramInt1 && this.originY + this.height >= paramInt2 && paramInt1 + paramInt3 >= this.originX && paramInt2 + paramInt4 >= this.originY));
  }
}
