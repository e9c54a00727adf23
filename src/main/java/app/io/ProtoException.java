package app.io;

/**
 * Exception carrying an error code and a nested cause.
 */
public class ProtoException extends Exception {

    private int        code;
    /**
     * Held separately from Throwable's own cause, so getCause() does not return it.
     */
    private Throwable cause;


    public ProtoException(int code, String message, Throwable cause) {
        super(message);

        this.code  = code;
        this.cause = cause;
    }


    public int getCode() {
        return code;
    }

    public Throwable getNestedCause() {
        return cause;
    }


}
