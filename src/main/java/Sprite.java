/*
 * A single particle or animated sprite whose motion, life and animation state all sit in a
 * 14-entry short array. Callers set position, velocity, acceleration and life; update then
 * advances motion in 1/16-pixel units and steps the animation, and draw paints either the current
 * frame of its SpriteSheet or a plain square.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public Sprite()
    {
        active = false;
        // Slots: 0 life, 1-2 position, 3-4 velocity, 5-6 acceleration, 7 state, 8 max life, 9
        // animation, 10 frame id, 11 animation step or size, 12 tick counter, 13 drag.
        state = new short[STATE_SIZE];
        graphic = null;
        frameEnded = false;
    }
    public final void setAnimation(int animIndex, boolean resetIndices)
    {
        // Restarts only on a new index or when forced, so callers that run every frame do not
        // reset the animation.
        if(graphic != null && (resetIndices || state[9] != animIndex))
        {
            state[9] = (short)animIndex;
            state[11] = 0;
            state[10] = (short)graphic.getFrameId(state[9], 0);
            state[12] = 0;
            frameEnded = false;
        }
    }
    public final void setGraphic(SpriteSheet gfx)
    {
        graphic = gfx;
    }
    public final void draw(Graphics g, int offX, int offY, 
                             boolean flipH, boolean flipV)
    {
        if(graphic == null)
        {
            g.setColor(color);
            // Without a graphic, state[11] serves as the square's side, as set by setColorAndSize.
            g.fillRect(state[1] - offX, state[2] - offY, state[11], state[11]);
        } else {
            graphic.drawFrame(g, 
                    state[1] - offX, 
                    state[2] - offY, 
                    flipH, 
                    flipV, 
                    state[10], 
                    0, 
                    true);
        }
    }
    public final void setOwner(Combatant owner)
    {
        this.owner = owner;
    }
    public final void setPosition(int newX, int newY)
    {
        // Coordinates are stored as shorts, so values beyond the short range wrap.
        state[1] = (short)newX;
        state[2] = (short)newY;
    }
    public final void clearDrag(int _zero)
    {
        state[13] = 0;
    }
    public final void setVelocity(int speed, int degrees)
    {
        // Components are cos and sin times speed over 100; y is negated because screen y grows
        // downward.
        state[3] = (short)((GfxTools.cos(degrees) * speed) / 100);
        state[4] = (short)-(speed * GfxTools.sin(degrees) / 100);
    }
    public final void setState(int newState)
    {
        state[7] = (short)newState;
    }
    public final void setAcceleration(int amount, int degrees)
    {
        state[5] = (short)((GfxTools.cos(degrees) * amount) / 100);
        state[6] = (short)-(amount * GfxTools.sin(degrees) / 100);
    }
    public final int getX()
    {
        return state[1];
    }
    public final void setLife(int newMax, int newLife)
    {
        state[8] = (short)newMax;
        /* New Life */
        state[0] = (short)newLife;
    }
    public final int getY()
    {
        return state[2];
    }
    public final void setColorAndSize(int colorIn, int newSize)
    {
        color = colorIn;
        state[11] = (short)newSize;
    }
    public final int getState()
    {
        return state[7];
    }
    public final int getLifeMax()
    {
        return state[8];
    }
    public final int getLife()
    {
        return state[0];
    }
    public final SpriteSheet getGraphic()
    {
        return graphic;
    }
    public final int getFrame()
    {
        return state[10];
    }
    public final Combatant getOwner()
    {
        return owner;
    }
    public final boolean isFinished()
    {
        boolean isFinishedReturn;
        if(state[0] <= 0 || !active)
            isFinishedReturn = true;
        else
            isFinishedReturn = false;
        return isFinishedReturn;
    }
    public final boolean isDecaying()
    {
        return state[0] < state[8];
    }
    public final void kill()
    {
        state[0] = 0;
        active = false;
    }
    public final void decayLife()
    {
        state[0]--;
    }
    public final int getFrameIndex()
    {
        return state[11];
    }
    public final void update()
    {
        // Drag in state[13] is subtracted only while a component or its acceleration is nonzero,
        // so an axis at rest stays at rest.
        if( (state[3] != 0) || (state[5] != 0) )
        {
            state[3] += state[5] - state[13];
        }

        if( (state[4] != 0) || (state[6] != 0) )
        {
            state[4] += state[6] - state[13];
        }

        // Velocity is in 1/16 pixels and the remainder is dropped each update: 40 moves 2 pixels,
        // and -40 moves -3 because the shift rounds down.
        state[1] += state[3] >> 4;
        state[2] += state[4] >> 4;

        if(graphic != null)
        {
            state[12]++;
            // state[12] counts updates within the frame; once it reaches the frame's duration, the
            // step in state[11] advances and state[10] takes the new frame id.
            if(state[12] >= graphic.getFrameDuration(state[9], state[11]))
            {
                state[11]++;

                // If true, set frame to zero and signal that animation has ended
                if(state[11] >= graphic.getAnimLength(state[9]))
                {
                    // Wrapping to step 0 loops the animation, and frameEnded tells readers that a
                    // pass has finished.
                    state[11] = 0;
                    frameEnded = true;
                }

                state[10] = (short)graphic.getFrameId(state[9], state[11]);
                state[12] = 0;
            }
        }
    }

    private static byte STATE_SIZE = 14;
    public boolean active = false;
    private Combatant owner;
    /**
     * Holds:
     * <ul>
     *  <li>Current life</li>
     *  <li>Location</li>
     *  <li>Velocity</li>
     *  <li>Acceleration</li>
     *  <li>Drag</li>
     *  <li>Current frame</li>
     *  <li>Life</li>
     * </ul>
     */
    private short[] state;

    public int color;
    private SpriteSheet graphic = null;
    /**
     * Set to false after reading. Allows other classes to know
     * when the animation has ended.
     */
    public boolean frameEnded = false;
}
