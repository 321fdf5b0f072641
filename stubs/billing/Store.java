package billing;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid; only
 * a test's own call to setPaid makes it answer paid.
 */
public final class Store {
    private static boolean paid = false;

    private Store() {
    }

    /** Asks the store to buy the product; true when it is paid for. */
    public static boolean purchase(String product) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
