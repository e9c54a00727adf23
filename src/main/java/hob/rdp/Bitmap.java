/*
 * Holds one image or brush pattern: its data, size, offset and flags, filled in by code in this
 * package and read through public getters; parseDuration sets an optional frame duration.
 */
package hob.rdp;

public final class Bitmap {
  
  int kind;  
  Object data;
  int width;
  int height;
  int offset;  
  boolean transparent;
  boolean interlaced;
  boolean hasDuration;
  int duration;

  Bitmap() {}

  public Object getData() {
    return data;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isTransparent() {
    return transparent;
  }

  /**
   * Needs at least one element, two when bit 0 of nums[0] is set; nums {1, 40} sets duration 40,
   * while {0, 40} clears the flag but keeps the old duration.
   */
  void parseDuration(int[] nums) {
    if ((nums[0]&0x1)!=0) {
      hasDuration = true;
      duration = nums[1];
    } else {
      hasDuration = false;
    }
  }

  public boolean hasDuration() {
    return hasDuration;
  }

  public int getDuration() {
    return duration;
  }

  /* brush pattern state, filled in by whoever builds a pattern */
  boolean solid;
  int solidColor;
  int bitsPerPixel;

  /** True for a pattern of one colour only, given by getSolidColor. */
  public boolean isSolid() {
    return solid;
  }

  public int getSolidColor() {
    return solidColor;
  }

  public int getBitsPerPixel() {
    return bitsPerPixel;
  }

  public boolean hasData() {
    return data != null;
  }

}
