/*
 * Runs a full-screen stopwatch that stores up to 200 recorded times in tenths of a second and
 * shows them as raw times, as lap differences or as offsets from the first record. All state is
 * static: keyPressed changes the timer and list fields and sets needsRepaint, while a thread
 * running run() keeps calling paint. paint redraws everything only when needsRepaint is set, and
 * otherwise refreshes just the live time in the footer. Running time is accumulatedTime plus the
 * milliseconds since startTime, divided by 100 to get tenths.
 */
package Plugins.Tapewatch;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Canvas;

public final class StopwatchCanvas extends Canvas implements Runnable {

    /**
     * Public so the MIDlet lifecycle can force a full redraw; paint clears it once the background,
     * list and icons are drawn.
     */
    public static boolean needsRepaint = true;

    private static int screenWidth;

    private static int screenHeight;

    private static boolean running;

    /**
     * Millisecond clock value at the last start; it is read only while running is true.
     */
    private static long startTime;

    /**
     * Milliseconds gathered by earlier runs; stopTimer adds to it and the pound key clears it.
     */
    private static long accumulatedTime;

    /**
     * Clock value at the last 0-key press. It starts at 0, so now - freezeStart is far above 1500
     * and nothing shows frozen until the key is used.
     */
    private static long freezeStart;

    /**
     * True after a reset; the next start then empties the list, and the select key starts the
     * timer instead of recording.
     */
    private static boolean fresh = true;

    /**
     * Elapsed tenths at the first record; it is lap 1 in mode 1 and the base in mode 2.
     */
    private static long firstSplit;

    /**
     * Tenths at the latest record; in mode 1 the live time is shown relative to it.
     */
    private static long lastRecordTime;

    private static final long[] splits = new long[200];

    private static int splitCount;

    /**
     * One past the newest row drawn at the bottom of the list. Up keys stop at visibleRows and
     * down keys stop at splitCount.
     */
    private static int scrollIndex;

    private static int displayMode;

    private static Font font;

    private static int fontHeight;

    /**
     * Width of a sample time string; it sizes the footer area cleared each frame and the panel.
     */
    private static final int timeTextWidth;

    private static final int panelWidth;

    private static int listBottom;

    private static int visibleRows;

    private static int timeRight;

    private static int timeY;

    private static int timeLeft;

    private static int footerHeight;

    private static int panelX;

    private static int indexX;

    private static int arrowX;

    private static int digitWidth;

    /**
     * Half the widest digit, rounded up: a width of 7 gives 4.
     */
    private static int digitCenterOffset;

    private static Image pauseImage;

    private static Image startImage;

    private static Image upImage;

    private static Image downImage;

    private static Image[] modeImages = new Image[3];

    private static final void startTimer() {
        startTime = System.currentTimeMillis();
        running = true;
        if (fresh) {
            splitCount = 0;
            scrollIndex = 0;
            fresh = false;
        }
        needsRepaint = true;
    }

    private static final void stopTimer() {
        accumulatedTime += System.currentTimeMillis() - startTime;
        running = false;
        needsRepaint = true;
    }

    private static final long elapsedTenths(long now) {
        return (running ? accumulatedTime + now - startTime : accumulatedTime) / 100L;
    }

    private static long elapsedNow() {
        return elapsedTenths(System.currentTimeMillis());
    }

    private static final void freezeDisplay() {
        if (!running) return;
        freezeStart = System.currentTimeMillis();
    }

    public StopwatchCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Height is snapped to one of four fixed sizes: 100 becomes 116, 150 becomes 204, and
        // anything above 204 becomes 299.
        if (screenHeight <= 65) screenHeight = 65;
        else if (screenHeight <= 116) screenHeight = 116;
        else if (screenHeight <= 204) screenHeight = 204;
        else screenHeight = 299;
        footerHeight = fontHeight + 4;
        listBottom = screenHeight - footerHeight;
        // Example: fontHeight 15 and height 204 give footer 19, listBottom 185 and 12 visible
        // rows.
        visibleRows = listBottom / fontHeight;
        // Subtraction binds tighter than the shift, so this is (screenWidth - panelWidth) / 2,
        // centring the panel.
        panelX = screenWidth - panelWidth >> 1;
        arrowX = panelX + panelWidth + 1;
        indexX = panelX - 2;
        timeRight = screenWidth + timeTextWidth >> 1;
        timeLeft = timeRight - timeTextWidth;
        timeY = screenHeight - 2;
        digitWidth = 0;
        for (char c = '0'; c <= '9'; c++)
            digitWidth = Math.max(font.charWidth(c), digitWidth);
        digitCenterOffset = digitWidth + 1 >> 1;
        // If loading fails, the images not yet loaded stay null.
        try {
            pauseImage = Image.createImage("/Plugins/Tapewatch/pause.png");
            startImage = Image.createImage("/Plugins/Tapewatch/start.png");
            modeImages[0] = Image.createImage("/Plugins/Tapewatch/split.png");
            modeImages[1] = Image.createImage("/Plugins/Tapewatch/lap.png");
            modeImages[2] = Image.createImage("/Plugins/Tapewatch/finish.png");
            upImage = Image.createImage("/Plugins/Tapewatch/up.png");
            downImage = Image.createImage("/Plugins/Tapewatch/down.png");
        } catch (Exception e) {
            // missing images are ignored
        }
    }

    /**
     * Formats tenths as [h:][m:]ss.t, dropping leading zero fields, and draws it right-aligned at
     * timeRight on baseline y. Example: 37234 gives 1:02:03.4, and 754 gives 1:15.4, with minutes
     * unpadded when there are no hours.
     */
    private static final void drawTime(Graphics g, String prefix, long tenths,
            int y) {
        int tenthsDigit = (int) (tenths % 10L);

        int secs = (int) (tenths / 10L % 60L);
        int mins = (int) (tenths / 600L % 60L);
        int hours = (int) (tenths / 36000L);

        StringBuffer buffer = new StringBuffer(prefix);

        boolean hasHours = false;

        if (hours != 0) {
            buffer.append(hours);
            buffer.append(":");
            hasHours = true;
        }

        if (hasHours || mins != 0) {
            if (hasHours && mins < 10)
                buffer.append("0");
            buffer.append(mins);
            buffer.append(":");
        }

        if (secs < 10)
            buffer.append("0");

        buffer.append(secs);
        buffer.append(".");
        buffer.append(tenthsDigit);

        int x = timeRight;

        // drawn right to left; digits use a fixed cell width
        for (int i = buffer.length() - 1; i >= 0; i--) {
            char c = buffer.charAt(i);
            switch (c) {
                case '.':
                case ':':
                    // Separators use their real width; digits are centred in a fixed cell so
                    // varying digit widths line up in columns.
                    g.drawChar(c, x -= font.charWidth(c), y, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                default:
                    g.drawChar(c, x - digitCenterOffset, y, Graphics.BOTTOM | Graphics.HCENTER);
                    x -= digitWidth;
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        if (needsRepaint) {
            g.setColor(0xff8c39);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, listBottom, screenWidth, footerHeight);
            needsRepaint = false;

            g.setColor(0xf6e7cb);
            g.fillRect(panelX, 0, panelWidth, listBottom);

            g.setColor(0x000000);
            // Rows run from scrollIndex - 1 down to start, newest at the bottom, each one font
            // height higher than the last; labels are 1-based and right-aligned left of the panel.
            int start = scrollIndex - visibleRows;
            int offset = listBottom;
            switch (displayMode) {
                case 0:
                    for (int i = scrollIndex - 1; i >= 0 && i >= start; i--) {
                        drawTime(g, "", splits[i], offset);
                        g.drawString((i + 1) + "", indexX, offset,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        offset -= fontHeight;
                    }
                    break;
                case 1:
                    for (int i = scrollIndex - 1; i >= 0 && i >= start; i--) {
                        // With records at 50 and 130 tenths, the rows read 5.0 and 8.0.
                        drawTime(g, "", i == 0 ? firstSplit : splits[i]
                                - splits[i - 1], offset);
                        g.drawString((i + 1) + "", indexX, offset,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        offset -= fontHeight;
                    }
                    break;
                case 2:
                    for (int i = scrollIndex - 1; i >= 0 && i >= start; i--) {
                        if (i == 0)
                            drawTime(g, "", firstSplit, offset);
                        else
                            drawTime(g, "+", splits[i] - firstSplit, offset);
                        g.drawString((i + 1) + "", indexX, offset,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        offset -= fontHeight;
                    }
                    break;
            }

            g.drawImage(running ? pauseImage : startImage, 1, screenHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(modeImages[displayMode], screenWidth - 1,
                    screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);

            // The up arrow means rows are hidden above, and the down arrow means newer rows are
            // hidden below.
            if (scrollIndex > visibleRows)
                g.drawImage(upImage, arrowX, 1, Graphics.TOP | Graphics.LEFT);

            if (scrollIndex < splitCount)
                g.drawImage(downImage, arrowX, listBottom - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The footer time area is cleared and drawn on every call, so the live time updates
        // without a full redraw.
        g.setColor(0xffffff);
        g.fillRect(timeLeft, listBottom, timeTextWidth, footerHeight);

        g.setColor(0x000000);
        long now = System.currentTimeMillis();
        // a frozen time stays on screen for 1.5 seconds
        long elapsed = elapsedTenths(now - freezeStart < 1500L ? freezeStart : now);
        // Mode 1 shows the running lap, meaning the time since the last record.
        if (displayMode == 1)
            elapsed -= lastRecordTime;
        drawTime(g, "", elapsed, timeY);
    }

    public final void showNotify() {
        needsRepaint = true;
    }

    public final void hideNotify() {
        needsRepaint = true;
    }

    /**
     * Loops forever: serviceRepaints waits for paint to finish, and the yields give the
     * key-handling thread time between frames.
     */
    public final void run() {
        while (true) {
            repaint();
            serviceRepaints();
            Thread.yield();
            Thread.yield();
            Thread.yield();
        }
    }

    public final void keyPressed(int keyCode) {
        // Negative key codes are folded to positive so they match the small numeric cases below.
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            case KEY_NUM0: {
                freezeDisplay();
                break;
            }
            // Reset keeps splitCount and scrollIndex, so the old list stays visible until the next
            // start clears it through fresh.
            case KEY_POUND: {
                running = false;
                accumulatedTime = 0L;
                lastRecordTime = 0L;
                fresh = true;
                needsRepaint = true;
                break;
            }
            case 2: // left
            case KEY_NUM4: {
                // Page up by one screen without going below visibleRows: with 12 rows, 30 becomes
                // 18 and 15 becomes 12.
                if (scrollIndex > visibleRows) {
                    scrollIndex = Math.max(scrollIndex - visibleRows,
                            visibleRows);
                    needsRepaint = true;
                }
                break;
            }
            case 1: // up
            case KEY_NUM2: {
                if (scrollIndex > visibleRows) {
                    scrollIndex--;
                    needsRepaint = true;
                }
                break;
            }
            case 6: // down
            case KEY_NUM8: {
                if (scrollIndex < splitCount) {
                    scrollIndex++;
                    needsRepaint = true;
                }
                break;
            }
            case 5: // right
            case KEY_NUM6: {
                if (scrollIndex < splitCount) {
                    // Page down clamps at splitCount, the newest record.
                    scrollIndex = Math.min(scrollIndex + visibleRows,
                            splitCount);
                    needsRepaint = true;
                }
                break;
            }
            case 20: // select
            case KEY_NUM5: {
                if (fresh)
                    startTimer();
                else {
                    // Once not fresh, a record is taken even while stopped, capturing the paused
                    // total.
                    if (splitCount < 200) {
                        long now = elapsedNow();
                        if (splitCount == 0)
                            firstSplit = now;
                        // If the view showed the newest row, it follows the new record; otherwise
                        // the scroll position is kept.
                        if (scrollIndex == splitCount)
                            scrollIndex++;
                        splits[splitCount++] = lastRecordTime = now;
                        needsRepaint = true;
                    } else
                        freezeDisplay();
                }
                break;
            }
            case 22: { // right soft key
                // Cycles 0, 1, 2, 0, matching the three mode images.
                displayMode = (displayMode + 1) % 3;
                needsRepaint = true;
                break;
            }
            case 21: { // left soft key
                // Starting again keeps accumulatedTime, so the stopwatch resumes rather than
                // restarts.
                if (running)
                    stopTimer();
                else
                    startTimer();
                break;
            }
        }
    }

    static {
        // Runs before any constructor, which depends on font, fontHeight, timeTextWidth and
        // panelWidth.
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        timeTextWidth = font.stringWidth("00:00:00.0");
        panelWidth = timeTextWidth + 12;
    }
}
