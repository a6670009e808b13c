import javax.microedition.lcdui.Canvas;

/**
 * The game's drawing surface: a plain MIDP Canvas that StrikersCanvas paints on.
 */
public abstract class BaseCanvas extends Canvas {
}
