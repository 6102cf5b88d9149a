// Stand-in for a camera device: each getImage() draws a new test pattern (colour bars, the frame
// number and the size) at the view size asked for.
package com.jalsalix.webcamstub;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Paints every frame instead of reading from hardware. Each getImage() call while open draws seven
 * colour bars, a black band over the bottom third, and then the frame count (1 on the first call)
 * and the size, at whatever resolution was last set. While closed, it returns null.
 */
public class StubWebcamDevice implements WebcamDevice {
    /** Every size webcam-capture names. */
    private static final Dimension[] SIZES = Arrays.stream(WebcamResolution.values())
            .map(WebcamResolution::getSize).toArray(Dimension[]::new);
    private static final Color[] BARS = {
        Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE
    };

    private final String name;
    private Dimension resolution = WebcamResolution.QVGA.getSize();
    private volatile boolean open = false;
    private long frame = 0;

    public StubWebcamDevice(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Dimension[] getResolutions() {
        return SIZES.clone();
    }

    @Override
    public Dimension getResolution() {
        return this.resolution;
    }

    @Override
    public void setResolution(Dimension size) {
        this.resolution = size;
    }

    @Override
    public synchronized BufferedImage getImage() {
        if (!this.open)
            return null;
        int w = this.resolution.width;
        int h = this.resolution.height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * w / BARS.length, 0, w / BARS.length + 1, h);
        }
        this.frame++;
        g.setColor(Color.BLACK);
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(10, h / 10)));
        g.drawString("frame " + this.frame, w / 20, h * 2 / 3 + h / 7);
        g.drawString(w + "x" + h, w / 20, h * 2 / 3 + h / 7 + h / 8);
        g.dispose();
        return img;
    }

    @Override
    public void open() {
        this.open = true;
    }

    @Override
    public void close() {
        this.open = false;
    }

    @Override
    public void dispose() {
        this.open = false;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }
}
