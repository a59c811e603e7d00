package calendar;

/** The contract details screen's name for {@link CalendarExporter} (same static export). */
public class CalendarExport extends CalendarExporter {
}
