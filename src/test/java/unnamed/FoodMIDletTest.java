/*
 * Launches FoodMIDlet through the headless emulator with in-memory storage and waits for its first
 * screen to become a List.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FoodMIDlet the way the phone does, in MicroEmulator's headless launcher.
 */
public class FoodMIDletTest
{
	@Test
	public void showsTheFoodsInAList() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "unnamed.FoodMIDlet"});
		Displayable current = null;
		// Polls every 10 ms for up to 5 seconds, because the list may not be current yet when main
		// returns.
		for (int i = 0; i < 500 && !(current instanceof List); i++)
		{
			Thread.sleep(10);
			current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		assertTrue(current instanceof List);
		// 200 entries is the count the defaults give on a fresh store.
		assertEquals(200, ((List) current).size());
		assertEquals("Agua 250ml", ((List) current).getString(0));
	}
}
