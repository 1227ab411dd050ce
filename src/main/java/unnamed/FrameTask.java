package unnamed;

import java.util.TimerTask;

/**
 * Ticks do nothing unless the canvas is in mode 0, so the about screen and speed form stay static.
 */
public class FrameTask extends TimerTask {

    public FrameCanvas canvas;

    public FrameTask(FrameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Holds the canvas so About cannot draw between the mode check and the frame.
        synchronized (canvas) {
            if (canvas.mode == 0) {
                canvas.advanceFrame();
            }
        }
    }
}
