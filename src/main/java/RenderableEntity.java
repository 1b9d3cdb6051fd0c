/*
 * Base type for everything drawn in the world and the per-frame renderer for all of them.
 * renderAll gathers units and the ten effect slots into one array, updates each entity, paints
 * visible overlays at once, deactivates hidden ones and insertion-sorts the rest by layer and
 * depth, then paints them in that order and lets Unit advance afterwards.
 */
import javax.microedition.lcdui.Graphics;

public abstract class RenderableEntity
{
    public RenderableEntity ()
    {
        layer = 0;
    }

    abstract void update(int cameraX, int cameraY);
    abstract void paint(Graphics g, int cameraX, int cameraY);
    abstract void paintOverlay(Graphics g, int cameraX, int cameraY);
    abstract void deactivate();
    abstract boolean isVisible();
    abstract int getDepth();
    abstract boolean sortsAscending();
    public static void renderAll(Graphics g, int cameraX, int cameraY)
    {
        int requiredSize = GameSession.spriteCapacity + 10;

        // The arrays are reallocated only when spriteCapacity grows, so most frames reuse them.
        if(entities == null || entities.length < requiredSize)
        {
            entities = null;
            entities = new RenderableEntity[requiredSize];
            sortedEntities = new RenderableEntity[requiredSize];
        }

        // Unit.units needs at least spriteCapacity entries and EffectQueue.init must have run, or
        // the copies throw.
        entityCount = requiredSize;
        
        /* Start copying units into entities array */
        int units = GameSession.spriteCapacity;
        System.arraycopy(Unit.units, 0, entities, 0, units);

        /* Then append effectslots */
        int effects = 10;
        System.arraycopy(EffectQueue.slots, 0, entities, units, effects);

        // Sort the items in the array
        sortedCount = 0;
        for(int i = 0; i < entityCount; i++)
        {
            RenderableEntity entity = entities[i]; 
            // Layer 5 entities are skipped outright: they are not updated, painted or deactivated.
            if(entity == null || entity.layer == 5)
                continue;
            entity.update(cameraX, cameraY);
            if(entity.isVisible())
            {	
                // Visible layer 2 entities draw through paintOverlay right away, before
                // preparePaint and the sorted pass.
                if (entity.layer == 2)
                {
                    entity.paintOverlay(g, cameraX, cameraY);
                    continue;
                }
                int idx = 0;
                // A true stop moves past the current entry and false inserts there, giving paint
                // order: layer 3 first with each newcomer at the very front, then the others by
                // depth, then layer 1 on top.
                for(idx = 0; idx < sortedCount; idx++)
                {
                    boolean stop;
                    if(entity.layer == 3)
                        stop = false;
                    else
                        if(sortedEntities[idx].layer == 3)
                            stop = true;
                        else
                            if(sortedEntities[idx].layer == 1)
                                stop = false;
                            else
                                if(entity.layer == 1)
                                    stop = true;
                                else if (entity.sortsAscending())
                                    stop = sortedEntities[idx].getDepth() < entity.getDepth();
                            else
                                stop = sortedEntities[idx].getDepth() <= entity.getDepth();
                    // Ties land before equal depths when ascending and after them otherwise; with
                    // depths 5 and 9 already sorted, a new ascending depth 7 is inserted at index
                    // 1.
                    if(!stop)
                        break;
                }
                System.arraycopy(sortedEntities, idx, sortedEntities, idx + 1, sortedCount - idx);
                sortedEntities[idx] = entity;
                sortedCount++;
                continue;
            }
            // Hidden entities are deactivated and left out of the paint pass.
            entity.deactivate();
        }
        GameCanvas.preparePaint();
        
        for(int i = 0; i < sortedCount; i++)
        {
            sortedEntities[i].paint(g, cameraX, cameraY);
        }
        
        Unit.updateUnits();
    }
    public static void releaseAll()
    {
        Unit.releaseAll();
        entities = null;
        sortedEntities = null;
    }

    static RenderableEntity[] sortedEntities;
    static int sortedCount;
    private static int entityCount;
    public short layer;
    private static RenderableEntity[] entities;
}
