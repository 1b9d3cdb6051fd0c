/**
 * Something on the map that keeps animating while a menu is open (GameCanvas.actors): its
 * action and the frame it is on.
 */
final class Actor {
   public int frame;
   private int action;

   public final void setAction(int action, int frame, boolean restart) {
      this.action = action;
      this.frame = frame;
   }

   public final int getAction() {
      return this.action;
   }

   public final void update() {
   }

   public final void updateEffects() {
   }
}
