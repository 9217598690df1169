/*
 * Shows a help form with a single Ok command; choosing it switches the display to the stopwatch
 * canvas and starts a thread running the canvas's repaint loop. The lifecycle methods only flag a
 * full canvas redraw or report state to the platform.
 */
package Plugins.Tapewatch;

import javax.microedition.midlet.MIDletStateChangeException;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.midlet.MIDlet;

public class TapewatchMidlet extends MIDlet implements CommandListener {

    private static Form mainForm;

    private static Command okCommand;

    private static StopwatchCanvas timerCanvas;

    private static Display display;

    public TapewatchMidlet() {
        mainForm = new Form("Tapewatch");
        okCommand = new Command("Ok", Command.OK, 1);

        mainForm
            .append("Acme Tapewatch\n(c) 2005 Jane Doe\n\nSOFT1 - start/stop\nSOFT2 - mode (split/laps/finish)\nOK/5 - print time\n0 - view time w/o printing\n# - reset");

        mainForm.setCommandListener(this);
        mainForm.addCommand(okCommand);

        // The canvas is built here, so its layout and images are ready before Ok shows it.
        timerCanvas = new StopwatchCanvas();

        display = Display.getDisplay(this);

        display.setCurrent(mainForm);
    }

    public final void commandAction(Command c, Displayable d) {
        display.setCurrent(timerCanvas);
        // The canvas's run() never returns, so this thread repaints for the life of the
        // application.
        new Thread(timerCanvas).start();
    }

    public final void startApp() throws MIDletStateChangeException {
        // Resuming forces the next paint to redraw the whole screen, not just the footer time.
        StopwatchCanvas.needsRepaint = true;
    }

    public final void pauseApp() {
        StopwatchCanvas.needsRepaint = true;
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        notifyDestroyed();
    }

}
