package unnamed;

/**
 * Something that holds a message for the user, with the type of that message.
 */
public interface MessageSource
{
	/**
	 * Gets the message that should be shown to the user.
	 * @return	The message.
	 */
	String getMessage();

	/**
	 * Gets the type of the message, such as an error or a confirmation.
	 * @return	The status.
	 */
	String getStatus();
}
