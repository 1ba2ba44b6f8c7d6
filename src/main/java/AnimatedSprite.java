/*
 * Keeps a sprite sheet cut into equal frames and plays them through a sequence of frame numbers,
 * drawing the current frame with one of eight flip or rotate transforms. Changing the transform
 * moves x and y so that the pivot point stays in place on screen, and recomputes the collision
 * bounds from the clip rectangle. collidesWith tests those bounds against the non-empty cells of a
 * TileMap, either cell by cell or, at pixel level, through pixelsCollide on the overlap with each
 * cell. The constructors run initFrames, resetClip and applyTransform in that order.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends BaseSprite {

    public CachedImage sheet;
    public int frameCount;
    /**
     * Top-left corner of each frame inside the sheet, indexed by frame number in row-major order.
     */
    public int[] frameXs;
    public int[] frameYs;
    public int frameWidth;
    public int frameHeight;
    /**
     * sequence maps a play position to a frame number; frameIndex is a position in sequence, not a
     * frame number.
     */
    public int[] sequence;
    public int frameIndex;

    /**
     * True once setSequence has been given an array; initFrames then leaves sequence as it is.
     */
    private boolean customSequence;
    /**
     * Pivot in untransformed frame coordinates; applyTransform keeps this point fixed on screen.
     */
    public int pivotX;
    public int pivotY;
    /**
     * Collision rectangle in untransformed frame coordinates; resetClip makes it the whole frame.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Transform code 0 to 7; codes 4 to 7 swap the frame's width and height.
     */
    public int transform;
    /**
     * The clip rectangle after the current transform, relative to x and y; collidesWith reads it.
     */
    public int boundX;
    public int boundY;
    public int boundW;
    public int boundH;

    public AnimatedSprite(CachedImage image) {
        super(image.width, image.height);
        // The whole image becomes one frame.
        initFrames(image, image.width, image.height, false);
        // resetClip must run before applyTransform because computeBounds reads the clip fields;
        // with transform still 0, applyTransform(0) moves nothing and only sets bounds and size.
        resetClip();
        applyTransform(0);
    }

    public AnimatedSprite(CachedImage image, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);
        // Both sides must divide evenly: a 48x32 image with 16x16 frames passes, but 16x20 frames
        // fail because 32 % 20 is not 0.
        if ((frameWidth < 1) || (frameHeight < 1) || (image.width % frameWidth != 0) || (image.height % frameHeight != 0)) {
            throw new IllegalArgumentException("Sprite " + image.name + " (iw:" + image.width + ",ih:" + image.height + ", frameSize:" + frameWidth + "," + frameHeight + ")");
        }
        initFrames(image, frameWidth, frameHeight, false);
        resetClip();
        applyTransform(0);
    }

    public final void setPivot(int x, int y) {
        pivotX = x;
        pivotY = y;
    }

    public final void setFrame(int sequenceIndex) {
        if ((sequenceIndex < 0) || (sequenceIndex >= sequence.length)) {
            throw new IndexOutOfBoundsException();
        }
        frameIndex = sequenceIndex;
    }

    public final void advance() {
        // Wraps to the start, so position 3 of a four-entry sequence goes to 0.
        frameIndex = (frameIndex + 1) % sequence.length;
        // For the sheet with this name the position is held at 0, so only the first entry of the
        // sequence is ever shown.
        if(sheet.name.compareTo("amigo1_s40_no_7210")==0)
        {
            frameIndex = 0;
        }
    }

    public final void paint(Graphics g) {
  
        if (g == null) {
            throw new NullPointerException();
        }
        if (visible) {
            // Draws frame sequence[frameIndex] with the current transform, top-left at x and y.
            sheet.drawRegion(g, frameXs[sequence[frameIndex]], frameYs[sequence[frameIndex]], frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    
    }

    public final void setSequence(int[] sequenceIn) {
        if (sequenceIn == null) {
            // Null restores the identity sequence over all frames and rewinds to its start.
            frameIndex = 0;
            customSequence = false;
            sequence = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                sequence[i] = i;
            }
            return;
        }

        if (sequenceIn.length < 1) {
            throw new IllegalArgumentException();
        }
        // Every entry is checked before any field changes, so a bad entry leaves the old sequence
        // in place.
        for (int i = 0; i < sequenceIn.length; i++) {
            if ((sequenceIn[i] < 0) || (sequenceIn[i] >= frameCount)) {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        customSequence = true;

        // The caller's array is copied, so later changes to it do not change playback.
        sequence = new int[sequenceIn.length];
        System.arraycopy(sequenceIn, 0, sequence, 0, sequenceIn.length);
        frameIndex = 0;
    }


    public final void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
        if ((clipWidth < 0) || (clipHeight < 0)) {
            throw new IllegalArgumentException();
        }
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        // Re-applies the current transform only to recompute the bounds; since the type is
        // unchanged, the pivot shift is zero.
        applyTransform(transform);
    }


    public final void setTransform(int transform) {
        applyTransform(transform);
    }

  public final boolean collidesWith(TileMap map, boolean pixelLevel)
  {
    // Either object hidden means no collision.
    if((!map.visible)||(!visible))
      return false; 
    int mapX = map.x;
    int mapY = map.y;
    int mapRight = mapX + map.width;
    int mapBottom = mapY + map.height;
    int stepX = map.cellWidth;
    int stepY = map.cellHeight;
    // Sprite collision rectangle in screen coordinates, right and bottom exclusive.
    int left = x + boundX;
    int top = y + boundY;
    int right = left + boundW;
    int bottom = top + boundH;
    int columns = map.columns;
    int rows = map.rows;
    if(!overlaps(mapX, mapY, mapRight, mapBottom, left, top, right, bottom))
      return false;
    // range of map cells covered by the sprite bounds
    int firstCol = left > mapX ? (left - mapX) / stepX : 0;
    int firstRow = top > mapY ? (top - mapY) / stepY : 0;
    // right - 1 because the right edge is exclusive: with mapX 0, cell width 16, left 20 and right
    // 40, the columns run from 20/16 = 1 to 39/16 = 2.
    int lastCol = right >= mapRight ? columns - 1 : (right - 1 - mapX) / stepX;
    int lastRow = bottom >= mapBottom ? rows - 1 : (bottom - 1 - mapY) / stepY;
    // Without pixel checks, any non-zero cell in the range counts as a hit.
    if(!pixelLevel)
    {
      for(int row = firstRow; row <= lastRow; row++)
      {
        for(int col = firstCol; col <= lastCol; col++)
          if(map.getCell(col, row) != 0 )
            return true;
      }
      return false;
    }
    // At pixel level the rectangle is clamped to the sprite's own width and height, so clip areas
    // outside the frame are ignored; the overlap test and cell range are then redone on the
    // clamped rectangle.
    if(boundX < 0)    
      left = x;
    if(boundY < 0)    
      top = y;
    if(boundX + boundW > width)    
      right = x + width;
    if(boundY + boundH > height)
      bottom = y + height;
    if(!overlaps(mapX, mapY, mapRight, mapBottom, left, top, right, bottom))
      return false;
    firstCol = left > mapX ? (left - mapX) / stepX : 0;
    firstRow = top > mapY ? (top - mapY) / stepY : 0;
    lastCol = right >= mapRight ? columns - 1 : (right - 1 - mapX) / stepX;
    lastRow = bottom >= mapBottom ? rows - 1 : (bottom - 1 - mapY) / stepY;
    // cellTop and cellBottom follow the current row's screen span; cellLeft and cellRight restart
    // at firstCol on each row.
    int cellTop = firstRow * stepY + mapY;
    int cellBottom = cellTop + stepY;
    for(int row = firstRow; row <= lastRow; row++)
    {
      int cellLeft = firstCol * stepX + mapX;
      int cellRight = cellLeft + stepX;
      for(int col = firstCol; col <= lastCol; col++)
      {
        int cell;
        if((cell = map.getCell(col, row)) != 0)
        {
          // Intersection of the sprite rectangle with this cell; the swaps below put the corners
          // back in order.
          int startx = left >= cellLeft ? left : cellLeft;
          int starty = top >= cellTop ? top : cellTop;
          int endx = right >= cellRight ? cellRight : right;
          int endy = bottom >= cellBottom ? cellBottom : bottom;
          if(startx > endx)
          {
            int swap = endx;
            endx = startx;
            startx = swap;
          }
          if(starty > endy)
          {
            int swap = endy;
            endy = starty;
            starty = swap;
          }
          // mx and my are the sheet coordinates of the intersection's corner in the current frame;
          // mx2 and my2 are the same point in the cell's tile within the tile sheet.
          int mx = mapFrameX(startx, starty, endx, endy);
          int my = mapFrameY(startx, starty, endx, endy);          
          int mx2 = map.tileX[cell] + (startx - cellLeft);
          int my2 = map.tileY[cell] + (starty - cellTop);
       
          // The tile side is always passed transform 0.
          if(pixelsCollide(mx,my, mx2,my2, sheet, transform, map.tileSheet, 0, endx-startx,endy-starty))            
            return true;
        }
        cellLeft += stepX;
        cellRight += stepX;
      }

      cellTop += stepY;
      cellBottom += stepY;
    }

    return false;
  }

  /**
   * Cuts the sheet row by row: a 64x32 image with 16x16 frames gives 4 columns by 2 rows, 8
   * frames, and frame 5 sits at (16,16). keepFrame false rewinds the play position, and a custom
   * sequence is left alone.
   */
  private void initFrames(CachedImage image, int frameWidth, int frameHeight, boolean keepFrame) {
        int imageWidth = image.width;
        int imageHeight = image.height;
        int columns = imageWidth / frameWidth;
        int rows = imageHeight / frameHeight;

        sheet = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frameCount = columns * rows;

        frameXs = new int[frameCount];
        frameYs = new int[frameCount];

        if (!keepFrame) {
            frameIndex = 0;
        }

        if (!customSequence) {
            sequence = new int[frameCount];
        }

        int index = 0;
        for (int top = 0; top < imageHeight; top += frameHeight) {
            for (int left = 0; left < imageWidth; left += frameWidth) {
                frameXs[index] = left;
                frameYs[index] = top;

                if (!customSequence) {
                    sequence[index] = index;
                }
                index++;
            }
        }

    }

    private void resetClip() {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Half-open rectangles, so edges that only touch do not overlap: A spanning x 0 to 10 and B
     * spanning x 10 to 20 fail xB1 < xA2.
     */
    private boolean overlaps(int xA1, int yA1, int xA2, int yA2, int xB1, int yB1, int xB2, int yB2) {
        return (xB1 < xA2)
                && (yB1 < yA2)
                && (xB2 > xA1)
                && (yB2 > yA1);
    }

    /**
     * Walks two width*height int buffers in step and returns true at the first position where both
     * have a non-zero top byte. For each buffer, the transform bits choose a start index, a step
     * within a row and an advance between rows: bit 4 walks down columns of length height, bit 1
     * reverses the order of the rows and bit 2 reverses the order within each row.
     */
    private static boolean pixelsCollide(int xA, int yA, int xB, int yB, CachedImage hotA, int transA, CachedImage hotB, int transB, int width, int height) {
        int size = width * height;

        int[] maskA = new int[size];
        int[] maskB = new int[size];

        int scanAdvanceA;
        int scanStartA;
        int scanStepA;
        // Example with width 3, height 2 and transA 2: the advance is 3, the step is -1 and the
        // start is 0 + 2, so the first row is read at indexes 2, 1, 0 and the second at 5, 4, 3.
        if (0 != (transA & 4)) {
            if (0 != (transA & 1)) {
                scanStepA = -height;
                scanStartA = size - height;
            } else {
                scanStepA = height;
                scanStartA = 0;
            }
            if (0 != (transA & 2)) {
                scanAdvanceA = -1;
                scanStartA += height - 1;
            } else {
                scanAdvanceA = 1;
            }
        } else {
            if (0 != (transA & 1)) {
                scanAdvanceA = -width;
                scanStartA = size - width;
            } else {
                scanAdvanceA = width;
                scanStartA = 0;
            }
            if (0 != (transA & 2)) {
                scanStepA = -1;
                scanStartA += width - 1;
            } else {
                scanStepA = 1;
            }
        }

        int scanAdvanceB;
        int scanStartB;
        int scanStepB;
        if (0 != (transB & 4)) {
            if (0 != (transB & 1)) {
                scanStepB = -height;
                scanStartB = size - height;
            } else {
                scanStepB = height;
                scanStartB = 0;
            }
            if (0 != (transB & 2)) {
                scanAdvanceB = -1;
                scanStartB += height - 1;
            } else {
                scanAdvanceB = 1;
            }
        } else {
            if (0 != (transB & 1)) {
                scanAdvanceB = -width;
                scanStartB = size - width;
            } else {
                scanAdvanceB = width;
                scanStartB = 0;
            }
            if (0 != (transB & 2)) {
                scanStepB = -1;
                scanStartB += width - 1;
            } else {
                scanStepB = 1;
            }
        }

        int idxStartA = scanStartA;
        int idxStartB = scanStartB;
        for (int y = 0; y < height; y++) {
            int idxA = idxStartA;
            int idxB = idxStartB;
            for (int x = 0; x < width; x++) {
                if (((maskA[idxA] & 0xFF000000) != 0)
                 && ((maskB[idxB] & 0xFF000000) != 0)) {
                    return true;
                }
                idxA += scanStepA;
                idxB += scanStepB;
            }
            idxStartA += scanAdvanceA;
            idxStartB += scanAdvanceB;
        }

        return false;
    }

    /**
     * Turns a screen span into a column of the frame's untransformed image: mirrored transforms
     * measure from the far edge and codes 4 to 7 take it from the y axis. With transform 2, x 100,
     * width 32 and x2 110, the result is 100 + 32 - 110 = 22, plus the frame's left edge in the
     * sheet.
     */
    private int mapFrameX(int x, int y, int x2, int y2) {
        int xTopLeft = 0;
        switch (transform) {
            case 0:
            case 1:
                xTopLeft = x - this.x;
                break;
            case 2:
            case 3:
                xTopLeft = this.x + width - x2;
                break;
            case 4:
            case 5:
                xTopLeft = y - this.y;
                break;
            case 6:
            case 7:
                xTopLeft = this.y + height - y2;
                break;
        }
        return xTopLeft + frameXs[sequence[frameIndex]];
    }

    /**
     * Counterpart of mapFrameX for rows: codes 1 and 3 measure from the bottom edge, and codes 4
     * to 7 take the row from the x axis.
     */
    private int mapFrameY(int x, int y, int x2, int y2) {
        int yTopLeft = 0;
        switch (transform) {
            case 0:
            case 2:
                yTopLeft = y - this.y;
                break;
            case 1:
            case 3:
                yTopLeft = this.y + height - y2;
                break;
            case 4:
            case 6:
                yTopLeft = x - this.x;
                break;
            case 5:
            case 7:
                yTopLeft = this.x + width - x2;
                break;
        }
        return yTopLeft + frameYs[sequence[frameIndex]];
    }

    private void applyTransform(int type) {
        // Shifts x and y by how far the pivot moves between the old and new transform. With
        // frameWidth 32 and pivotX 0, going from 0 to 2 moves the pivot to column 31, so x drops
        // by 31 and the pivot stays on screen. An invalid type throws here, before any field
        // changes.
        x += transformedX(pivotX, pivotY, transform) - transformedX(pivotX, pivotY, type);
        y += transformedY(pivotX, pivotY, transform) - transformedY(pivotX, pivotY, type);
        computeBounds(type);
        // Assigned last because the lines above still need the old transform.
        transform = type;
    }

    /**
     * Maps the clip into the transformed frame and sets width and height to the transformed frame
     * size. In case 2, with frameWidth 32, clipX 4 and clipWidth 10, boundX is 32 - 14 = 18.
     */
    private void computeBounds(int type) {
        switch (type) {
            case 0:
                boundX = clipX;
                boundY = clipY;
                boundW = clipWidth;
                boundH = clipHeight;
                width = frameWidth;
                height = frameHeight;
                break;
            case 1:
                boundY = frameHeight - (clipY + clipHeight);
                boundX = clipX;
                boundW = clipWidth;
                boundH = clipHeight;
                width = frameWidth;
                height = frameHeight;
                break;
            case 2:
                boundX = frameWidth - (clipX + clipWidth);
                boundY = clipY;
                boundW = clipWidth;
                boundH = clipHeight;
                width = frameWidth;
                height = frameHeight;
                break;
            case 3:
                boundX = frameWidth - (clipWidth + clipX);
                boundY = frameHeight - (clipHeight + clipY);
                boundW = clipWidth;
                boundH = clipHeight;
                width = frameWidth;
                height = frameHeight;
                break;
            case 4:
                boundY = clipX;
                boundX = clipY;
                boundH = clipWidth;
                boundW = clipHeight;
                // Rotating transforms swap the sprite's width and height, and clip width and
                // height trade places in the bounds.
                width = frameHeight;
                height = frameWidth;
                break;
            case 5:
                boundX = frameHeight - (clipHeight + clipY);
                boundY = clipX;
                boundH = clipWidth;
                boundW = clipHeight;
                width = frameHeight;
                height = frameWidth;
                break;
            case 6:
                boundX = clipY;
                boundY = frameWidth - (clipWidth + clipX);
                boundH = clipWidth;
                boundW = clipHeight;
                width = frameHeight;
                height = frameWidth;
                break;
            case 7:
                boundX = frameHeight - (clipHeight + clipY);
                boundY = frameWidth - (clipWidth + clipX);
                boundH = clipWidth;
                boundW = clipHeight;
                width = frameHeight;
                height = frameWidth;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Column the pivot occupies after the given transform: with frameWidth 32, pivotX 5 and type
     * 2, the result is 32 - 5 - 1 = 26. Unknown types throw.
     */
    public final int transformedX(int pivotX, int pivotY, int type) {
        switch (type) {
            case 0:
            case 1:
                return pivotX;
            case 2:
            case 3:
                return frameWidth - pivotX - 1;
            case 4:
            case 6:
                return pivotY;
            case 5:
            case 7:
                return frameHeight - pivotY - 1;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Row the pivot occupies after the given transform; with frameHeight 16, pivotY 3 and type 1,
     * the result is 16 - 3 - 1 = 12.
     */
    public final int transformedY(int pivotX, int pivotY, int type) {
        switch (type) {
            case 0:
            case 2:
                return pivotY;
            case 4:
            case 5:
                return pivotX;
            case 1:
            case 3:
                return frameHeight - pivotY - 1;
            case 6:
            case 7:
                return frameWidth - pivotX - 1;
        }
        throw new IllegalArgumentException();
    }
}
