// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
