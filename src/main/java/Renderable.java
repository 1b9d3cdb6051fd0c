/*
 * Contract for objects that advance a step, reset, and paint onto a Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void update();

    void reset();

    void paint(final Graphics g);
}
