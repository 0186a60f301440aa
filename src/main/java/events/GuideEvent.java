package events;

/**
 * MainActivity hides its guide link on a GuideEvent and shows it on a ShowGuideEvent. The nested
 * class does not extend GuideEvent, so EventBus delivers each to its own handler only.
 */
public class GuideEvent {

    public static class ShowGuideEvent {
    }
}
