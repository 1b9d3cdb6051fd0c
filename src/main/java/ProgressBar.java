import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	/**
	 * When items fit within result, basis 0 pins the indicator at the top. Otherwise rate is the
	 * travel per item in 1/256 pixels over h - 14 pixels.
	 */
	public final void setup(int width, int height, int result, int items)
	{
		value = 0;
		w = width;
		h = height;
		itemsTotal = items;
		if(items <= result)
			basis = rate = 0;
		else
		{
			basis = h - 14;
			rate = (basis << 8) / (itemsTotal - 1);
		}
	}
	public final void draw(Graphics g, int x, int y, int val)
	{
		if(val < 0)
			value = 0;
		else
			value = val;
		// The last item snaps to the bottom, avoiding the rounding loss of the fixed-point rate.
		if(val >= itemsTotal - 1 && val != 0)
			pos = y + 8 + basis;
		else
			pos = y + 7 + (value * rate >> 8);
		
		indicatorX = x + (w + 1) / 2;
		SpriteSheet.setFullClip(g);
		g.setColor(0x461808);
		
		g.drawRect(x, y, w + 1, h + 1);
		
		g.setColor(0xbfa679);
		g.fillRect(x + 1, y + 1, w, h);
		
		GameCanvas.hudGraphics.setAnimation(3, false);
		GameCanvas.hudGraphics.drawSprite(g, 
								indicatorX - 3, pos - 5, 
								false, false, GameCanvas.hudGraphics.frameAt(6), 0);
	}
	public final int getSize()
	{
		return itemsTotal;
	}
	
    private int value = 0;
    private int w;
    private int h;
    private int pos;
    private int indicatorX;
    private int itemsTotal;
    private int basis;
    private int rate;
}
