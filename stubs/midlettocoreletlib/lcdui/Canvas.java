/*
 * Stand-in for midlettocoreletlib, which no registry serves: the host's
 * javax.microedition.lcdui.Canvas.
 */
package midlettocoreletlib.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas implements
        Displayable {
}
