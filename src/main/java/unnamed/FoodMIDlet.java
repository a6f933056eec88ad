package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it loads the food database and lists the foods of the
 * categories that are selected for display.
 */
public final class FoodMIDlet extends MIDlet implements FoodErrorListener
{
	/**
	 * The food database, or <code>null</code> until the MIDlet is first started.
	 */
	private FoodDatabase database = null;
	/**
	 * The alert that reports a storage error while loading, or <code>null</code> if none occured.
	 */
	private Alert alert = null;

	/**
	 * Loads the foods on the first start and shows them in a list.
	 */
	protected final void startApp()
	{
		// startApp runs again after every resume from pause; returning here keeps the loaded
		// database and the list already shown.
		if (database != null) return;
		database = new FoodDatabase(this);
		database.start();
		try
		{
			// Loading runs on its own thread. Waiting for it ensures the arrays are filled before
			// they are listed. If the wait is interrupted, the list is built anyway.
			database.join();
		}
		catch (InterruptedException ie)
		{
		}
		// Only foods of selected categories are listed, in category order.
		List list = new List("Foods", List.IMPLICIT);
		for (int i = 0; i < database.categories.length; i++)
		{
			if (database.isSelected(i))
			{
				for (int j = 0; j < database.foodNames[i].length; j++)
				{
					list.append(database.foodNames[i][j], null);
				}
			}
		}
		// a storage error is shown ahead of the list
		if (alert != null) Display.getDisplay(this).setCurrent(alert, list);
		else Display.getDisplay(this).setCurrent(list);
	}

	/**
	 * Prepares an alert that tells the user of the error.
	 * @param source	The source whose status and message describe the error.
	 */
	public final void onFoodError(MessageSource source)
	{
		alert = new Alert(source.getStatus(), source.getMessage(), null, AlertType.ERROR);
	}

	/**
	 * Nothing needs to be released while paused.
	 */
	protected final void pauseApp()
	{
	}

	/**
	 * Nothing needs to be released on exit.
	 * @param unconditional	Whether the MIDlet must be destroyed.
	 */
	protected final void destroyApp(boolean unconditional)
	{
	}
}
