// Stand-in for the sirius.kernel stopwatch.
package sirius.kernel.commons;

public class Watch {

    private final long start = System.currentTimeMillis();

    public static Watch start() {
        return new Watch();
    }

    /**
     * The result is always whole milliseconds, whereas sirius.kernel's Watch formats longer spans
     * in larger units.
     */
    public String duration() {
        return (System.currentTimeMillis() - start) + " ms";
    }
}
