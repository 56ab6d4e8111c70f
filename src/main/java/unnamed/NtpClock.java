package unnamed;

/**
 * NTP clock.
 */
final class NtpClock {
    /**
     * Clock value in milliseconds, offset from the system clock.
     */
    long ntpTime = System.currentTimeMillis() + 2085978496000L;

    /**
     * Constructor.
     */
    public NtpClock() {
    }
}
