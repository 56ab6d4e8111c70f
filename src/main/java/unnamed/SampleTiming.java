package unnamed;

/**
 * Audio sample timing entry.
 */
final class SampleTiming {
    /**
     * Number of samples covered by the entry.
     */
    int count;
    long timestamp;
}
