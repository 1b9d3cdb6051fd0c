/*
 * Draws a vertical scroll indicator: setup fixes its size and per-item travel, then each draw
 * places a sprite marker at the selected item's height inside a bordered, filled box.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	/**
	 * When items fit within visibleItems, travel 0 pins the indicator at the top. Otherwise rate is
	 * the travel per item in 1/256 pixels over h - 14 pixels.
	 */
	public final void setup(int width, int height, int visibleItems, int items)
	{
		index = 0;
		w = width;
		h = height;
		itemsTotal = items;
		if(items <= visibleItems)
			travel = rate = 0;
		else
		{
			travel = h - 14;
			// Height 100 and 11 items give travel 86 and rate 22016/10 = 2201, so item 5 sits at y
			// + 7 + (5*2201>>8) = y + 49.
			rate = (travel << 8) / (itemsTotal - 1);
		}
	}
	public final void draw(Graphics g, int x, int y, int selected)
	{
		if(selected < 0)
			index = 0;
		else
			index = selected;
		// The last item is pinned at y + 8 + travel rather than the scaled value, so in that
		// example item 10 lands at y + 94 instead of y + 92.
		if(selected >= itemsTotal - 1 && selected != 0)
			indicatorY = y + 8 + travel;
		else
			indicatorY = y + 7 + (index * rate >> 8);
		
		indicatorX = x + (w + 1) / 2;
		SpriteSheet.setFullClip(g);
		g.setColor(0x461808);
		
		g.drawRect(x, y, w + 1, h + 1);
		
		g.setColor(0xbfa679);
		g.fillRect(x + 1, y + 1, w, h);
		
		GameCanvas.hudGraphics.setAnimation(3, false);
		GameCanvas.hudGraphics.drawSprite(g, 
								indicatorX - 3, indicatorY - 5, 
								false, false, GameCanvas.hudGraphics.frameAt(6), 0);
	}
	public final int getSize()
	{
		return itemsTotal;
	}
	
    private int index = 0;
    private int w;
    private int h;
    private int indicatorY;
    private int indicatorX;
    private int itemsTotal;
    private int travel;
    private int rate;
}
