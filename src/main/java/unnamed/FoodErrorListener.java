package unnamed;

/**
 * Is told when the foods could not be read from storage.
 */
public interface FoodErrorListener
{
	/**
	 * Called when an error occurs while reading the foods.
	 * @param source	The source whose status and message describe the error.
	 */
	void onFoodError(MessageSource source);
}
