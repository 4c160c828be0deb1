// Stand-in for the host platform (kd.bos): the platform's unchecked exception.
package kd.bos.exception;

/** An unchecked exception with an error code; its message is the code's message with the arguments. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (java.util.IllegalFormatException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
