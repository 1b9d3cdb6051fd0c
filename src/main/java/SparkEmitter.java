/*
 * Particle emitter for directional sparks: spawn picks a direction frame from the angle and
 * launches a pooled sprite, and drawParticle either plays that sprite's animation or draws a line
 * from the emitter's base shape to the particle. pickAnimation maps each spark's graphic index and
 * color to an animation and is called both at spawn and on every draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SparkEmitter extends ParticleEmitter
{
	public SparkEmitter()
	{
		particles = new Vector<Sprite>();
		baseShape = new Sprite();
		reset();
	}
        
        /**
         * Graphics 21, 11, 24 and 14 use one fixed animation, 12 and 10 add the color, 23 adds the
         * color unless hasHighQuality, and unmatched graphics use color + 18.
         */
        private static int pickAnimation(final Sprite spark)
        {
            int anim;
            if(spark.getGraphic().index == 21)
                anim = 18 + 1;
            else if(spark.getGraphic().index == 23)
                anim = !Creature.hasHighQuality ? spark.color + 18 + 1 : 27;
            else if(spark.getGraphic().index == 12)
                anim = spark.color + 18 + 1;
            else if(spark.getGraphic().index == 10)
                anim = spark.color + 18 + 1;
            else if(spark.getGraphic().index == 11)
                anim = 18 + 1;
            else if(spark.getGraphic().index == 24)
                anim = 18 + 1;
            else if(spark.getGraphic().index == 14)
                anim = 18 + 1;
            else if(spark.getGraphic().index == 33)
            {
                // getFrameIndex reads the animation step, so graphic 33 shakes the camera whenever
                // it is drawn on step 9.
                if(spark.getFrameIndex() == 9)
                {
                    GameCanvas.shakeCamera(2);
                    GameCanvas.setShakeStrength(1);
                }
                anim = 2 + 1;
            } else
                anim = spark.color + 18;
            
            return anim;
        }
	public final int getLifetime()
	{
		return lifetime;
	}
	public final void drawBackground(Graphics g, int cameraX, int cameraY)
	{
	}
	public final void drawParticle(Graphics g, Sprite p, int cameraX, int cameraY)
	{
		// Particles in state 7, the state spawn gives them, are skipped here.
		if(p.getState() != 7)
		{
			if(p.getGraphic() != null)
			{
                    // setAnimation restarts only when the index changes, so calling it on every
                    // draw keeps the animation running.
                    p.setAnimation(pickAnimation(p), false);
                    p.draw(g, cameraX, cameraY, false, false);

                    if(p.frameEnded)
                    {
                        p.frameEnded = false;
                        // These four graphics play once and then deactivate; the rest loop.
                        if(p.getGraphic().index == 33 || 
                           p.getGraphic().index == 14 ||
                           p.getGraphic().index == 24 ||
                           p.getGraphic().index == 11)
                        {
                           p.active = false;
                        }
                    }
			} else
			{
				// In state 6, life*100 is the blend cutOff, so life 3 or more keeps full color and
				// life 2 dims it to 200/256.
				if(p.getState() == 6)
					g.setColor(GfxTools.blendColor(p.color, p.getLife() * 100));
				else
					g.setColor(p.color);
				g.drawLine(baseShape.getX() - cameraX, baseShape.getY() - cameraY, p.getX() - cameraX, p.getY() - cameraY);
			}
		}
	}
	public final void spawn(Combatant owner, int x, int y, int degrees, int pixelSpeed, int gfxNum, SpriteSheet gfxAlt)
	{
            Sprite sprite = acquire();
            advancePoolIndex();

            // update shifts velocity right by 4, so pixelSpeed works out as whole pixels per
            // update.
            int speed = pixelSpeed << 4;

            sprite.setOwner(owner);
            if(gfxAlt == null)
                sprite.setGraphic(group);
            else
                sprite.setGraphic(gfxAlt);

            // Open ranges around 45, 135, 225 and 315 degrees pick frames 4 to 7 and the rest pick
            // 0 to 3, so 45 gives 4 and 90 gives 0; angles outside 0 to 360 keep the passed
            // gfxNum.
            if(degrees > 30 && degrees < 60)
                gfxNum = 4;
            else if(degrees > 120 && degrees < 150)
                gfxNum = 5;
            else if(degrees > 210 && degrees < 240)
                gfxNum = 6;
            else if(degrees > 300 && degrees < 330)
                gfxNum = 7;
            else if(degrees >= 60 && degrees <= 120)
                gfxNum = 0;
            else if(degrees >= 240 && degrees <= 300)
                gfxNum = 1;
            else if(degrees >= 150 && degrees <= 210)
                gfxNum = 2;
            else if(degrees >= 0 && degrees <= 30 || degrees >= 330 && degrees <= 360)
                gfxNum = 3;
            // The chosen number becomes the color, which pickAnimation adds to the animation index
            // for some graphics.
            sprite.setColorAndSize(gfxNum, 1);

            sprite.setAnimation(pickAnimation(sprite), true);
            // Without a group the spark stays put; acceleration is zero either way.
            if(group == null)
            {
                sprite.setPosition(x, y);
                sprite.setVelocity(0, degrees);
                sprite.setAcceleration(0, degrees);
            } else {
                sprite.setPosition(x, y);
                sprite.setVelocity(speed, degrees);
                sprite.setAcceleration(0, degrees);
            }

            sprite.clearDrag(0);
            // Max life 3 and current life 60 come from reset.
            sprite.setLife(lifeMax, lifetime);
            sprite.setState(7);

            // With hasHighQuality, reset empties particles first, so only this spark remains.
            if(Creature.hasHighQuality)
            {
                reset();
            }
            particles.addElement(sprite);
	}
	public final void stepSimulation()
	{
	}
	public final void tick()
	{
	}
	public final void reset()
	{
		particles.removeAllElements();
		burstCount = 0;
		burstDelay = -120;
		init(20, 30, 3, 1, 0, 0);
		setOrigin(32, 16, 90);
		lifetime = 60;
		lifeMax = 3;
		setGroup(baseShape.getGraphic());
		// Layer 1 is the group that renderAll paints after all other sorted entities.
		layer = 1;
		baseShape.active = true;
	}
        protected final void start()
        {
        }
	private int lifetime;
	private int lifeMax;
}
