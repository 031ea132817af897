package unnamed;

/**
 * One line of the task log: kind 1 is shown in round brackets, 2 in square brackets.
 */
public final class LogEntry {
    public int kind;
    public String text;

    public LogEntry(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
