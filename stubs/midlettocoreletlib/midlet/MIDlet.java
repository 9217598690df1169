/*
 * Stand-in for midlettocoreletlib, which no registry serves: its MIDlet is the host's
 * javax.microedition.midlet.MIDlet, so MicroEmulator drives it.
 */
package midlettocoreletlib.midlet;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
