/*
 * Emitter whose base shape moves along the angle taken from depth and picks up speed, while
 * stepSimulation drops motionless, short-lived particles at the base shape's current position to
 * leave a trail.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrailEmitter extends ParticleEmitter
{
	public TrailEmitter()
	{
		particles = new Vector<Sprite>();
		baseShape = new Sprite();
		reset();
	}
	public int getLifetime()
	{
		return lifetime;
	}
	public void drawBackground(Graphics g, int cameraX, int cameraY)
	{
		SpriteSheet.setFullClip(g);
		// Advances the base shape by one update per background draw, which is what moves the head
		// of the trail.
		baseShape.update();
		SpriteSheet.setFullClip(g);
	}
	public void drawParticle(Graphics g, Sprite p, int cameraX, int cameraY)
	{
		if(p.getGraphic() != null)
		{
			SpriteSheet.setFullClip(g);
			p.setAnimation(groupId, false);
			p.draw(g, cameraX, cameraY, false, false);
		}
	}
	public void stepSimulation()
	{
		Sprite sprite = acquire();
		advancePoolIndex();
		int angle = GameCanvas.randomInt(0, 360);
		int randomRadius = GameCanvas.randomInt(-originY, originY);
		int x = baseShape.getX();
		int y = baseShape.getY();
		spawnCooldown = 5;
		sprite.setGraphic(group);
		sprite.setColorAndSize(0xff0000, 1);
		sprite.setAnimation(groupId, true);
		sprite.setPosition(x, y);
		// Speed 0 keeps each trail particle where it was dropped.
		sprite.setVelocity(0, angle);
		sprite.setAcceleration(0, angle);
		sprite.clearDrag(0);
		sprite.setLife(0, lifetime);
		sprite.setState(2);
		particles.addElement(sprite);
	}
	public void tick()
	{
	}
	public void reset()
	{
		particles.removeAllElements();
		int angle = depth;
		burstCount = 0;
		burstDelay = -120;
		init(0, 45, GameCanvas.randomInt(8, 12), 1, 0, 2);
		setOrigin(0, 0, 90);
		lifetime = 10;
		lifeMax = 0;
		setGroup(baseShape.getGraphic());
		baseShape.active = true;
		// Speed 96 moves about 96/16 = 6 pixels per update along the angle, and acceleration 4
		// adds roughly a quarter pixel of speed on every update.
		baseShape.setVelocity(96, angle);
		baseShape.setAcceleration(4, angle);
		baseShape.clearDrag(0);
		baseShape.setColorAndSize(0xff00, 4);
		baseShape.setAnimation(groupId, true);
	}
	protected void start()
	{
		// Starts only while the base shape still has life and is active.
		if(baseShape != null && !baseShape.isFinished())
			super.start();
	}
	
	private int lifetime;
	private int lifeMax;
	private int spawnCooldown;
}
