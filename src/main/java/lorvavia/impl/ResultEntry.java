package lorvavia.impl;

/** One entry of a cheque scan result list (FlowResultCallback.onEntries); shown by its name. */
public class ResultEntry {
    public final String name;

    public ResultEntry(String name) {
        this.name = name;
    }
}
