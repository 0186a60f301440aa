package events;

/**
 * Ends the guided tour in MainActivity (refresh on, tour no longer in progress).
 */
public class NotificationSkipGuideEvent {
}
