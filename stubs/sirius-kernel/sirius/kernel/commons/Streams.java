// Stand-in for the sirius.kernel stream helpers.
package sirius.kernel.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

    public static long transfer(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }
}
