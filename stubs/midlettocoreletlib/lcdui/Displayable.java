/*
 * Stand-in for midlettocoreletlib, which no registry serves: marks the Form and the Canvas
 * below, both real javax.microedition.lcdui.Displayable objects.
 */
package midlettocoreletlib.lcdui;

public interface Displayable {
}
