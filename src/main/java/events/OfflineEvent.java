package events;

/**
 * Sticky; MainActivity shows the offline devices tab on it.
 */
public class OfflineEvent {
}
