// Stand-in for the sirius.kernel string helpers.
package sirius.kernel.commons;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Strings {

    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static boolean equalIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    /**
     * The parts before and after the last separator; without one, the whole input and null.
     */
    public static Tuple<String, String> splitAtLast(String input, String separator) {
        int index = input.lastIndexOf(separator);
        if (index < 0) {
            return Tuple.create(input, null);
        }
        return Tuple.create(input.substring(0, index), input.substring(index + separator.length()));
    }
}
