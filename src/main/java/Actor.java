/**
 * Something on the map that keeps animating while a menu is open (GameCanvas.actors): a unit of
 * the party, its action being the unit's animation.
 */
final class Actor {
   public int frame;
   private Unit body;

   Actor(Unit body) {
      this.body = body;
   }

   public final void setAction(int action, int frame, boolean restart) {
      this.body.setAnimation(action, restart);
      this.frame = frame;
   }

   public final int getAction() {
      return this.body.animState;
   }

   /** A disabled unit does not animate, as in Unit.updateUnits (a recalled deputy's sprite is gone). */
   public final void update() {
      if (!this.body.disabled) {
         this.body.advanceFrame();
      }
   }

   public final void updateEffects() {
   }
}
