/**
 * Keeps ten particle emitters in a ring: push overwrites the slot at nextSlot and wraps it to 0
 * after 9, and init must allocate the array before push or updateAll.
 */
public final class EffectQueue
{
    public static void push(ParticleEmitter emitter)
    {
        slots[nextSlot] = null;
        slots[nextSlot] = emitter;
        nextSlot++;
        if(nextSlot >= 10)
            nextSlot = 0;
    }
    public static void init()
    {
        slots = new ParticleEmitter[10];
    }
    public static void updateAll()
    {
        for(int i = 0; i < 10; i++)
            if(slots[i] != null)
                slots[i].hide();
    }

    private static int nextSlot = 0;
    /* 10 slots */
    public static ParticleEmitter[] slots;
}
