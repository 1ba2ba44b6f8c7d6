/**
 * Holds a sprite's position, size and visibility flag, which starts true; setPosition replaces the
 * coordinates, while move adds signed deltas to them.
 */
public abstract class BaseSprite
{

    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public BaseSprite(int spriteWidth, int spriteHeight)
    {
        width = spriteWidth;
        height = spriteHeight;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void move(int deltaX, int deltaY)
    {
        this.x += deltaX;
        this.y += deltaY;
    }
}
