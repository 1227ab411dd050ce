/*
 * Drives the animation MIDlet inside the headless MicroEmulator device and checks what its canvas
 * draws and which commands it shows. Before each test, start boots a fresh device and cancels the
 * MIDlet's task, so each call to that task's run is one deterministic tick. The press helper finds
 * a command by its label in the Displayable's own command list and sends it through the display
 * access, as a key press would. The current helper waits for the event queue before reading the
 * shown screen, and pixels are read back from the canvas's buffer image.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import unnamed.FrameCanvas;

/**
 * Runs the MIDlet in MicroEmulator's headless device and presses its commands as the device does.
 * Frames 000 (grey, as about.png) comes from the main resources; 001 (red), 002 (blue) and 004 come
 * from the test resources, with 003 missing.
 */
public class AnimationMidletTest {

    /**
     * Colours are full-alpha ARGB, the form that getRGB returns.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFF808080;
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private AnimationMidlet midlet;
    private FrameCanvas canvas;

    @Before
    public void start() {
        // Loading with the system class loader makes the MIDlet the same AnimationMidlet class the
        // test sees, so the cast and direct field reads below work.
        Headless.main(new String[] {"--appclassloader", "system", "animation.AnimationMidlet"});
        midlet = (AnimationMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The tests tick by hand, so the MIDlet's own task is taken off its timer.
        midlet.timerTask.cancel();
    }

    @Test
    public void startShowsCanvasLoadsFramesToFirstMissingNumberAndTicksToNextFrame() throws Exception {
        assertSame(canvas, current());
        assertEquals(labels("Quit", "About", "Speed"), labels(canvas));
        // Frames 000, 001 and 002 load; the gap at 003 stops loading, so 004 is never read.
        assertEquals(3, canvas.frames.size());
        // One tick moves from frame 000 to 001, which is red at the bottom centre.
        midlet.timerTask.run();
        assertEquals(RED, bottomCentre());
        // The point 17 rows above the bottom stays white, so the frame does not reach that high at
        // the centre column.
        assertEquals(WHITE, pixel(canvas.width / 2, canvas.height - 17));
    }

    @Test
    public void ticksWrapToFirstFrameAfterLast() {
        midlet.timerTask.run();
        midlet.timerTask.run();
        assertEquals(BLUE, bottomCentre());
        // After frame 002, the next index equals the size of 3, so the tick wraps to frame 000,
        // which is grey.
        midlet.timerTask.run();
        assertEquals(GREY, bottomCentre());
    }

    @Test
    public void speedShowsFormWithAppliedSpeedAndTicksChangeNothing() throws Exception {
        press(canvas, "Speed");
        assertSame(canvas.speedForm, current());
        // The gauge starts at the speed already applied, 5.
        assertEquals(5, canvas.speedGauge.getValue());
        midlet.timerTask.run();
        // While the form is shown, a tick draws nothing, so the canvas is still blank.
        assertEquals(WHITE, bottomCentre());
    }

    @Test
    public void setAppliesGaugeAndReschedulesTicks() throws Exception {
        Timer oldTimer = midlet.timer;
        TimerTask oldTask = midlet.timerTask;
        press(canvas, "Speed");
        canvas.speedGauge.setValue(10);
        press(canvas.speedForm, "Set");
        // The new task is cancelled straight away, so only the hand tick below runs.
        midlet.timerTask.cancel();
        assertEquals(10, canvas.speed);
        assertSame(canvas, current());
        assertCancelled(oldTimer, oldTask);
        // At speed 10 the task repeats with a fixed delay of 100 ms, stored negated.
        assertEquals(-100L, period(midlet.timerTask));
        midlet.timerTask.run();
        assertEquals(RED, bottomCentre());
    }

    @Test
    public void pauseStopsTimerAndResumeRestartsItAtAppliedSpeedOnSameScreen() throws Exception {
        press(canvas, "Speed");
        canvas.speedGauge.setValue(10);
        press(canvas.speedForm, "Set");
        press(canvas, "Speed");
        Timer pausedTimer = midlet.timer;
        TimerTask pausedTask = midlet.timerTask;
        // The pause comes while the speed form is on screen.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertCancelled(pausedTimer, pausedTask);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        midlet.timerTask.cancel();
        assertSame(canvas, midlet.canvas);
        // Resuming keeps the same canvas and the screen that was shown at the pause.
        assertSame(canvas.speedForm, current());
        assertEquals(-100L, period(midlet.timerTask));
    }

    @Test
    public void cancelPutsGaugeBackAndKeepsSpeed() throws Exception {
        press(canvas, "Speed");
        canvas.speedGauge.setValue(9);
        press(canvas.speedForm, "Cancel");
        // Cancel drops the unapplied 9 and puts the gauge back to the applied speed.
        assertEquals(5, canvas.speedGauge.getValue());
        assertEquals(5, canvas.speed);
        assertSame(canvas, current());
        midlet.timerTask.run();
        assertEquals(RED, bottomCentre());
    }

    @Test
    public void aboutDrawsImageAtCentreLeavesQuitAndContinueAndTicksChangeNothing() throws Exception {
        press(canvas, "About");
        assertEquals(labels("Quit", "Continue"), labels(canvas));
        midlet.timerTask.run();
        // The 16 by 16 about.png, centred.
        assertEquals(GREY, pixel(canvas.width / 2 - 8, canvas.height / 2 - 8));
        assertEquals(GREY, pixel(canvas.width / 2 + 7, canvas.height / 2 + 7));
        // The frame area stays blank while About is shown.
        assertEquals(WHITE, bottomCentre());
    }

    @Test
    public void continueBringsBackCommandsClearsAboutAndTicksDrawFrames() throws Exception {
        press(canvas, "About");
        press(canvas, "Continue");
        assertEquals(labels("Quit", "About", "Speed"), labels(canvas));
        // Continue clears the about image from the centre.
        assertEquals(WHITE, pixel(canvas.width / 2, canvas.height / 2));
        midlet.timerTask.run();
        assertEquals(RED, bottomCentre());
    }

    @Test
    public void quitDestroysMidletStopsTimerAndReturnsToLauncher() throws Exception {
        press(canvas, "Quit");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // Destroying the MIDlet also cancels its timer.
        assertCancelled(midlet.timer, midlet.timerTask);
    }

    private static void assertCancelled(Timer timer, TimerTask task) {
        try {
            // A cancelled Timer refuses new tasks with this exact message, so the message check
            // tells a cancelled timer apart from a task that is only cancelled.
            timer.schedule(task, 0);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
            assertEquals("Timer already cancelled.", cancelled.getMessage());
        }
    }

    /** Timer.schedule keeps a fixed-delay period negated. */
    private static long period(TimerTask task) throws Exception {
        Field period = TimerTask.class.getDeclaredField("period");
        period.setAccessible(true);
        return period.getLong(task);
    }

    /** Display.setCurrent is queued on the device's event thread: waits until the queue has run. */
    private Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        CountDownLatch done = new CountDownLatch(1);
        // Runnables given to callSerially run on the event thread after the events already queued,
        // so once the latch opens, the queued setCurrent has run.
        display.callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return display.getCurrent();
    }

    private int pixel(int x, int y) {
        int[] argb = new int[1];
        // Reads a single pixel into argb[0].
        canvas.buffer.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    private int bottomCentre() {
        // The bottom row at the centre column is where frames are checked.
        return pixel(canvas.width / 2, canvas.height - 1);
    }

    private static Set labels(String... labels) {
        // Raw sets compare by content, so command order does not matter.
        return new HashSet(Arrays.asList(labels));
    }

    private static Vector commands(Displayable displayable) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(displayable);
    }

    private static Set labels(Displayable displayable) throws Exception {
        Set labels = new HashSet();
        for (Object command : commands(displayable)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private void press(Displayable displayable, String label) throws Exception {
        // Only the first command with a matching label is pressed.
        for (Object command : commands(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                        .commandAction((Command) command, displayable);
                return;
            }
        }
        // Reached only when no command carries the label.
        fail("no " + label + " command");
    }
}
