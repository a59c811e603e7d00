package calendar;

/** The calendar web app screen's name for {@link CalendarExportHost}. */
public interface CalendarExporter2 extends CalendarExportHost {
}
