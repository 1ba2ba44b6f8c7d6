/*
 * Keeps a chain of points that trails behind a moving base point and draws it as line segments in
 * alternating colours. Enabling and pausing are static flags shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class TrailEffect {
    
    private int [][] points;    
    private static boolean trailEnabled=false;    
    private static boolean updating=true;    
    
    public TrailEffect(int count)
    {
        points = new int[count][2];
    }
    
    public final boolean isTrailEnabled()
    {
        return trailEnabled;
    }
    
    public final void disableTrail()
    {
        trailEnabled=false;
    }
    
    public final void enableTrail()
    {
        trailEnabled=true;
    }    
    
    public final void pauseUpdates()
    {
        updating=false;
    }
    
    public final void resumeUpdates()
    {
        updating=true;
    }
    
    public final void clearPoints()
    {
        fillPoints(0, 0);
        resumeUpdates();
    }
    
    public final void fillPoints(int x, int y)
    {
        for(int _i=0; _i<points.length; _i++)
        {
            points[_i][0] = x;
            points[_i][1] = y;
        }
    }
    
    
    public final void update(int baseX, int baseY, int step)
    {           
        if(!updating)
            return;
        
        // The head takes the base position, and each point from second-to-last down to 1 moves a
        // quarter of the way toward its predecessor, while y also gains 1 per call; an x gap of 8
        // closes by 2. The last point is never moved.
        points[0][0] = baseX;
        points[0][1] = baseY;
        for(int _i=points.length-2; _i>0; _i--)
        {
            points[_i][0] -= (points[_i][0] - points[_i-1][0]) >> 2;
            points[_i][1] -= ((points[_i][1] - points[_i-1][1]) >> 2)-1;
        }
    }
 
    public final void draw(Graphics g, int baseX, int baseY)
    {

        if(!trailEnabled)
            return;        
        int _color;
        // Segments are drawn relative to the head, offset by the base; even indexes are orange and
        // odd ones black.
        for(int _i=points.length-2; _i>0; _i--)
        {
            _color=0;
            if(_i%2==0)
                _color=0xFBA602;
                                
            g.setColor(_color);
            
            g.drawLine(baseX+points[_i][0]-points[0][0], baseY+points[_i][1]-points[0][1], baseX+points[_i-1][0]-points[0][0], baseY+points[_i-1][1]-points[0][1]);
        }
    }
    

    
}
