/*
 * Loads a numbered sequence of frame images into a list, then plays them by drawing each into an
 * off-screen buffer that paint only copies to the screen. FrameTask calls advanceFrame on each
 * timer tick, but only while mode is 0. Commands switch between animating, an about screen and a
 * speed form, and the speed form replaces the midlet's timer. initialize must run before any tick
 * or paint, because it builds the buffer, the images and the form. showAbout and the tick both
 * hold the canvas lock, so their drawing never interleaves.
 */
package unnamed;

import animation.AnimationMidlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameCanvas extends Canvas implements CommandListener {

    // 0 = animating, 1 = about screen shown, 2 = speed form shown
    public byte mode;
    public short frameCount;
    /**
     * Incremented before drawing, so the first tick shows index 1 when there are two or more
     * frames.
     */
    public short frameIndex;
    public Vector frames;
    public Image buffer;
    public Image aboutImage;
    public Graphics bufferGraphics;
    public short width;
    public short height;
    /**
     * Sets the tick period of 300 - 20*speed ms. The gauge allows 0 to 10, so the period runs from
     * 300 ms down to 100 ms.
     */
    public byte speed = 5;
    public AnimationMidlet midlet;
    public Gauge speedGauge;
    public Form speedForm;
    private Command cmdQuit = new Command("Quit", Command.STOP, 3);
    private Command cmdAbout = new Command("About", Command.SCREEN, 2);
    private Command cmdSpeed = new Command("Speed", Command.SCREEN, 1);
    private Command cmdContinue = new Command("Continue", Command.SCREEN, 1);
    private Command cmdSet = new Command("Set", Command.SCREEN, 1);
    private Command cmdCancel = new Command("Cancel", Command.SCREEN, 2);

    public void initialize(AnimationMidlet midlet) {
        
        this.midlet = midlet;
        
        mode = 0;
        
        frames = new Vector();
        frameCount = 0;
        frameIndex = 0;
        width = (short) getWidth();
        height = (short) getHeight();
        speedForm = new Form("Animation Speed");
        // Interactive gauge with a maximum of 10, starting at the current speed.
        speedGauge = new Gauge("Speed", true, 10, speed);
        speedForm.append(speedGauge);
        speedForm.addCommand(cmdSet);
        speedForm.addCommand(cmdCancel);
        speedForm.setCommandListener(this);
        this.setCommandListener(this);
        this.addCommand(cmdQuit);
        this.addCommand(cmdAbout);
        this.addCommand(cmdSpeed);
        
        try {
            
            aboutImage = Image.createImage("/images/about.png");
            
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
            
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.fillRect(0, 0, width, height);
            
            // Frames are loaded in sequence until the next numbered file cannot be created
            Image frame = Image.createImage("/images/frame_000.png");
            
            while (frame != null) {
                System.gc();
                
                // The count after adding is also the number of the next file, because numbering
                // starts at 000.
                frameCount++;
                frames.addElement(frame);
                
                String suffix;
                // Pads the number to three digits: 7 gives "007" and 12 gives "012". 1000 has four
                // digits and gets no padding, giving "1000".
                short digits = (short) Integer.toString(frameCount).length();
                suffix = new String();
                
                if (digits < 3) {
                    for (byte i = 0; i < 3 - digits; i++) {
                        suffix += "0";
                    }
                }
                
                suffix += frameCount;
                
                // A missing resource makes createImage throw, so the loop ends in the catch with
                // the frames loaded so far.
                frame = Image.createImage("/images/frame_" + suffix + ".png");
                
            }
            
        } catch (Exception failed) {
            
        }
        
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdQuit) {
            AnimationMidlet.exitApp();
        } else if (command == cmdSpeed) {
            mode = 2;
            Display.getDisplay(midlet).setCurrent(speedForm);
        } else if (command == cmdSet) {
            // A cancelled java.util.Timer cannot schedule again, so a new Timer and task are
            // built. Speed 8 gives a 140 ms period.
            speed = (byte) speedGauge.getValue();
            midlet.timer.cancel();
            midlet.timer = new Timer();
            midlet.timerTask = new FrameTask(this);
            midlet.timer.schedule(midlet.timerTask, 300 - (20 * speed), 300 - (20 * speed));
            mode = 0;
            Display.getDisplay(midlet).setCurrent(this);
        } else if (command == cmdCancel) {
            mode = 0;
            // Puts the gauge back to the stored speed, so reopening the form shows the speed
            // actually in use.
            speedGauge.setValue(speed);
            Display.getDisplay(midlet).setCurrent(this);
        } else if (command == cmdAbout) {
            // Mode 1 makes FrameTask skip its ticks, so the about image stays on screen. Continue
            // is the only command that returns to mode 0.
            this.removeCommand(cmdAbout);
            this.removeCommand(cmdSpeed);
            this.addCommand(cmdContinue);
            mode = 1;
            showAbout();
        } else if (command == cmdContinue) {
            this.removeCommand(cmdContinue);
            this.addCommand(cmdSpeed);
            this.addCommand(cmdAbout);

            mode = 0;
            // Blanks the about image. The next tick then draws the next frame.
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.fillRect(0, 0, width, height);
            repaint();
        }
    }

    public synchronized void showAbout() {
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(aboutImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        repaint();
    }

    public void advanceFrame() {

        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 0, width, height);

        frameIndex++;

        // Wraps to 0 after the last frame. With one frame, the index always returns to 0.
        if (frameIndex == frames.size()) {
            frameIndex = 0;
        }

        Image frame = (Image) frames.elementAt(frameIndex);
        // Anchors the frame's bottom centre to the bottom middle of the screen.
        bufferGraphics.drawImage(frame, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
        repaint();
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

}
