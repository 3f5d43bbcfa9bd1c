// Stand-in for the sirius.kernel error handling: logs an error and hands it back as a HandledException.
package sirius.kernel.health;

public class Exceptions {

    private static final Log LOG = Log.get("errors");

    public static HandledException handle(Throwable error) {
        return handle().error(error).handle();
    }

    public static ErrorHandler handle() {
        return new ErrorHandler();
    }

    public static void ignore(Throwable error) {
        // Deliberately ignored by the caller.
    }

    public static class ErrorHandler {

        private Log log = LOG;
        private Throwable error;
        private String message;

        public ErrorHandler to(Log log) {
            this.log = log;
            return this;
        }

        public ErrorHandler error(Throwable error) {
            this.error = error;
            return this;
        }

        public ErrorHandler withSystemErrorMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * An error that is already a HandledException is logged and wrapped again here, while
         * sirius.kernel hands it back unchanged.
         */
        public HandledException handle() {
            String text = message == null ? String.valueOf(error) : message + " (" + error + ")";
            log.SEVERE(text);
            return new HandledException(text, error);
        }
    }
}
