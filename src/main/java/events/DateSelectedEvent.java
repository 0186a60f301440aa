package events;

/**
 * Posted by MainActivity.onDateSet with the picked date as "year-month-day".
 */
public class DateSelectedEvent {
    public final String date;

    public DateSelectedEvent(String date) {
        this.date = date;
    }
}
