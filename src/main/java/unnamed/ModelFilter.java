package unnamed;

/**
 * Ends the program once the server has stopped on quit, the quit that AppQuitHandler cancelled
 * until then; also tells empty strings apart.
 */
final class ModelFilter implements Runnable {

    ModelFilter(AppQuitHandler quitHandler) { }

    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public final void run() {
        System.exit(0);
    }
}
