// Stand-in for the host platform (kd.bos): the platform's unchecked exception.
package kd.bos.exception;

/** An unchecked exception with an error code; its message is the code's message with the arguments. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (java.util.IllegalFormatException e) {
            return msg;
        }
    }
}
