/*
 * Holds a grid of tile numbers over a sheet image cut into equal tiles and paints the grid at the
 * layer's x and y, skipping rows and columns outside the screen. The constructor checks that the
 * sheet divides evenly, sizes the base sprite to the grid in pixels and builds each tile's source
 * corner through initTiles. setCell and getCell bounds-check their cell arguments, and paint draws
 * every non-zero cell in range from those corners.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap extends BaseSprite {

    public int rows;
    public int columns;
    public CachedImage tileSheet;
    public int cellWidth;
    public int cellHeight;
    /**
     * Source corner of each tile in the sheet, indexed by tile number; entry 0 is left unset
     * because 0 marks an empty cell.
     */
    public int[] tileX;
    public int[] tileY;
    /**
     * Sheet tiles plus one, so valid static tile numbers are 1..staticTileCount-1.
     */
    private int staticTileCount;
    /**
     * Indexed [row][column], the opposite order to the method arguments.
     */
    private int[][] cells;
    private int[] animatedTiles;
    private int animatedTileCount;

    public TileMap(int columns, int rows, CachedImage image, int tileWidth, int tileHeight) {
        // The base sprite gets the grid's pixel size, or -1 when a count or tile size is below 1.
        super(columns >= 1 && tileWidth >= 1 ? columns * tileWidth : -1, rows >= 1 && tileHeight >= 1 ? rows * tileHeight : -1);
        if (image.width % tileWidth == 0 && image.height % tileHeight == 0) {
            this.columns = columns;
            this.rows = rows;
            this.cells = new int[rows][columns];
            // One slot more than the sheet holds: a 64x32 sheet of 16x16 tiles gives 4 * 2 + 1 =
            // 9, tiles 1..8.
            this.initTiles(image, image.width / tileWidth * (image.height / tileHeight) + 1, tileWidth, tileHeight, true);
        } else {
            throw new IllegalArgumentException("TiledLayer");
        }
    }

    public final void setCell(int column, int row, int tile) {
        if (column < 0 || column >= this.columns || row < 0 || row >= this.rows) {
            throw new IndexOutOfBoundsException();
        } else {
            // Positive numbers must be static tiles, 0 clears the cell, and negative numbers are
            // accepted only when animatedTiles exists and -tile is below animatedTileCount.
            if (tile > 0) {
                if (tile >= this.staticTileCount) {
                    throw new IndexOutOfBoundsException();
                }
            } else if (tile < 0 && (this.animatedTiles == null || -tile >= this.animatedTileCount)) {
                throw new IndexOutOfBoundsException();
            }

            this.cells[row][column] = tile;
        }
    }

    public final int getCell(int column, int row) {
        if (column >= 0 && column < this.columns && row >= 0 && row < this.rows) {
            return this.cells[row][column];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn unless some part of the layer's bounds overlaps the screen.
        if (this.y <= DesertGame.screenHeight && this.y >= -this.height && this.x <= DesertGame.screenWidth && this.x >= -this.width) {
            int firstRow = 0;
            int lastRow = 0;
            if (this.y < -this.cellHeight) {
                // Skips rows wholly above the screen: cellHeight 16 and y -50 give |16 - 50| / 16
                // = 2, so drawing starts with row 2 at y -18.
                firstRow = Math.abs(this.cellHeight + this.y) / this.cellHeight;
            }

            // A screenful of rows plus 3 more, capped at the grid height; columns below use the
            // same rule.
            if ((lastRow = firstRow + DesertGame.screenHeight / this.cellHeight + 3) >= this.rows) {
                lastRow = this.rows;
            }

            int firstColumn = 0;
            int lastColumn = 0;
            if (this.x < -this.cellWidth) {
                firstColumn = Math.abs(this.cellWidth + this.x) / this.cellWidth;
            }

            if ((lastColumn = firstColumn + DesertGame.screenWidth / this.cellWidth + 3) >= this.columns) {
                lastColumn = this.columns;
            }

            if (graphics == null) {
                throw new NullPointerException();
            } else {
                if (super.visible) {
                    int painted = 0;
                    int drawY = this.y + firstRow * this.cellHeight;

                    for (int row = firstRow; row < lastRow; drawY += this.cellHeight) {
                        int drawX = this.x + firstColumn * this.cellWidth;

                        for (int column = firstColumn; column < lastColumn; drawX += this.cellWidth) {
                            int tile;
                            // Cells holding 0 are left undrawn.
                            if ((tile = this.cells[row][column]) != 0) {
                                this.tileSheet.drawRegion(graphics, this.tileX[tile], this.tileY[tile], this.cellWidth, this.cellHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }

                            ++column;
                        }

                        ++row;
                    }
                }

            }
        }
    }

    private void initTiles(CachedImage sheet, int tileCount, int tileWidth, int tileHeight, boolean fresh) {
        this.cellWidth = tileWidth;
        this.cellHeight = tileHeight;
        int sheetWidth = sheet.width;
        int sheetHeight = sheet.height;
        this.tileSheet = sheet;
        this.staticTileCount = tileCount;
        this.tileX = new int[this.staticTileCount];
        this.tileY = new int[this.staticTileCount];
        // With fresh false, every cell is cleared and the animated tiles dropped; rows and columns
        // serve as the loop counters and end equal to the grid size.
        if (!fresh) {
            this.rows = 0;
            while (this.rows < this.cells.length) {
                int length = this.cells[this.rows].length;
                this.columns = 0;
                while (this.columns < length) {
                    this.cells[this.rows][this.columns] = 0;
                    this.columns++;
                }
                this.rows++;
            }

            this.animatedTiles = null;
        }

        // Numbers tiles from 1 across each sheet row, left to right, then top to bottom.
        int tile = 1;

        for (int top = 0; top < sheetHeight; top += tileHeight) {
            for (int left = 0; left < sheetWidth; left += tileWidth) {
                this.tileX[tile] = left;
                this.tileY[tile] = top;
                ++tile;
            }
        }

    }
}
