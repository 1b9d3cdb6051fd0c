/*
 * Spark effect that moves one base shape along an angle and emits sparks from where that shape is.
 * reset sets up the emitter and launches the base shape; stepSimulation takes a sprite from
 * acquire, places it at the base shape and adds it to particles; drawBackground draws the base
 * shape until its life reaches its maximum. start proceeds only while the base shape is
 * unfinished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SparkEffect extends ParticleEmitter {
    private int lifetime;
    private int lifeMax;

    public SparkEffect() {
        this.particles = new Vector<Sprite>();
        this.baseShape = new Sprite();
        this.reset();
    }

    @Override
    public final int getLifetime() {
        return this.lifetime;
    }

    @Override
    public final void drawBackground(final Graphics g, final int x, final int y) {
        // The base shape is drawn and then updated only while its life is below its maximum, so
        // each call advances it by one step.
        if (this.baseShape.getLife() < this.baseShape.getLifeMax()) {
            SpriteSheet.setFullClip(g);
            this.baseShape.setAnimation(this.groupId, false);
            this.baseShape.draw(g, x, y, this.flipH, this.flipV);
            this.baseShape.update();
        }
    }

    @Override
    public final void drawParticle(final Graphics g, final Sprite particle, final int x, final int y) {
        // Only sprites that already have a graphic switch to animation 16.
        if (particle.getGraphic() != null) {
            particle.setAnimation(16, false);
        }
    }

    @Override
    public final void stepSimulation() {
        final Sprite particle = this.acquire();
        this.advancePoolIndex();
        final int direction = GameCanvas.randomInt(0, 360);
        // Speed for a spark: originX plus a random jitter within plus or minus originY.
        final int offset = this.originX + GameCanvas.randomInt(-this.originY, this.originY);
        final int baseX = this.baseShape.getX();
        final int baseY = this.baseShape.getY();
        particle.setGraphic(this.group);
        particle.setColorAndSize(16711680, 1);
        particle.setAnimation(this.groupId, true);
        // With no group the spark gets zero speed and moves only by acceleration; otherwise it
        // starts at the jittered speed.
        if (this.group == null) {
            particle.setPosition(baseX, baseY);
            particle.setVelocity(0, direction);
            particle.setAcceleration(0, direction);
        }
        else {
            particle.setPosition(baseX, baseY);
            particle.setVelocity(offset, direction);
            particle.setAcceleration(0, direction);
        }
        particle.clearDrag(0);
        // Uses the lifeMax 3 and lifetime 7 that reset assigns.
        particle.setLife(this.lifeMax, this.lifetime);
        particle.setState(2);
        this.particles.addElement(particle);
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void reset() {
        this.particles.removeAllElements();
        // The angle is read from depth before init runs, and the base shape moves along it at
        // speed 240 with acceleration 16.
        int angle = this.depth;
        this.burstCount = 0;
        this.burstDelay = -120;
        this.init(15, 25, 3, 1, 0, 0);
        this.setOrigin(32, 16, 90);
        this.lifetime = 7;
        this.lifeMax = 3;
        this.setGroup(this.baseShape.getGraphic());
        this.layer = 1;
        this.baseShape.active = true;
        this.baseShape.setVelocity(240, angle);
        this.baseShape.setAcceleration(16, angle);
        this.baseShape.clearDrag(0);
        this.baseShape.setColorAndSize(65280, 4);
        this.baseShape.setAnimation(this.groupId, true);
    }

    @Override
    protected final void start() {
        if (this.baseShape != null && !this.baseShape.isFinished()) {
            super.start();
        }
    }
}
