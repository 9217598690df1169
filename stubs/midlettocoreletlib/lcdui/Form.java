/*
 * Stand-in for midlettocoreletlib, which no registry serves: the host's
 * javax.microedition.lcdui.Form, handing its commands on to a midlettocoreletlib listener.
 */
package midlettocoreletlib.lcdui;

public class Form extends javax.microedition.lcdui.Form implements Displayable {

    public Form(String title) {
        super(title);
    }

    public void setCommandListener(final CommandListener l) {
        super.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command c,
                    javax.microedition.lcdui.Displayable d) {
                l.commandAction((Command) c, (Displayable) d);
            }
        });
    }
}
