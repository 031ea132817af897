package unnamed;

/**
 * Stand-in for the phone operator's billing service, which cannot be reached here. A payment
 * can be started, but it never goes through: every offer ends unpaid.
 */
public final class Progress {
    private static boolean paid;
    private static int started;

    /** Starts a payment of the given units for the given product. */
    public static void advance(int units, int product) {
        started += units;
    }

    /** Whether the last payment went through. */
    public static boolean isReady() {
        return paid && started > 0;
    }
}
