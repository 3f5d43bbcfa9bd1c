// Stand-in for the sirius.kernel hasher: Guava's hashing underneath.
package sirius.kernel.commons;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import sirius.kernel.health.Exceptions;

import java.io.File;
import java.io.IOException;

public class Hasher {

    private final HashFunction function;
    private HashCode hash;

    private Hasher(HashFunction function) {
        this.function = function;
    }

    @SuppressWarnings("deprecation")
    public static Hasher md5() {
        return new Hasher(Hashing.md5());
    }

    public Hasher hashFile(File file) {
        try {
            hash = Files.asByteSource(file).hash(function);
            return this;
        } catch (IOException exception) {
            throw Exceptions.handle(exception);
        }
    }

    public String toHexString() {
        return hash.toString();
    }
}
