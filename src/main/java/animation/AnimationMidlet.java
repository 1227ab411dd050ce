package animation;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FrameCanvas;
import unnamed.FrameTask;

public class AnimationMidlet extends MIDlet {
    
    private static AnimationMidlet current = null;
    public Timer timer;
    public FrameTask timerTask;
    public FrameCanvas canvas;
    
    public AnimationMidlet() {
        current = this;
    }
    
    public void startApp() {
        timer = new Timer();
        // A resume keeps the canvas, its frames and the screen shown; only the timer starts again.
        if (canvas == null) {
            canvas = new FrameCanvas();
            canvas.initialize(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        timerTask = new FrameTask(canvas);
        // Frames advance every 300 - 20*speed ms, 200 ms at the first speed of 5; Set reschedules
        // the timer.
        timer.schedule(timerTask, 300 - (20 * canvas.speed), 300 - (20 * canvas.speed));
    }
    
    public void destroyApp(boolean unconditional) {
        timer.cancel();
    }
    
    public void pauseApp() {
        timer.cancel();
    }
    
    /**
     * Static so the canvas can quit without its own handle; callable once, since current is null
     * afterwards.
     */
    public static void exitApp() {
        current.destroyApp(true);
        current.notifyDestroyed();
        current = null;
    }
}
