/*
 * Exercises FoodDatabase against an in-memory record store that is swapped in before each test, so
 * no stored foods carry over from one test to the next. Each test builds the database through the
 * same start-and-join path the MIDlet uses. The tests then check several things: that edits
 * persist across reloads, the edit limit and name truncation, that erasing restores the defaults,
 * the layout of the saved selection record, hiding of categories, and how a load failure is
 * reported to the listener.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs FoodDatabase on MicroEmulator's record store, kept in memory for each test.
 */
public class FoodDatabaseTest
{
	/**
	 * Set by the listener in load; it stays null unless the database reports an error.
	 */
	private MessageSource reported = null;

	/**
	 * Hands RecordStore the given store manager.
	 */
	private static void use(RecordStoreManager manager)
	{
		// The proxy answers every MicroEmulator call with the given manager, so record store
		// lookups during the test reach that manager.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
			MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
			(proxy, method, args) -> manager));
	}

	/**
	 * Creates a database and waits until it has loaded, as the app does.
	 */
	private FoodDatabase load() throws InterruptedException
	{
		FoodDatabase db = new FoodDatabase(source -> reported = source);
		db.start();
		// Joining ensures the arrays are filled before any test reads them.
		db.join();
		return db;
	}

	private static int foodRecords() throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore("Foods", false);
		int count = store.getNumRecords();
		store.closeRecordStore();
		return count;
	}

	@Before
	public void freshStore()
	{
		use(new MemoryRecordStoreManager());
	}

	@Test
	public void loadsDefaultsThenStoredFoods() throws Exception
	{
		FoodDatabase db = load();
		assertEquals(10, db.categories.length);
		assertEquals(20, db.foodNames[9].length);
		assertEquals("Agua 250ml", db.foodNames[0][0]);
		assertEquals(-1, db.foodEnergy[0][11]);
		assertEquals(0, db.foodCount);
		// Arguments are category, food index, new name and energy; a later reload must return
		// these values from storage.
		assertTrue(db.editFood(1, 2, "Crêpes", 20000000));
		assertTrue(db.editFood(4, 7, "Huevos", -1));

		db = load();
		assertEquals(2, db.foodCount);
		assertEquals("Crêpes", db.foodNames[1][2]);
		assertEquals(20000000, db.foodEnergy[1][2]);
		assertEquals("Huevos", db.foodNames[4][7]);
		assertEquals(-1, db.foodEnergy[4][7]);
		assertEquals("Croissants 100g", db.foodNames[1][3]);
		assertEquals(373000, db.foodEnergy[1][3]);
		assertNull(reported);
	}

	@Test
	public void editsOverwriteTheirRecordUpToTheLimit() throws Exception
	{
		FoodDatabase db = load();
		assertTrue(db.editFood(0, 0, "Agua 500ml", 0));
		assertTrue(db.editFood(0, 0, "Agua 1l", 0));
		assertTrue(db.editFood(0, 0, "Agua 1l", 0));
		// Editing the same food three times leaves one record, because later edits overwrite the
		// first.
		assertEquals(1, foodRecords());
		assertEquals("Agua 1l", load().foodNames[0][0]);

		// With the food in category 0, these 19 edits make 20 edited foods.
		for (int i = 1; i < 20; i++)
		{
			assertTrue(db.editFood(5, i, "Dulce " + i, i));
		}
		// A 21st distinct food is refused and its default name stays unchanged.
		assertFalse(db.editFood(6, 0, "Aceitunas", 1));
		assertEquals("Edit Limit", db.getStatus());
		assertTrue(db.getMessage().startsWith("Sorry, but you cannot edit any more foods"));
		assertEquals("Aceitunas 15g", db.foodNames[6][0]);
		// Re-editing an already edited food is still allowed at the limit and adds no record.
		assertTrue(db.editFood(5, 19, "Tortilla Chips Picantes Grandes 50g", 1));
		assertEquals(20, foodRecords());
		// The 35-character name comes back cut to its first 26 characters.
		assertEquals("Tortilla Chips Picantes Gr", load().foodNames[5][19]);
	}

	@Test
	public void eraseBringsBackTheDefaults() throws Exception
	{
		FoodDatabase db = load();
		db.editFood(2, 3, "Liebre", 90000);
		db.editFood(2, 4, "Pato", 120000);
		assertTrue(db.eraseFoods());
		assertEquals(0, db.foodCount);
		// Erasing deletes every record store, so none are listed.
		assertNull(RecordStore.listRecordStores());
		// The defaults return asynchronously, so this polls every 10 ms for up to 5 seconds.
		for (int i = 0; i < 500 && !"Conejo 100g".equals(db.foodNames[2][3]); i++)
		{
			Thread.sleep(10);
		}
		assertEquals("Conejo 100g", db.foodNames[2][3]);
		assertEquals("Gallo 100g", db.foodNames[2][4]);
		assertEquals(0, load().foodCount);
	}

	@Test
	public void savesTheSelectionInRecordOne() throws Exception
	{
		FoodDatabase db = load();
		db.typeCodes[2][5] = 3;
		db.unitCodes[2][5] = 4;
		db.selectedCategory = 2;
		db.selectedFood = 5;
		db.saveSelection();
		RecordStore store = RecordStore.openRecordStore("TrackingFoods", false);
		// Record 1 holds category, food, type code, unit code and a trailing 0.
		assertArrayEquals(new byte[] {2, 5, 3, 4, 0}, store.getRecord(1));
		store.closeRecordStore();

		db.selectedFood = 6;
		db.saveSelection();
		store = RecordStore.openRecordStore("TrackingFoods", false);
		// Food 6 has no codes set, so its slots are 0, and record 1 is overwritten rather than
		// added to.
		assertArrayEquals(new byte[] {2, 6, 0, 0, 0}, store.getRecord(1));
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void hidesOneCategoryUntilItIsEdited() throws Exception
	{
		FoodDatabase db = load();
		db.showAllCategoriesExcept(3);
		for (int i = 0; i < 10; i++)
		{
			assertEquals(i != 3, db.isSelected(i));
		}
		db.editFood(3, 0, "Almendras 20g", 122400);
		// Editing a food in the hidden category makes it shown again.
		assertTrue(db.isSelected(3));
	}

	@Test
	public void reportsALoadErrorToTheListener() throws Exception
	{
		// This manager lists a Foods store but fails to open it, so loading must fail.
		use(new MemoryRecordStoreManager()
		{
			public String[] listRecordStores()
			{
				return new String[] {"Foods"};
			}

			public RecordStore openRecordStore(String name, boolean create)
				throws RecordStoreNotFoundException
			{
				throw new RecordStoreNotFoundException(name);
			}
		});
		FoodDatabase db = load();
		// The database reports itself as the source and keeps its default foods.
		assertSame(db, reported);
		assertEquals("Storage error", reported.getStatus());
		assertTrue(reported.getMessage().startsWith("Cannot find the persistant storage"));
		assertEquals("Agua 250ml", db.foodNames[0][0]);
	}
}
