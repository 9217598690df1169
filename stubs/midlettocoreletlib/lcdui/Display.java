/*
 * Stand-in for midlettocoreletlib, which no registry serves: hands on to the host's
 * javax.microedition.lcdui.Display.
 */
package midlettocoreletlib.lcdui;

import midlettocoreletlib.midlet.MIDlet;

public class Display {

    private final javax.microedition.lcdui.Display display;

    private Display(javax.microedition.lcdui.Display display) {
        this.display = display;
    }

    public static Display getDisplay(MIDlet m) {
        return new Display(javax.microedition.lcdui.Display.getDisplay(m));
    }

    public void setCurrent(Displayable d) {
        display.setCurrent((javax.microedition.lcdui.Displayable) d);
    }
}
