/*
 * Stand-in for the checklist view library, which no package registry serves. Written from its
 * callers in this project.
 */
package it.feio.android.checklistview.models;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import checklist.ChecklistListener;
import checklist.ChecklistOptions;
import exceptions.ChecklistException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an EditText holding "[ ] item" / "[x] item" lines into an editable checklist view, and
 * back. Each row has a CheckBox, an EditText for the item text and an optional delete button. The
 * last row is an empty field where a new item is typed.
 */
public class ChecklistManager {

    private static final String UNCHECKED = "[ ] ";
    private static final String CHECKED = "[x] ";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private String hint = "";
    private int maxLines;
    private ChecklistListener listener;
    private boolean showDeleteButton;
    private boolean keepChecked = true;
    private boolean showChecked = true;
    private boolean moveCheckedToBottom;
    private boolean showNewItemRow = true;
    // The checklist view built last. getCount(), getCheckedCount() and getText() read its live
    // rows.
    private ChecklistLayout current;

    /** Views are built with the context of the view being converted, so this one is not kept. */
    public ChecklistManager(Context context) {
    }

    /** Sets the hint of the new-item row. */
    public void setNewEntryHint(String hint) {
        this.hint = hint != null ? hint : "";
    }

    /** Sets how many lines of each item's text are shown. 0 shows all lines. */
    public void setMaxLines(int maxLines) {
        this.maxLines = Math.max(0, maxLines);
        applySettings();
    }

    public void setChecklistListener(ChecklistListener listener) {
        this.listener = listener;
    }

    public void enableOption(ChecklistOptions option) {
        if (option == ChecklistOptions.SHOW_DELETE_BUTTON) {
            showDeleteButton = true;
        }
    }

    /** Keep checked items. If false, checked items are left out when converting to text. */
    public ChecklistManager setKeepChecked(boolean keepChecked) {
        this.keepChecked = keepChecked;
        return this;
    }

    /** Show checked items. If false, checked rows are hidden. */
    public ChecklistManager setShowChecked(boolean showChecked) {
        this.showChecked = showChecked;
        applySettings();
        return this;
    }

    /**
     * Move an item to the bottom of the list when it is checked, and back above the checked
     * items when unchecked. The order read from the text is left alone, so an unchanged list
     * converts back to the same text.
     */
    public void setMoveCheckedToBottom(boolean moveCheckedToBottom) {
        this.moveCheckedToBottom = moveCheckedToBottom;
    }

    /** Show the new-item row. */
    public void setShowNewItemRow(boolean showNewItemRow) {
        this.showNewItemRow = showNewItemRow;
        applySettings();
    }

    /**
     * Converts an EditText into a new checklist view, or a checklist view into a new EditText.
     * The returned view carries the id and layout params of the given one, so replaceViews() can
     * put it in its place. The view hierarchy itself is not changed.
     */
    public View convert(View v) throws ChecklistException {
        if (v instanceof ChecklistLayout) {
            EditText editText = new EditText(v.getContext());
            editText.setText(toText((ChecklistLayout) v));
            copyPlacement(v, editText);
            return editText;
        }
        if (v instanceof EditText) {
            ChecklistLayout layout = new ChecklistLayout(v.getContext());
            for (String line : ((EditText) v).getText().toString().split("\\r?\\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                if (line.startsWith(CHECKED)) {
                    layout.addItem(line.substring(CHECKED.length()), true);
                } else if (line.startsWith(UNCHECKED)) {
                    layout.addItem(line.substring(UNCHECKED.length()), false);
                } else {
                    layout.addItem(line, false);
                }
            }
            copyPlacement(v, layout);
            current = layout;
            return layout;
        }
        throw new ChecklistException("Cannot convert " + (v == null ? "null" : v.getClass().getName()));
    }

    /** Puts newView in oldView's place in its parent. Does nothing if oldView has no parent. */
    public void replaceViews(View oldView, View newView) {
        ViewParent parent = oldView.getParent();
        if (!(parent instanceof ViewGroup) || oldView == newView) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(oldView);
        ViewGroup.LayoutParams params = oldView.getLayoutParams();
        group.removeViewAt(index);
        if (newView.getParent() instanceof ViewGroup) {
            ((ViewGroup) newView.getParent()).removeView(newView);
        }
        group.addView(newView, index, params);
    }

    /** Number of items, not counting the new-item row. */
    public int getCount() {
        return current == null ? 0 : current.rows().size();
    }

    /** Number of checked items. */
    public int getCheckedCount() {
        int checked = 0;
        if (current != null) {
            for (Row row : current.rows()) {
                if (row.checkBox.isChecked()) {
                    checked++;
                }
            }
        }
        return checked;
    }

    /** The current checklist as text, or "" if no checklist view has been built. */
    public String getText() {
        return current == null ? "" : toText(current);
    }

    // Text typed in the new-item row but not yet added counts as an unchecked item.
    private String toText(ChecklistLayout layout) {
        List<String> lines = new ArrayList<>();
        for (Row row : layout.rows()) {
            boolean checked = row.checkBox.isChecked();
            if (checked && !keepChecked) {
                continue;
            }
            String text = row.text.getText().toString().replaceAll("[\\r\\n]+", " ");
            lines.add((checked ? CHECKED : UNCHECKED) + text);
        }
        String pending = layout.newItem.getText().toString().trim();
        if (!pending.isEmpty()) {
            lines.add(UNCHECKED + pending.replaceAll("[\\r\\n]+", " "));
        }
        return android.text.TextUtils.join(LINE_SEPARATOR, lines);
    }

    private static void copyPlacement(View from, View to) {
        to.setId(from.getId());
        if (from.getLayoutParams() != null) {
            to.setLayoutParams(from.getLayoutParams());
        }
    }

    private void applySettings() {
        if (current == null) {
            return;
        }
        for (Row row : current.rows()) {
            row.applyDisplay();
        }
        current.newItem.setVisibility(showNewItemRow ? View.VISIBLE : View.GONE);
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onChecklistChanged();
        }
    }

    /** Calls notifyChanged() after every edit. Added after the initial text is set. */
    private final class ChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            notifyChanged();
        }
    }

    /** Vertical list of item rows, followed by the new-item field. */
    private final class ChecklistLayout extends LinearLayout {

        final EditText newItem;

        ChecklistLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            newItem = new EditText(context);
            newItem.setHint(hint);
            newItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            newItem.setImeOptions(EditorInfo.IME_ACTION_DONE);
            newItem.setVisibility(showNewItemRow ? VISIBLE : GONE);
            newItem.setOnEditorActionListener((view, actionId, event) -> {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                    return false;
                }
                // A hardware Enter arrives as a down and an up event. Only the down adds the item.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    String text = newItem.getText().toString().trim();
                    if (!text.isEmpty()) {
                        addItem(text, false);
                        newItem.setText("");
                    }
                }
                return true;
            });
            newItem.addTextChangedListener(new ChangeWatcher());
            addView(newItem, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // Rows always come first, so the new item goes just above the new-item field.
        void addItem(String text, boolean checked) {
            addView(new Row(getContext(), text, checked), rows().size());
        }

        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            for (int index = 0; index < getChildCount(); index++) {
                if (getChildAt(index) instanceof Row) {
                    rows.add((Row) getChildAt(index));
                }
            }
            return rows;
        }

        // Checked rows go below all other rows; unchecked rows go above the first checked row.
        void reposition(Row row) {
            removeView(row);
            List<Row> rows = rows();
            int index = rows.size();
            if (!row.checkBox.isChecked()) {
                for (int position = 0; position < rows.size(); position++) {
                    if (rows.get(position).checkBox.isChecked()) {
                        index = position;
                        break;
                    }
                }
            }
            addView(row, index);
        }
    }

    /** One item: a CheckBox, the editable item text and, if enabled, a delete button. */
    private final class Row extends LinearLayout {

        final CheckBox checkBox;
        final EditText text;

        Row(Context context, String itemText, boolean checked) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            checkBox = new CheckBox(context);
            checkBox.setChecked(checked);
            addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Single line input, so Enter does not split an item, but long text still wraps.
            text = new EditText(context);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            text.setHorizontallyScrolling(false);
            text.setText(itemText);
            addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            if (showDeleteButton) {
                ImageButton delete = new ImageButton(context);
                delete.setImageResource(android.R.drawable.ic_menu_delete);
                delete.setBackgroundColor(Color.TRANSPARENT);
                delete.setContentDescription("Delete item");
                delete.setOnClickListener(v -> {
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(this);
                        notifyChanged();
                    }
                });
                addView(delete, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            applyDisplay();

            checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                applyDisplay();
                if (moveCheckedToBottom && getParent() instanceof ChecklistLayout) {
                    ((ChecklistLayout) getParent()).reposition(this);
                }
                notifyChanged();
            });
            text.addTextChangedListener(new ChangeWatcher());
        }

        void applyDisplay() {
            text.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
            setVisibility(!showChecked && checkBox.isChecked() ? GONE : VISIBLE);
        }
    }
}
