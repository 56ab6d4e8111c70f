package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Draws the image stretched to fill the component, then covers the lower half with a vertical
 * gradient from transparent to opaque light gray so the picture fades into the background. With no
 * image it falls back to default painting. Other code sets the image field directly and then calls
 * repaint.
 */
public final class ImageFadePanel extends JComponent {

    Image image = null;

    @Override
    protected final void paintComponent(Graphics graphics) {
        if (this.image == null) {
            super.paintComponent(graphics);
            return;
        }
        graphics.drawImage(this.image, 0, 0, this.getWidth(), this.getHeight(), null);
        // Fade the lower half of the image into the background color
        Graphics2D g2d = (Graphics2D)graphics;
        int height = this.getHeight();
        int h = height / 2;
        // For an odd height such as 101, h is 50 and r is 51, so the filled band reaches the
        // bottom edge with no gap.
        int r = height - h;
        Point2D.Float middlePoint = new Point2D.Float(0, h);
        Point2D.Float bottomPoint = new Point2D.Float(0, height);
        float[] fractions = new float[] { 0.0f, 1.0f };
        Color topColor = new Color(0xee, 0xee, 0xee,   0);
        Color bottomColor = new Color(0xee, 0xee, 0xee, 255);
        Color[] colors = new Color[] { topColor, bottomColor };
        // The gradient runs from the midpoint to the bottom, so alpha rises from 0 at row h to 255
        // at the last row.
        LinearGradientPaint paint = new LinearGradientPaint(middlePoint, bottomPoint, fractions, colors);
        g2d.setPaint(paint);
        g2d.fillRect(0, h, this.getWidth(), r);
    }

}
