package events;

/**
 * Posted by EditProfileFragment after a profile change; MainActivity restores its title.
 */
public class ProfileEditEvent {
}
