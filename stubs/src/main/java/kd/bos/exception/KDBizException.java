// Stand-in for the host platform (kd.bos): a business error shown to the user.
package kd.bos.exception;

/** A business error; its message is shown to the user. */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
