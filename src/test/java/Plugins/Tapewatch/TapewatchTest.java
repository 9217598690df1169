/*
 * Drives TapewatchMidlet end to end inside MicroEmulator's headless host: commands and key codes
 * go in through the host's DisplayAccess, and serially then waits on the display's event thread,
 * so each assertion sees the effect of every event sent before it. Painting goes through
 * paintAfter into Screen, a recording Graphics whose rows keyed by y yield the split list and, in
 * the lowest row, the running time. tenths turns drawn times back into numbers for comparison. The
 * MIDlet and the canvas's static state outlive each test, so freshStopwatch reuses or restarts the
 * MIDlet and resets the watch first.
 */
package Plugins.Tapewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs TapewatchMidlet in MicroEmulator's headless host on the phone of stubs/phone and drives
 * it as the host does: commands, key codes as the phone reports them, paint.
 */
public class TapewatchTest {

    /**
     * Digits and '#' are passed as their character codes, so key('5') sends 53.
     */
    static final int SOFT1 = -21, SOFT2 = -22, SELECT = -20, UP = -1, DOWN = -6,
            LEFT = -2, RIGHT = -5;

    /**
     * Paired with serially it only waits for the event queue to drain; in paintAfter it adds
     * nothing between the two paints, so the second paint records only what was still pending.
     */
    static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    /**
     * Runs on the event thread between the two paints of paintAfter, so the flag is raised before
     * the paint that the returned Screen records.
     */
    static final Runnable FULL_REDRAW = new Runnable() {
        public void run() {
            StopwatchCanvas.needsRepaint = true;
        }
    };

    /** Records what paint draws: the text of each row by its y, and the images. */
    static class Screen extends Graphics {
        /**
         * Keyed by Integer y, so iteration runs top down and lastKey is the lowest row, the
         * footer.
         */
        final TreeMap rows = new TreeMap();

        /**
         * images counts every drawImage; up counts top-left anchored images; down counts
         * bottom-left anchored ones with x above 1.
         */
        int images, up, down;

        /**
         * Returns "" for a y never drawn, so drawChar and drawString can always prepend.
         */
        String row(int y) {
            String s = (String) rows.get(new Integer(y));
            return s == null ? "" : s;
        }

        /**
         * Colour and fills carry no text, so they are dropped.
         */
        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawChar(char c, int x, int y, int anchor) {
            // Each char goes in front of the row: drawing '0', then '.', then '5' gives "5.0".
            rows.put(new Integer(y), c + row(y)); // times are drawn right to left
        }

        public void drawString(String s, int x, int y, int anchor) {
            // The space lets view take the first word of a row and tenths take its last word.
            rows.put(new Integer(y), s + " " + row(y));
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            // MIDP's Graphics also throws on a null image, so a missing image fails the test
            // rather than being counted.
            if (img == null) throw new NullPointerException();
            images++;
            // Bottom-left images at x 0 or 1 are not taken for the down arrow.
            if (anchor == (TOP | LEFT)) up++;
            else if (anchor == (BOTTOM | LEFT) && x > 1) down++;
        }

        /**
         * TreeMap.lastKey throws NoSuchElementException if nothing was drawn.
         */
        String footer() {
            return (String) rows.get(rows.lastKey());
        }

        /** The rows above the footer, top down. */
        String[] list() {
            // headMap excludes lastKey, so the footer is left out and the values come in ascending
            // y.
            return (String[]) rows.headMap(rows.lastKey()).values().toArray(new String[0]);
        }

        /** The numbers of the first and last row shown, and the arrows. */
        String view() {
            // Throws on an empty list; e.g. rows "14 …" to "25 …" with an up arrow give "14-25
            // up".
            String[] l = list();
            return l[0].split(" ")[0] + "-" + l[l.length - 1].split(" ")[0]
                    + (up > 0 ? " up" : "") + (down > 0 ? " down" : "");
        }
    }

    /**
     * Looked up on each call, so after start() it reaches the new MIDlet.
     */
    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void start() throws InterruptedException {
        // The system class loader lets the canvas the host shows be the same StopwatchCanvas class
        // the test casts to and whose static field it sets.
        Headless.main(new String[] {"--appclassloader", "system", "--device",
                "phone/device.xml", "Plugins.Tapewatch.TapewatchMidlet"});
        // Waits until the events queued during startup have run.
        serially(NOTHING);
    }

    static Command ok() {
        // Assumes the current screen has at least one command.
        return ((CommandUI) host().getCurrentUI().getCommandsUI().elementAt(0))
                .getCommand();
    }

    static void pressOk() throws InterruptedException {
        host().commandAction(ok(), host().getCurrent());
        serially(NOTHING);
    }

    static void key(int code) throws InterruptedException {
        host().keyPressed(code);
        serially(NOTHING);
    }

    /** Runs r on the host's event thread, after the keys pressed before, and waits for it. */
    static void serially(final Runnable r) throws InterruptedException {
        // countDown sits in finally so a throwing r still releases the wait; after 5 s the
        // assertion fails instead of hanging the test.
        final CountDownLatch done = new CountDownLatch(1);
        host().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue("event thread alive", done.await(5, TimeUnit.SECONDS));
    }

    /** Paints once for what is pending, runs action, then paints into the returned Screen. */
    static Screen paintAfter(final Runnable action) throws InterruptedException {
        final Screen s = new Screen();
        serially(new Runnable() {
            public void run() {
                // Both paints run in one event-thread task, so no key event can fall between them;
                // the throwaway Screen takes what was already pending.
                host().paint(new Screen());
                action.run();
                host().paint(s);
            }
        });
        return s;
    }

    static Screen paint() throws InterruptedException {
        return paintAfter(FULL_REDRAW);
    }

    /** Tenths of a second in the last word of a row: [+][h:]mm:ss.t */
    static long tenths(String row) {
        // Only the last word counts, and '+' is dropped. "1:01:01.0" gives f = [1, 01, 01.0]; v =
        // 61 minutes, so 61×600 + 10 = 36610.
        String[] f = row.substring(row.lastIndexOf(' ') + 1).replace("+", "").split(":");
        long v = 0;
        for (int i = 0; i < f.length - 1; i++)
            v = v * 60 + Long.parseLong(f[i]);
        // Rounding undoes binary error, as when 5.3×10 comes out just below 53.
        return v * 600 + Math.round(Double.parseDouble(f[f.length - 1]) * 10);
    }

    static int redrawLoops() {
        int n = 0;
        // Counts every StopwatchCanvas.run frame over all live threads.
        for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
            StackTraceElement[] s = (StackTraceElement[]) i.next();
            for (int j = 0; j < s.length; j++)
                if (s[j].getClassName().equals(StopwatchCanvas.class.getName())
                        && s[j].getMethodName().equals("run")) n++;
        }
        return n;
    }

    /** The canvas keeps its state in static fields: each test starts from a stopped, empty watch. */
    @Before
    public void freshStopwatch() throws Exception {
        // The bridge keeps the MIDlet between tests, so start only when it is gone or another one
        // runs.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof TapewatchMidlet)) start();
        if (!(host().getCurrent() instanceof StopwatchCanvas)) pressOk();
        // As hashZeroes… shows, '#' leaves a stopped, zeroed watch either way, and the following
        // start clears the splits.
        key('#');
        key(SOFT1);
        key('#');
    }

    @Test
    public void startShowsTheHelpFormWithOk() throws Exception {
        // Launches a fresh MIDlet even if one runs, so the help form is current.
        start();
        Form form = (Form) host().getCurrent();
        assertEquals("Tapewatch", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().indexOf("SOFT1 - start/stop") > 0);
        assertEquals("Ok", ok().getLabel());
        assertEquals(Command.OK, ok().getCommandType());
    }

    @Test
    public void okOpensTheStopwatchAndStartsItsRedrawLoop() throws Exception {
        start();
        int loops = redrawLoops();
        pressOk();
        assertTrue(host().getCurrent() instanceof StopwatchCanvas);
        assertEquals("00.0", paint().footer());
        // The redraw thread may not be scheduled yet, so poll for up to about a second.
        for (int i = 0; i < 100 && redrawLoops() == loops; i++)
            Thread.sleep(10); // till the new thread runs
        assertEquals(loops + 1, redrawLoops());
    }

    @Test
    public void softOneStartsStopsAndGoesOnFromTheStoppedTime() throws Exception {
        key(SOFT1);
        Thread.sleep(500);
        key(SOFT1);
        long first = tenths(paint().footer());
        Thread.sleep(200);
        assertEquals(first, tenths(paint().footer()));
        key(SOFT1);
        Thread.sleep(200);
        key(SOFT1);
        long second = tenths(paint().footer());
        // A 500 ms run gives at least 5 tenths, and the restart adds at least 2 to the stopped
        // time.
        assertTrue(first >= 5 && second >= first + 2);
    }

    @Test
    public void printTimeStartsAFreshWatchThenRecordsNumberedSplits() throws Exception {
        key(SELECT);
        Thread.sleep(200);
        Screen started = paint();
        assertEquals(0, started.list().length);
        assertTrue(tenths(started.footer()) >= 2);
        // '5' records a split just as SELECT does, as the two rows asserted below show.
        key('5');
        key(SELECT);
        String[] list = paint().list();
        assertEquals(2, list.length);
        assertTrue(list[0].startsWith("1 ") && list[1].startsWith("2 "));
        assertTrue(tenths(list[0]) >= 2 && tenths(list[1]) >= tenths(list[0]));
    }

    @Test
    public void softTwoShowsSplitsLapsAndFinishOfTheSameSplits() throws Exception {
        // The first SELECT starts the watch; the three after it record splits a, b and c.
        key(SELECT);
        Thread.sleep(200);
        key(SELECT);
        Thread.sleep(300);
        key(SELECT);
        Thread.sleep(200);
        key(SELECT);
        key(SOFT1);
        Screen split = paint();
        key(SOFT2);
        Screen laps = paint();
        key(SOFT2);
        Screen finish = paint();
        key(SOFT2);
        // A third SOFT2 returns to the split view.
        assertEquals(split.list()[2], paint().list()[2]);
        long a = tenths(split.list()[0]), b = tenths(split.list()[1]), c = tenths(split.list()[2]);
        assertEquals(a, tenths(laps.list()[0]));
        assertEquals(b - a, tenths(laps.list()[1]));
        assertEquals(c - b, tenths(laps.list()[2]));
        // The last lap runs from split c to the stop.
        assertEquals(tenths(split.footer()) - c, tenths(laps.footer()));
        assertEquals(a, tenths(finish.list()[0]));
        // Finish rows are offsets from the first split, marked "+".
        assertTrue(finish.list()[2].startsWith("3 +"));
        assertEquals(c - a, tenths(finish.list()[2]));
    }

    @Test
    public void zeroHoldsTheTimeOfThePressForOneAndAHalfSeconds() throws Exception {
        key(SOFT1);
        Thread.sleep(300);
        key('0');
        String held = paint().footer();
        Thread.sleep(500);
        assertEquals(held, paint().footer());
        Thread.sleep(1100);
        // 1.6 s after the press the running time is at least 1.5 s past the held one, so the watch
        // kept running beneath the hold.
        assertTrue(tenths(paint().footer()) >= tenths(held) + 15);
    }

    @Test
    public void hashZeroesTheTimeAndTheNextStartClearsTheList() throws Exception {
        key(SELECT);
        Thread.sleep(200);
        key(SELECT);
        Screen reset = paintAfter(new Runnable() {
            public void run() { // # while running redraws all, with the start image
                ((StopwatchCanvas) host().getCurrent()).keyPressed('#');
            }
        });
        assertEquals("00.0", reset.footer());
        assertEquals(1, reset.list().length);
        Thread.sleep(200);
        // Still zero 200 ms on, so '#' also stopped the watch.
        assertEquals("00.0", paint().footer());
        key(SOFT1);
        assertEquals(0, paint().list().length);
    }

    @Test
    public void scrollMovesTheListByRowAndByPage() throws Exception {
        key(SOFT1);
        for (int i = 0; i < 25; i++)
            key(SELECT);
        // With 25 splits and 12 rows shown, the view ends at the last split.
        assertEquals("14-25 up", paint().view());
        int[] keys = {UP, '2', LEFT, DOWN, '8', RIGHT, '4', '6'};
        // UP and '2' move one row, DOWN and '8' one row the other way; LEFT and '4' go back a page
        // of 12, RIGHT and '6' forward, clipped at the ends.
        String[] views = {"13-24 up down", "12-23 up down", "1-12 down", "2-13 up down",
                "3-14 up down", "14-25 up", "2-13 up down", "14-25 up"};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(views[i], paint().view());
        }
    }

    @Test
    public void hostPauseAndResumeForceAFullRedrawAndDestroyEndsTheMidlet()
            throws Exception {
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // With nothing pending, the second paint draws no images.
        assertEquals(0, paintAfter(NOTHING).images);
        assertTrue(paintAfter(new Runnable() {
            public void run() {
                midlet.pauseApp();
            }
        }).images > 0);
        assertTrue(paintAfter(new Runnable() {
            public void run() {
                try {
                    midlet.startApp();
                } catch (MIDletStateChangeException e) {
                    throw new RuntimeException(e);
                }
            }
        }).images > 0);
        midlet.destroyApp(true);
        // The next test's freshStopwatch restarts the MIDlet.
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof TapewatchMidlet));
    }

    @Test
    public void timesLeaveOutHoursAndMinutesWhileZero() throws Exception {
        // 36610 tenths are 1 h 1 min 1.0 s; 615 are 1 min 1.5 s; 50 are 5.0 s, seconds keeping two
        // digits.
        assertEquals("1:01:01.0", drawn(36610));
        assertEquals("1:01.5", drawn(615));
        assertEquals("05.0", drawn(50));
    }

    static String drawn(long tenths) throws Exception {
        Method drawTime = StopwatchCanvas.class.getDeclaredMethod("drawTime", new Class[] {
                Graphics.class, String.class, long.class, int.class});
        // drawTime is not public, hence setAccessible; the null receiver means it is static.
        drawTime.setAccessible(true);
        Screen s = new Screen();
        drawTime.invoke(null, new Object[] {s, "", new Long(tenths), new Integer(0)});
        return s.row(0);
    }

    @Test
    public void selectFreezesTheDisplayOnceTwoHundredSplitsStand() throws Exception {
        key(SOFT1);
        // 201 presses, but the list stops at split 200.
        for (int i = 0; i < 201; i++)
            key(SELECT);
        String held = paint().footer();
        Thread.sleep(300);
        Screen s = paint();
        assertEquals(held, s.footer());
        assertTrue(s.list()[s.list().length - 1].startsWith("200 "));
        Thread.sleep(1300); // the freeze runs out before the next test
    }

    @Test
    public void zeroIsIgnoredWhileStopped() throws Exception {
        // Stopped time is read after a 200 ms run; then '0' is pressed and the watch restarted.
        key(SOFT1);
        Thread.sleep(200);
        key(SOFT1);
        long stopped = tenths(paint().footer());
        key('0');
        key(SOFT1);
        Thread.sleep(300);
        long going = tenths(paint().footer());
        Thread.sleep(200);
        assertTrue(going > stopped && tenths(paint().footer()) > going);
    }

    @Test
    public void scrollingStopsAtTheEnds() throws Exception {
        key(SOFT1);
        for (int i = 0; i < 3; i++)
            key(SELECT);
        int[] keys = {UP, LEFT, DOWN, RIGHT};
        for (int i = 0; i < keys.length; i++)
            key(keys[i]);
        // Three splits fit on screen, so no key moves the view and no arrow shows.
        assertEquals("1-3", paint().view());
        for (int i = 0; i < 12; i++)
            key(SELECT);
        for (int i = 0; i < 3; i++)
            key(LEFT);
        key(UP);
        assertEquals("1-12 down", paint().view());
        for (int i = 0; i < 3; i++)
            key(RIGHT);
        key(DOWN);
        assertEquals("4-15 up", paint().view());
    }
}
