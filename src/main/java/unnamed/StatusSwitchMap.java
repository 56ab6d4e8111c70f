package unnamed;

/**
 * Maps a status code (index code - 1) to its case in StatusUpdater: 2 recording, 3 already
 * recorded, 4 track start not found, 5 packet lost for good, 6 bad length, 7 cancelled,
 * 8 mid track, 9 too short; code 1 has no case.
 */
final class StatusSwitchMap {
    static final int[] cases = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
}
