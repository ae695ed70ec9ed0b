package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error messages by key, from the ErrorMessages bundle beside this class.
 */
public final class ErrorMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ErrorMessages.class.getName());

    private ErrorMessages() {
    }

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
