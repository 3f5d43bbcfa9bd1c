// Stand-in for the sirius.kernel pair of two values.
package sirius.kernel.commons;

/**
 * There is no equals here, so two tuples holding equal values differ, unlike sirius.kernel's
 * Tuple.
 */
public class Tuple<F, S> {

    private final F first;
    private final S second;

    private Tuple(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Tuple<F, S> create(F first, S second) {
        return new Tuple<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
