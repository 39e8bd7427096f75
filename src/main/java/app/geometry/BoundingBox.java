/*
 * Rectangle of four corner points over a BitMatrix, with integer bounds fixed at construction. The
 * main constructor fills in a missing side at the image edge. merge joins one box's left side to
 * another's right side, and addMissingRows stretches one side up or down within the image. Both
 * build new boxes through the main constructor, except that merge returns an argument as is when
 * the other is null.
 */
package app.geometry;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

/**
 * 用于标识识别后的外边框，提供了合并，增加缺失的行的方法
 */
final class BoundingBox {

  private final BitMatrix matrix;
  private final ResultPoint topLeft;
  private final ResultPoint bottomLeft;
  private final ResultPoint topRight;
  private final ResultPoint bottomRight;
  /**
   * Bounds truncate the float corners to int: minX comes from the left corners, maxX from the
   * right, minY from the top, and maxY from the bottom.
   */
  private final int minX;
  private final int maxX;
  private final int minY;
  private final int maxY;


  /**
   * Copies every field, sharing the matrix and corner objects with the source box.
   */
  BoundingBox(BoundingBox boundingBox) {
    this.matrix = boundingBox.matrix;
    topLeft = boundingBox.topLeft;
    bottomLeft = boundingBox.bottomLeft;
    topRight = boundingBox.topRight;
    bottomRight = boundingBox.bottomRight;
    minX = boundingBox.minX;
    maxX = boundingBox.maxX;
    minY = boundingBox.minY;
    maxY = boundingBox.maxY;
  }

  BoundingBox(BitMatrix matrix,
              ResultPoint topLeft,
              ResultPoint bottomLeft,
              ResultPoint topRight,
              ResultPoint bottomRight) throws NotFoundException {

    // A side counts as missing if either of its corners is null, and then both of its corners are
    // replaced.
    boolean leftUnspecified = topLeft == null || bottomLeft == null;
    boolean rightUnspecified = topRight == null || bottomRight == null;
    if (leftUnspecified && rightUnspecified) {
      throw NotFoundException.getNotFoundInstance();
    }
    if (leftUnspecified) {
      topLeft = new ResultPoint(0, topRight.getY());
      bottomLeft = new ResultPoint(0, bottomRight.getY());
    } else if (rightUnspecified) {
      topRight = new ResultPoint(matrix.getWidth() - 1, topLeft.getY());
      bottomRight = new ResultPoint(matrix.getWidth() - 1, bottomLeft.getY());
    }

    this.matrix = matrix;
    this.topLeft = topLeft;
    this.bottomLeft = bottomLeft;
    this.topRight = topRight;
    this.bottomRight = bottomRight;
    this.minX = (int) Math.min(topLeft.getX(), bottomLeft.getX());
    this.maxX = (int) Math.max(topRight.getX(), bottomRight.getX());
    this.minY = (int) Math.min(topLeft.getY(), topRight.getY());
    this.maxY = (int) Math.max(bottomLeft.getY(), bottomRight.getY());
  }

  /**
   * Returns null when both boxes are null; otherwise the result keeps the left box's matrix.
   */
  static BoundingBox merge(BoundingBox leftBox, BoundingBox rightBox) throws NotFoundException {
    if (leftBox == null) {
      return rightBox;
    }
    if (rightBox == null) {
      return leftBox;
    }
    return new BoundingBox(leftBox.matrix, leftBox.topLeft, leftBox.bottomLeft,
        rightBox.topRight, rightBox.bottomRight);
  }

  BoundingBox addMissingRows(int missingStartRows, int missingEndRows, boolean isLeft) throws
      NotFoundException {
    ResultPoint newTopLeft = topLeft;
    ResultPoint newBottomLeft = bottomLeft;
    ResultPoint newTopRight = topRight;
    ResultPoint newBottomRight = bottomRight;

    // Only the chosen side moves, and a count of zero or less leaves that corner as it was.
    if (missingStartRows > 0) {
      ResultPoint top = isLeft ? topLeft : topRight;
      int newMinY = (int) top.getY() - missingStartRows;
      // A top at y 5 with 8 missing rows gives -3, which is clamped to row 0.
      if (newMinY < 0) {
        newMinY = 0;
      }
      ResultPoint newTop = new ResultPoint(top.getX(), newMinY);
      if (isLeft) {
        newTopLeft = newTop;
      } else {
        newTopRight = newTop;
      }
    }

    if (missingEndRows > 0) {
      ResultPoint bottom = isLeft ? bottomLeft : bottomRight;
      int newMaxY = (int) bottom.getY() + missingEndRows;
      // With height 100, a bottom at 95 plus 10 rows is clamped to 99.
      if (newMaxY >= matrix.getHeight()) {
        newMaxY = matrix.getHeight() - 1;
      }
      ResultPoint newBottom = new ResultPoint(bottom.getX(), newMaxY);
      if (isLeft) {
        newBottomLeft = newBottom;
      } else {
        newBottomRight = newBottom;
      }
    }

    return new BoundingBox(matrix, newTopLeft, newBottomLeft, newTopRight, newBottomRight);
  }

  int getMinX() {
    return minX;
  }

  int getMaxX() {
    return maxX;
  }

  int getMinY() {
    return minY;
  }

  int getMaxY() {
    return maxY;
  }

  ResultPoint getTopLeft() {
    return topLeft;
  }

  ResultPoint getTopRight() {
    return topRight;
  }

  ResultPoint getBottomLeft() {
    return bottomLeft;
  }

  ResultPoint getBottomRight() {
    return bottomRight;
  }
}
