/*
 * Base for effects that draw a list of particle sprites and advance them on every paint.
 * paintOverlay first calls start, which runs stepSimulation updatesPerTick times once every
 * interval / speedDivisor paints and decays the base shape's life. It then draws the background
 * and moves each live particle through its state sequence. Subclasses supply the drawing,
 * stepping, tick and lifetime hooks, and acquire hands out sprites from one static 300-slot pool
 * shared by every emitter. baseShape must be set and init called before the first paint, since
 * start dereferences baseShape and divides by speedDivisor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ParticleEmitter extends RenderableEntity {
	/**
	 * Shared by every emitter and allocated on the first acquire; a slot is reused once its
	 * sprite's active flag is cleared.
	 */
	private static Sprite[] pool;
	/**
	 * Search cursor that persists between acquire calls, so each search resumes at the slot handed
	 * out last.
	 */
	private static int poolIndex;
	private static int poolStart;
	/**
	 * Zero until init sets it to 1; start divides interval by it.
	 */
	private int speedDivisor;
	private int tickCount;
	private int updatesPerTick;
	public int originX;
	public int originY;
	public int depth;
	SpriteSheet group;
	Sprite baseShape;
	int groupId;
	boolean flipH;
	boolean flipV;
	public int burstCount;
	public int burstDelay;
	public Vector particles;
	public int interval;

	public ParticleEmitter() {
		this.interval = 10;
	}

	/**
	 * Steps the shared cursor and wraps from 299 back to 0.
	 */
	public static void advancePoolIndex() {
		++ParticleEmitter.poolIndex;
		if (ParticleEmitter.poolIndex >= 300) {
			ParticleEmitter.poolIndex = 0;
		}
	}

	public abstract int getLifetime();

	/**
	 * Resetting tickCount makes the next start call run simulation steps, since 0 % period is 0.
	 */
	public final void init(final int lifeMax, final int life, final int interval, final int unusedA, final int unusedB, final int updatesPerTick) {
		this.baseShape.setLife(lifeMax, life);
		this.interval = interval;
		this.speedDivisor = 1;
		this.tickCount = 0;
		this.updatesPerTick = updatesPerTick;
	}

	public final void setStyle(final SpriteSheet group, final int groupId, final boolean flipH, final boolean flipV) {
		this.baseShape.setGraphic(group);
		this.groupId = groupId;
		this.flipH = flipH;
		this.flipV = flipV;
	}

	public abstract void drawBackground(final Graphics g, final int cameraX, final int cameraY);

	public abstract void drawParticle(final Graphics g, final Sprite particle, final int cameraX, final int cameraY);

	public abstract void stepSimulation();

	public final void setGroup(final SpriteSheet group) {
		this.group = group;
	}

	@Override
	public final void paint(final Graphics graphics, final int cameraX, final int cameraY) {
		this.paintOverlay(graphics, cameraX, cameraY);
	}

	public abstract void tick();

	@Override
	public final void paintOverlay(final Graphics graphics, final int cameraX, final int cameraY) {
		this.start();
		if (this.baseShape == null || this.baseShape.isFinished()) {
			return;
		}
		this.drawBackground(graphics, cameraX, cameraY);
		if (this.particles == null) {
			return;
		}
		// Removing an element shifts the rest left, so i is stepped back to visit the one that
		// moved into slot i.
		for (int i = 0; i < this.particles.size(); ++i) {
			final Sprite sprite = (Sprite)this.particles.elementAt(i);
			if (sprite == null || sprite.isFinished()) {
				this.particles.removeElementAt(i);
				--i;
			} else {
				this.drawParticle(graphics, sprite, cameraX, cameraY);
				// State 7 waits until life drops below getLifetime and becomes 2; 2 decays until
				// life falls below lifeMax and becomes 6; 6 decays until life goes negative and
				// becomes 3; 3 is drawn once more, then killed and removed. Any other state is
				// only updated.
				switch (sprite.getState()) {
					case 3: {
						sprite.update();
						sprite.setState(0);
						sprite.kill();
						this.particles.removeElementAt(i);
						--i;
						break;
					}
					case 2: {
						sprite.update();
						this.tick();
						sprite.decayLife();
						if (sprite.getLife() < sprite.getLifeMax()) {
							sprite.setState(6);
							break;
						}
						break;
					}
					case 6: {
						sprite.update();
						this.tick();
						sprite.decayLife();
						if (sprite.getLife() < 0) {
							sprite.setState(3);
							break;
						}
						break;
					}
					case 7: {
						sprite.decayLife();
						if (sprite.getLife() < this.getLifetime()) {
							sprite.setState(2);
							break;
						}
						break;
					}
					default: {
						sprite.update();
						break;
					}
				}
			}
		}
	}

	public final Sprite acquire() {
		if (ParticleEmitter.pool == null) {
			ParticleEmitter.pool = new Sprite[300];
		}
		// If all 300 sprites are active, the scan stops where it began and returns that slot's
		// sprite, which is already active. On a hit the cursor stays on the returned slot, so the
		// next call first steps past it.
		ParticleEmitter.poolStart = ParticleEmitter.poolIndex;
		while (true) {
			if (ParticleEmitter.pool[ParticleEmitter.poolIndex] == null) {
				(ParticleEmitter.pool[ParticleEmitter.poolIndex] = new Sprite()).active = true;
                break;
			}
			if (!ParticleEmitter.pool[ParticleEmitter.poolIndex].active) {
				ParticleEmitter.pool[ParticleEmitter.poolIndex].active = true;
                break;
			}
			advancePoolIndex();
			if (ParticleEmitter.poolIndex == ParticleEmitter.poolStart) {
				break;
			}
		}
		return ParticleEmitter.pool[ParticleEmitter.poolIndex];
	}

	public final void hide() {
		this.baseShape.active = false;
	}

	@Override
	public final void update(final int cameraX, final int cameraY) {
	}

	public final void setLocation(final int x, final int y, final int depth) {
		this.baseShape.setPosition(x, y);
		this.depth = depth;
	}

	public final void setOrigin(final int originX, final int originY, final int unused) {
		this.originX = originX;
		this.originY = originY;
	}

	public abstract void reset();

	@Override
	public final void deactivate() {
	}

	protected void start() {
		// Example: interval 10 and speedDivisor 1 give period 10, so steps run when tickCount is
		// 0, 10, 20 and so on; a period below 1 is raised to 1, so every paint steps.
		int period = this.interval / this.speedDivisor;
		if (period <= 0) {
			period = 1;
		}
		// Steps are skipped while the base shape is decaying, but life decays and tickCount
		// advances on every call.
		if (this.tickCount % period == 0 && !this.baseShape.isDecaying()) {
			for (int i = 0; i < this.updatesPerTick; ++i) {
				this.stepSimulation();
			}
		}
		this.baseShape.decayLife();
		++this.tickCount;
	}

	@Override
	public final int getDepth() {
		// Sorting uses the base shape's y, not the depth field.
		return this.baseShape.getY();
	}

	@Override
	public final boolean isVisible() {
		return this.baseShape != null && !this.baseShape.isFinished();
	}

	@Override
	public final boolean sortsAscending() {
		return false;
	}

}
