/*
 * Maps an EXIF orientation tag value to flags saying whether the image needs correcting and
 * whether width and height trade places.
 */
package com.dravivo.filedocumentprocessor.internal

// EXIF orientation tag values
case class OrientationAction private (tagValue: Int, swapDimensions: Boolean, requiresAdjustment: Boolean)

private object OrientationAction {

  /**
   * Values 5 to 8 involve a quarter turn, so dimensions swap; e.g. 6 gives swap=true, adjust=true.
   * Out-of-range values are kept but need no correction.
   */
  def apply(tagValue: Int): OrientationAction =
    if (tagValue >= 1 && tagValue <= 8) {
      OrientationAction(tagValue, tagValue >= 5, tagValue != 1)
    } else OrientationAction(tagValue, swapDimensions = false, requiresAdjustment = false)

  val TAG_1_None: OrientationAction = OrientationAction(1)
  val TAG_2_MirrorH: OrientationAction = OrientationAction(2)
  val TAG_3_Rotate180: OrientationAction = OrientationAction(3)
  val TAG_4_MirrorV: OrientationAction = OrientationAction(4)
  val TAG_5_MirrorHRotate90: OrientationAction = OrientationAction(5)
  val TAG_6_Rotate90: OrientationAction = OrientationAction(6)
  val TAG_7_MirrorHRotateMinus90: OrientationAction = OrientationAction(7)
  val TAG_8_Rotate270: OrientationAction = OrientationAction(8)

}
