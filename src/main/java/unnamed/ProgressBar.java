package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Paints a solid red bar whose width is the progress as a share of a fixed maximum of 1000, scaled
 * to the component width.
 */
public final class ProgressBar extends JComponent {

    private int maximum = 1000;

    private int progress = 0;

    public final void setProgress(int value) {
        this.progress = value;
        this.repaint();
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setColor(new Color(0xd9, 0x1c, 0x33));
        // Float division keeps the fraction before scaling: progress 250 on a 400-pixel width
        // gives 0.25 * 400 = 100 pixels.
        g2.fillRect(0, 0, (int)((float)this.progress / this.maximum * width), height);
    }

}
