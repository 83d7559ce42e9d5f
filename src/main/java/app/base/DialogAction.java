package app.base;

/**
 * An action that a dialog button runs (the OK of a warning, or its Cancel).
 */
public interface DialogAction {
    void perform();
}
