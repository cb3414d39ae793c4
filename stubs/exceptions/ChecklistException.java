/*
 * Stand-in for the checklist view library, which no package registry serves. Written from its
 * callers in this project.
 */
package exceptions;

/**
 * Thrown when a view cannot be converted between plain text and checklist form.
 */
public class ChecklistException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChecklistException(String message) {
        super(message);
    }
}
