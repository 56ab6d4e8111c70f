package unnamed;

import java.io.IOException;

/*
 * Network action processing interface.
 */
interface NetworkAction {
    /**
     * Called repeatedly by the runner until its thread is interrupted.
     */
    public void perform() throws IOException;
}
