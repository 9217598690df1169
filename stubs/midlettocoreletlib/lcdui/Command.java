/*
 * Stand-in for midlettocoreletlib, which no registry serves: the host's
 * javax.microedition.lcdui.Command.
 */
package midlettocoreletlib.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }
}
