/*
 * Stand-in for the checklist view library, which no package registry serves. Written from its
 * callers in this project.
 */
package checklist;

/**
 * Told whenever a checklist item is checked or unchecked, typed into, added or removed.
 */
public interface ChecklistListener {

    void onChecklistChanged();
}
