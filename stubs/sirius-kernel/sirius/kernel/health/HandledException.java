// Stand-in for the sirius.kernel exception that wraps an error already logged by Exceptions.
package sirius.kernel.health;

public class HandledException extends RuntimeException {

    public HandledException(String message, Throwable cause) {
        super(message, cause);
    }
}
