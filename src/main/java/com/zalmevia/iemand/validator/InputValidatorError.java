/*
 * Checked exception that SimpleInputValidator throws after it has shown a field error, so callers
 * can stop at the first failing check. The constructors pass straight through to Exception.
 */
package com.zalmevia.iemand.validator;

import android.os.Build;
import android.support.annotation.RequiresApi;

public class InputValidatorError extends Exception {

    public InputValidatorError() {
    }

    public InputValidatorError(String message) {
        super(message);
    }

    public InputValidatorError(String message, Throwable cause) {
        super(message, cause);
    }

    public InputValidatorError(Throwable cause) {
        super(cause);
    }

    /**
     * Only callable on API level 24 (Android N) and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public InputValidatorError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
