package trading.activity.orders;

/**
 * Overnight trading schedule notice of a contract, as the schedule request returns it (parsed from
 * JSON by gson: fields title, message, linkUrl). The order screen shows it in its overnight banner.
 */
public class OvernightTradingScheduleResponse {

    private String title;
    private String message;
    private String linkUrl;

    /** Banner title; may hold HTML markup. */
    public String title() {
        return title;
    }

    /** Banner text; may hold HTML markup. */
    public String message() {
        return message;
    }

    /** Link of the banner's "learn more"; blank when there is none. */
    public String linkUrl() {
        return linkUrl;
    }
}
