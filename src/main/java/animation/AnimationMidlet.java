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
        canvas = new FrameCanvas();
        canvas.initialize(this);
        timerTask = new FrameTask(canvas);
        // Frames advance every 200 ms until a speed is set from the form, which reschedules the
        // timer.
        timer.schedule(timerTask, 200, 200);
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public void destroyApp(boolean unconditional) {
        
    }
    
    public void pauseApp() {
        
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
