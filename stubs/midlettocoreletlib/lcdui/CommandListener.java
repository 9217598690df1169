/*
 * Stand-in for midlettocoreletlib, which no registry serves: Form hands the host's commands
 * on to it.
 */
package midlettocoreletlib.lcdui;

public interface CommandListener {

    void commandAction(Command c, Displayable d);
}
