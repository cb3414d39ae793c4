/*
 * Stand-in for the checklist view library, which no package registry serves. Written from its
 * callers in this project.
 */
package checklist;

/**
 * Options that can be switched on for a checklist view.
 */
public enum ChecklistOptions {

    /** Each item row gets a small button that removes the item. */
    SHOW_DELETE_BUTTON
}
