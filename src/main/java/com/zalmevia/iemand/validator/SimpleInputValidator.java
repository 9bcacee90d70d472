/*
 * Validates form fields, each check coming in an EditText overload and a TextInputLayout overload.
 * On failure every check calls setError, which shows the message inline, or as a toast when the
 * field is not focusable, and then throws InputValidatorError. Callers can therefore run several
 * checks in one try block, and only the first failure is reported. The TextInputLayout overloads
 * pass silently when the layout or its edit text is null and name the field by the layout hint.
 * The EditText overloads name it through getEditTextName. Messages come from string resources
 * formatted with that name.
 */
package com.zalmevia.iemand.validator;

import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.ViewParent;
import android.widget.EditText;

import com.zalmevia.iemand.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.JUtils;

public class SimpleInputValidator {

    /**
     * Used with find(), so one matching character anywhere in the text satisfies a pattern; the
     * accepted symbols are $, @, !, %, *, #, ? and &.
     */
    private static final Pattern LOWERCASE_LETTERS = Pattern.compile("[a-z]{1,}");
    private static final Pattern UPPERERCASE_LETTERS = Pattern.compile("[A-Z]{1,}");
    private static final Pattern SYMBOLS = Pattern.compile("[$@$!%*#?&]{1,}");
    private static final Pattern NUMBERS = Pattern.compile("[0-9]{1,}");

    public static void checkEmpty(EditText editText) throws InputValidatorError {
        String value = editText.getText().toString();
        // Whitespace-only text fails, and so does any leading space: " a" is rejected while "a "
        // passes.
        if (TextUtils.isEmpty(value.trim()) || value.startsWith(" ")) {
            setError(editText, editText.getContext().getString(R.string.invalid_field, getEditTextName(editText)));
        }
    }

    public static void checkEmpty(TextInputLayout inputLayout) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }
        EditText et = inputLayout.getEditText();

        // Unlike the EditText overload, this does not trim, so text made only of spaces passes.
        if (TextUtils.isEmpty(et.getText().toString())) {
            setError(inputLayout, et.getContext().getString(R.string.invalid_field, inputLayout.getHint()));
        }
    }

    public static void checkEmailValid(EditText editText) throws InputValidatorError {
        // Email format is judged entirely by JUtils.isEmailValid on the raw text.
        if (!JUtils.isEmailValid(editText.getText().toString())) {
            setError(editText, editText.getContext().getString(R.string.error_invalid_email));
        }
    }

    public static void checkEmailValid(TextInputLayout inputLayout) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }
        EditText et = inputLayout.getEditText();

        if (!JUtils.isEmailValid(et.getText().toString())) {
            setError(inputLayout, et.getContext().getString(R.string.error_invalid_email));
        }
    }

    public static void checkLength(EditText editText, int min, int max) throws InputValidatorError {
        // Both bounds are inclusive and count characters: with min 2 and max 4, "ab" passes and
        // "abcde" fails.
        if (editText.getText().length() < min || editText.getText().length() > max) {
            setError(editText, editText.getContext().getString(R.string.error_length, getEditTextName(editText), min, max));
        }
    }

    public static void checkLength(TextInputLayout inputLayout, int min, int max) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }

        EditText et = inputLayout.getEditText();

        if (et.getText().length() < min || et.getText().length() > max) {
            setError(inputLayout, et.getContext().getString(R.string.error_length, inputLayout.getHint(), min, max));
        }
    }

    public static void checkLength(EditText editText, int min) throws InputValidatorError {
        if (editText.getText().length() < min) {
            setError(editText, editText.getContext().getString(R.string.error_length_min, getEditTextName(editText), min));
        }
    }

    public static void checkLength(TextInputLayout inputLayout, int min) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }

        EditText et = inputLayout.getEditText();

        if (et.getText().length() < min) {
            setError(inputLayout, et.getContext().getString(R.string.error_length_min, inputLayout.getHint(), min));
        }
    }

    /**
     * Checks run in a fixed order: length, lowercase letter, uppercase letter, digit, symbol. Only
     * the first failure is reported; for example, "Abcdefg1" with min 8 fails only on the symbol.
     * The trailing 1 is the required count put into the message.
     */
    public static void checkPasswordStrength(EditText editText, int min) throws InputValidatorError {
        if (editText.getText().length() < min) {
            setError(editText, editText.getContext().getString(R.string.error_length_min, getEditTextName(editText), min));
            return;
        }

        if (!LOWERCASE_LETTERS.matcher(editText.getText()).find()) {
            setError(editText, editText.getContext().getString(R.string.error_password_lower_letter, getEditTextName(editText), 1));
            return;
        }

        if (!UPPERERCASE_LETTERS.matcher(editText.getText()).find()) {
            setError(editText, editText.getContext().getString(R.string.error_password_upper_letter, getEditTextName(editText), 1));
            return;
        }

        if (!NUMBERS.matcher(editText.getText()).find()) {
            setError(editText, editText.getContext().getString(R.string.error_password_number, getEditTextName(editText), 1));
            return;
        }

        if (!SYMBOLS.matcher(editText.getText()).find()) {
            setError(editText, editText.getContext().getString(R.string.error_password_symbol, getEditTextName(editText), 1));
            return;
        }
    }

    /**
     * Same order and messages as the EditText version, using the layout hint as the field name.
     */
    public static void checkPasswordStrength(TextInputLayout inputLayout, int min) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }
        EditText et = inputLayout.getEditText();

        if (et.getText().length() < min) {
            setError(inputLayout, et.getContext().getString(R.string.error_length_min, inputLayout.getHint(), min));
            return;
        }

        if (!LOWERCASE_LETTERS.matcher(et.getText()).find()) {
            setError(inputLayout, et.getContext().getString(R.string.error_password_lower_letter, inputLayout.getHint(), 1));
            return;
        }

        if (!UPPERERCASE_LETTERS.matcher(et.getText()).find()) {
            setError(inputLayout, et.getContext().getString(R.string.error_password_upper_letter, inputLayout.getHint(), 1));
            return;
        }

        if (!NUMBERS.matcher(et.getText()).find()) {
            setError(inputLayout, et.getContext().getString(R.string.error_password_number, inputLayout.getHint(), 1));
            return;
        }

        if (!SYMBOLS.matcher(et.getText()).find()) {
            setError(inputLayout, et.getContext().getString(R.string.error_password_symbol, inputLayout.getHint(), 1));
            return;
        }
    }

    /**
     * Focusable fields get the inline error and the focus, so the user lands on the bad field;
     * others get a toast instead. Either way it throws, so code after a setError call in a check
     * does not run.
     */
    private static void setError(EditText editText, CharSequence error) throws InputValidatorError {
        if (editText.isFocusable()) {
            editText.setError(error);
            editText.requestFocus();
        } else {
            Alert.showToast(editText.getContext(), error.toString());
        }
        throw new InputValidatorError(error.toString());
    }

    /**
     * When the layout or its edit text is null, this returns without throwing, so the check counts
     * as passed; the public overloads make the same null test first. The error is set on the
     * layout rather than on the edit text.
     */
    private static void setError(TextInputLayout inputLayout, CharSequence error) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }

        if (inputLayout.getEditText().isFocusable()) {
            inputLayout.setError(error);
            inputLayout.requestFocus();
        } else {
            Alert.showToast(inputLayout.getContext(), error.toString());
        }
        throw new InputValidatorError(error.toString());
    }

    public static void checkRegex(EditText editText, Pattern pattern) throws InputValidatorError {
        // An empty or leading-space value is rejected here with the generic message before the
        // pattern is tried.
        checkEmpty(editText);

        // matches() requires the whole text to fit the pattern: with [0-9]{4}, "1234" passes and
        // "12345" fails.
        Matcher matcher = pattern.matcher(editText.getText().toString());

        if (!matcher.matches()) {
            setError(editText, editText.getContext().getString(R.string.invalid_field, getEditTextName(editText)));
        }
    }

    public static void checkRegex(TextInputLayout inputLayout, Pattern pattern) throws InputValidatorError {
        if (inputLayout == null || inputLayout.getEditText() == null) {
            return;
        }

        EditText et = inputLayout.getEditText();

        // Through setError, this throws on empty text, so the matcher below only ever sees
        // non-empty input.
        checkEmpty(inputLayout);

        Matcher matcher = pattern.matcher(et.getText().toString());

        if (!matcher.matches()) {
            setError(inputLayout, et.getContext().getString(R.string.invalid_field, inputLayout.getHint()));
        }
    }

    public static void checkEqual(EditText et1, EditText et2) throws InputValidatorError {
        // Fails when either field is empty or when the two texts differ exactly, case included.
        // The error is attached to the first field, and the message names both fields.
        if (TextUtils.isEmpty(et1.getText().toString())
                || TextUtils.isEmpty(et2.getText().toString())
                || !et1.getText().toString().equals(et2.getText().toString())) {

            setError(et1, et1.getContext().getString(R.string.error_not_equal, getEditTextName(et1), getEditTextName(et2)));
        }
    }

    public static void checkEqual(TextInputLayout inputLayout1, TextInputLayout inputLayout2) throws InputValidatorError {
        if (inputLayout1 == null || inputLayout1.getEditText() == null || inputLayout2 == null || inputLayout2.getEditText() == null) {
            return;
        }

        EditText et1 = inputLayout1.getEditText();
        EditText et2 = inputLayout2.getEditText();

        if (TextUtils.isEmpty(et1.getText().toString())
                || TextUtils.isEmpty(et2.getText().toString())
                || !et1.getText().toString().equals(et2.getText().toString())) {

            setError(inputLayout1, et1.getContext().getString(R.string.error_not_equal, inputLayout1.getHint(), inputLayout2.getHint()));
        }
    }

    /**
     * Uses the EditText's own hint if it has one; otherwise it takes the hint of a TextInputLayout
     * found as the parent or the grandparent. If none is found, the result may be null or empty,
     * and that is what the message then shows.
     */
    private static CharSequence getEditTextName(EditText edit) {
        CharSequence name = edit.getHint();
        if (TextUtils.isEmpty(name)) {
            ViewParent viewParent = edit.getParent();
            if (viewParent instanceof TextInputLayout) {
                name = ((TextInputLayout) viewParent).getHint();
            } else if (viewParent != null && viewParent.getParent() instanceof TextInputLayout) {
                name = ((TextInputLayout) viewParent.getParent()).getHint();
            }
        }
        return name;
    }
}
