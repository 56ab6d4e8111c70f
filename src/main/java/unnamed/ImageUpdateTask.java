package unnamed;

import java.awt.image.BufferedImage;

/**
 * Sets the owner's now-playing panel image to the given image and requests a repaint, so the panel
 * shows it on its next paint.
 */
final class ImageUpdateTask implements Runnable {

    private BufferedImage image;

    private RecorderApp owner;

    ImageUpdateTask(RecorderApp owner, BufferedImage image) {
        this.owner = owner;
        this.image = image;
    }

    @Override
    public final void run() {
        ImageFadePanel panel = this.owner.nowPlayingPanel;
        panel.image = this.image;
        panel.repaint();
    }

}
