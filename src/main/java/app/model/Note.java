package app.model;

/**
 * One row of the NOTES table. Colours are "#RRGGBB" strings, dates are epoch milliseconds, and
 * the formatted date texts are the ones NotesDao builds when it reads a row.
 */
public class Note {
    private String id;
    private String title;
    private String content;
    private String bgColor;
    private Long createDate;
    private String createDateAndTime;
    private Long updateDate;
    private String createDateText;
    private String createTimeText;
    private String updateDateText;
    private String updateTimeText;
    private boolean done;
    private boolean checkList;
    private boolean pin;

    public Note(String id, String title, String content, String bgColor, Long createDate,
                String createDateAndTime, Long updateDate, String createDateText, String createTimeText,
                String updateDateText, String updateTimeText, boolean done, boolean checkList, boolean pin) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.bgColor = bgColor;
        this.createDate = createDate;
        this.createDateAndTime = createDateAndTime;
        this.updateDate = updateDate;
        this.createDateText = createDateText;
        this.createTimeText = createTimeText;
        this.updateDateText = updateDateText;
        this.updateTimeText = updateTimeText;
        this.done = done;
        this.checkList = checkList;
        this.pin = pin;
    }

    /**
     * A new note that is not stored yet: no id, and the dates are set by NotesDao on insert.
     */
    public Note(String content, String title, String bgColor, boolean checkList) {
        this(null, title, content, bgColor, null, null, null, null, null, null, null, false, checkList, false);
    }

    /**
     * A new note without its own colour, so lists show it in the default colour.
     */
    public Note(String content, String title, boolean checkList) {
        this(content, title, null, checkList);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return bgColor;
    }

    public void setColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public Long getCreatedAt() {
        return createDate;
    }

    /**
     * The creation date and time as text, "dd MMM yyyy hh:mm a".
     */
    public String getCreateDateAndTime() {
        return createDateAndTime;
    }

    public Long getUpdatedAt() {
        return updateDate;
    }

    /**
     * The creation date as text, "dd MMM yyyy".
     */
    public String getCreateDateText() {
        return createDateText;
    }

    /**
     * The creation time as text, "hh:mm a".
     */
    public String getCreateTimeText() {
        return createTimeText;
    }

    public boolean isChecked() {
        return done;
    }

    public void setChecked(boolean done) {
        this.done = done;
    }

    public boolean isChecklist() {
        return checkList;
    }

    public boolean isPinned() {
        return pin;
    }

    public void setPinned(boolean pin) {
        this.pin = pin;
    }
}
