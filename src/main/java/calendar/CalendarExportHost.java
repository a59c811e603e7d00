package calendar;

/**
 * A screen that can put an event into the device calendar (see {@link CalendarExporter}).
 */
public interface CalendarExportHost {
    /**
     * @param title    the event title
     * @param description the event description
     * @param datetime the event start, epoch milliseconds
     */
    void exportToCalendar(String title, String description, long datetime);
}
