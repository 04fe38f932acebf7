// Stand-in for the host platform's business exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage()
                : new MessageFormat(errorCode.getMessage().replace("'", "''")).format(args));
        this.errorCode = errorCode;
    }
}
