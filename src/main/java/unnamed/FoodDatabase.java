package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The class runs as a thread so that loading the defaults and the stored foods happens off the
 * caller's thread. Its fields are read directly by other classes once loading has finished.
 */
public final class FoodDatabase extends Thread implements MessageSource
{
	/**
	 * This field holds the record store only while an operation is running. Each method sets it
	 * back to null after closing, so the finally blocks can tell whether a close is still needed.
	 */
	private RecordStore foodStore = null;
	/**
	 * Total number of foods that have been stored on the device.
	 */
	public int foodCount = 0;
	/**
	 * Categories for foods.
	 */
	public String[] categories = null;
	/**
	 * The names of the foods.
	 * 1st array index defines category, 2nd array index defines food.
	 */
	public String[][] foodNames = null;
	/**
	 * The energy values of the foods, or <code>-1</code> if unknown.
	 * 1st array index defines category, 2nd array index defines food.
	 */
	public int[][] foodEnergy = null;
	/**
	 * Tracks which items have been edited (had values stored on device).
	 */
	private boolean[][] edited = null;
	/**
	 * Contains the IDs for records that relate to each of the possible foods.
	 */
	private byte[][] recordIds = null;
	/**
	 * Indicates which categories are selected for display.
	 */
	private boolean[] selected = null;
	/**
	 * The types for each of the foods.
	 * 1st array index defines category, 2nd array index defines food.
	 */
	public byte[][] typeCodes = null;
	/**
	 * The units for each of the foods.
	 * 1st array index defines category, 2nd array index defines food.
	 */
	public byte[][] unitCodes = null;
	/**
	 * Indicates which category has been selected (<code>0, 1...</code>) or <code>-1</code>
	 * if none is selected.
	 */
	public byte selectedCategory = -1;
	/**
	 * Indicates which food has been selected (<code>0, 1, ...</code>) or <code>-1</code>
	 * if none is selected.
	 */
	public byte selectedFood = -1;
	/**
	 * Defines the type of message that should be displayed - this may relate to either an error
	 * or confirmation.
	 */
	public String status = "";
	/**
	 * Defines the message that should be displayed - this may relate to either an error
	 * or confirmation.
	 */
	public String message = "";
	/**
	 * The error listener that will be notified when the results are available.
	 */
	private FoodErrorListener listener = null;
	
	/**
	 * Creates a food database.
	 * @param listener	A listener that wishes to be notified when the reading of the
	 * 					foods has completed (if an error occurs).
	 */
	public FoodDatabase(FoodErrorListener listener)
	{
		super();
		this.listener = listener;
		foodStore = null;
		categories = null;
		foodNames = null;
		foodEnergy = null;
		typeCodes = null;
		unitCodes = null;
		selectedCategory = -1;
		selectedFood = -1;
		message = "";
		status = "";
		foodCount = 0;
	}
	
	/**
	 * Gets the error message that should be shown to the user
	 * if an error has occured when editing.
	 * @return	The error message.
	 */
	public final String getMessage()
	{
		return message;
	}
	public final String getStatus()
	{
		return status;
	}
	/**
	 * Saves the selected category and food.
	 */
	public final void saveSelection()
	{
		try
		{
			// The store is created if "TrackingFoods" does not exist yet.
			foodStore = RecordStore.openRecordStore("TrackingFoods", true);		
			byte[] data = new byte[5];
			data[0] = selectedCategory;
			data[1] = selectedFood;
			// The type and unit are copied only when both a category and a food are selected.
			// Otherwise bytes 2 and 3 stay zero. Byte 4 is always zero.
			if (selectedFood >= 0 && selectedCategory >= 0)
			{
				data[2] = typeCodes[selectedCategory][selectedFood];
				data[3] = unitCodes[selectedCategory][selectedFood];
			}
			// The selection always lives in record 1, which is added to a new store.
			if (foodStore.getNumRecords() == 0) foodStore.addRecord(data, 0, data.length);
			else foodStore.setRecord(1, data, 0, data.length);
			foodStore.closeRecordStore();
			foodStore = null;
		}
		catch (RecordStoreException rse)
		{
			// don't care if selection couldn't be stored
		}
		finally
		{
			// Closing here runs only when an exception left the store open. Errors from the close
			// are ignored so that they cannot mask the original outcome.
			if (foodStore != null)
			{
				try
				{
					foodStore.closeRecordStore();
					foodStore = null;
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	/**
	 * Attempts to erase all food items.
	 * @return	<code>true</code> if erasure was successful.
	 */
	public final boolean eraseFoods()
	{
		boolean rtnCode = true;
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null)
		{
			// check that the foods database exists
			for (int i = 0; i < recordStores.length; i++)
			{
				if (recordStores[i].equals("Foods"))
				{
					try
					{
						foodStore = RecordStore.openRecordStore("Foods", false);
						// Every record is deleted before the store itself is removed.
						RecordEnumeration re = foodStore.enumerateRecords(null, null, false);
						while (re.hasNextElement())
						{
							int recordId = re.nextRecordId();
							foodStore.deleteRecord(recordId);
						}
						foodStore.closeRecordStore();
						foodStore = null;						
						RecordStore.deleteRecordStore("Foods");
						// The count is reset only after the store has been deleted. On failure it
						// keeps its old value.
						foodCount = 0;
					}
					catch (RecordStoreNotFoundException rsnfe)
					{
						status = "Storage error";
						message = "Error finding stored food data to erase. (debug = " + rsnfe.getMessage() + ")";
						rtnCode = false;
					}
					catch (RecordStoreException rse)
					{
						status = "Storage error";
						message = "Error occured while trying to erase foods. (debug = " + rse.getMessage() + ")";
						rtnCode = false;
					}
					finally
					{
						if (foodStore != null)
						{
							try
							{
								foodStore.closeRecordStore();
								foodStore = null;
							}
							catch (Exception e)
							{
							}
						}
					}
					// Only one store can match the name, so scanning stops once it has been
					// handled.
					break;
				}
			}
		}
		// re-load the default data
		Thread reloadThread = new Thread()
		{
			public final void run()
			{
				FoodDatabase.reloadData(FoodDatabase.this);
			}
		};
		reloadThread.start();
		return rtnCode;
	}
	/**
	 * Initialises the data arrays.
	 */
	private void initData()
	{
		// The arrays are 10 x 20, matching the 10 categories of 20 foods each below. Changing the
		// table size means changing these bounds too.
		selected = new boolean[10];
		edited = new boolean[10][20];
		recordIds = new byte[10][20];
		typeCodes = new byte[10][20];
		unitCodes = new byte[10][20];
		System.gc();
		// all categories are displayed by default
		selected = new boolean[]{true, true, true, true, true, true, true, true, true, true};
		
		categories = new String[]
		{
			"Bebidas",
			"Carbohidratos",
			"Carne y Pescado",
			"Cereales y Mermeladas",
			"Comidas",
			"Dulces y Aperitivos",
			"Fruta",
			"Lácteos",
			"Salsas y Sopas",
			"Verduras"
		};
		
		foodNames = new String[][]
		{
			// bebidas
			{
				"Agua 250ml", // water
				"Alcohol 25ml", // alcohol
				"Café solo 200ml", // coffee, black
				"Cerveza 200ml", // beer
				"Chocolate con Leche 200ml", // hot chocolate
				"Cola 250ml", // coke
				"Cola Light 250ml", // diet coke
				"Crema de Licor 50ml", // cream liqueur
				"Licor 50ml", // liqueur
				"Limonada 200ml", // lemonade
				"Sidra 200ml", // cider
				"Té solo 200ml", // tea, black
				"Tónica 200ml", // tonic
				"Vermouth 100ml", // vermuth
				"Vino Blanco 200ml", // white wine
				"Vino Tinto 200ml", // red wine
				"Zumo Tomate 200ml", // tomato juice
				"Zumo Naranja 200ml", // orange juice
				"Zumo Manzana 250ml", // apple juice
				"Zumo Piña 200ml" // pineapple juice
			},
			// carbohidratos
			{
				"Arroz Blanco 180g", // white rice
				"Canelones Vegetales 340g", // vegetable lasagna
				"Crepes 100g", // two crepes (sweet)
				"Croissants 100g", // two croisants
				"Harina 100g", // flour
				"Macarrones con Queso 100g", // macaroni cheese
				"Noodles Egg 280g", // egg noodles
				"Pan Chapata 112g", // two chapatas
				"Pan de Ajo 60g", // garlic bread
				"Pan de Molde 36g", // packet bread (sliced and wrapped)
				"Pan Normal 90g", // bread roll
				"Pan de Pita 90g", // bita bread
				"Pasta 230g", // wholemeal pasta
				"Patatas Fritas 165g", // greasy chips
				"Pizza de Carne 290g", // meat feast pizza
				"Pizza Margarita 230g", // margarita pizza
				"Pizza Vegetariana 300g", // vegetarian pizza
				"Ravioli 100g", // ravioli
				"Sandwich Vegetal 100g", // sandwich, tuna sweetcorn with mayonaise
				"Spagettis 220g" // spagetti
			},
			// carne y pescado
			{
				"Boquerones 50g", // anchovies
				"Chorizo 50g", // chorizo
				"Chuleta Cordero 135g", // lamb chop, breaded and fried
				"Conejo 100g", // rabbit
				"Gallo 100g", // frying chicken
				"Jamón Cocido 47g", // dressed ham
				"Jamón Serrano 50g", // serrano ham
				"Lomo Cerdo 90g", // pork loin chop
				"Magro Cerdo 90g", // pork fillet
				"Merluza 90g", // hake
				"Muslo Pollo 100g", // chicken leg
				"Pechuga de Pollo 100g", // chicken breast
				"Pescadilla Fresca 90g", // whiting
				"Pierna Cordero 120g", // leg of lamb grilled
				"Salchicha Frankfurt 115g", // frankfurter
				"Salchichón 12g", // salami
				"Sardina Fresca 90g", // sardine
				"Solomillo 90g", // sirloin beef
				"Ternera 90g", // beef
				"Trucha 90g" // trout
			},
			// cereales y mermeladas
			{
				"Almendras 13g", // almonds
				"Arroz Inflado 30g", // rice pops
				"Avellanas 15g", // hazelnuts
				"Cacahuetes Tostados 50g", // roasted peanuts
				"Castañas 15g", // chestnuts
				"Cereales de Fibra 40g", // bran flakes
				"Cereales Fibra Fruta 40g", // all bran fruit flakes
				"Chocolate Untar 20g", // chocolate spread
				"Copos de Trigo 40g", // special K
				"Copos Azucarados 40g", // frosted flakes
				"Mermelada Light 15g", // light jam
				"Mermelada Naranja 15g", // marmalade
				"Miel 15g", // honey
				"Muesli 50g", // muesli
				"Nueces 6g", // walnuts
				"Nueces de Macadamia 6g", // macadamia nuts
				"Piñones 15g", // pine nuts
				"Pipas Girasol 15g", // sunflower seeds
				"Pistachos 10g", // pistachios
				"Revuelto 25g" // cereal mix
			},
			// comidas
			{
				"Alitas de Pollo 95g", // breaded chicken wings
				"Canelones Vegetales 340g", // vegetable lasagna
				"Doner Kebab 150g", // doner kebab
				"Ensalada 200g", // salad
				"Ensalada de Arroz 200g", // rice salad
				"Estofado Cordero 135g", // lamb stew
				"Hamburguesa Vegetal 150g", // vegetable burger
				"Huevos Cocidos 50g", // boiled eggs, two
				"Judías Cocidas 135g", // boiled beans
				"Lasaña 420g", // lasagna, two servings
				"Musaka 420g", // moussaka, two servings
				"Palitos de Cangrejo 100g", // surimi, two sticks
				"Pasta Carne 230g", // meat pasta
				"Paté 80g", // pate
				"Pez Espada 140g", // swordfish
				"Pisto 250g", // pisto - vegetable dish
				"Pollo Curry 350g", // chicken curry
				"Rollitos Primavera 100g", // spring rolls, one
				"Ternera con Pimientos 115", // beef strogamoff
				"Tortilla de Queso 250g" // cheese omelette (two eggs)
			},
			// dulces y aperitivos
			{
				"Aritos de Patata 50g", // potato crisps
				"Azúcar 5g", // one teaspoon sugar
				"Barra Chocolate 25g", // half a bar of chocolate
				"Barrita de Cereales 25g", // cereal bar
				"Caramelos Masticables 25g", // chewy caramel sweets
				"Chocolate Blanco 50g", // white chocolate
				"Chocolate con Leche 200g", // milk chocolate
				"Chocolate Puro 50g", // plain chocolate
				"Cuajada 100g", // curds
				"Dulce de azúcar 50g", // Bar of difficilles, or petit four
				"Galleta de Chocolate 13g", // digestive with chocolate
				"Galleta Tipo María 60g", // malted biscuits
				"Palomitas 45g", // pop-corn
				"Pastillas de Chocolate 25g", // four pastillas
				"Patatas Fritas Bolsa 40g", // smoke and barbecue crisps
				"Picos 25g", // one bag
				"Quicos 25g", // twisty crisps
				"Rosquilla 60g", // chocolate ring doughnut
				"Sirope 50g", // syrup
				"Tortilla Chips 50g" // tortilla chips
			},
			// fruta
			{
				"Aceitunas 15g", // olives
				"Albaricoque 40g", // apricot
				"Ciruela 55g", // plum
				"Ensalada de Fruta 80g", // fresh fruit salad
				"Fresas 100g", // strawberries
				"Higos 80g", // figs
				"Mandarina 100g", // tangerines
				"Mango 80g", // mango
				"Manzana 112g", // apple
				"Melocotón 110g", // peach
				"Melón 150g", // melon
				"Moras 80g", // blackberries
				"Naranja 160g", // orange
				"Nectarina 90g", // nectarine
				"Kiwi 100g", // kiwi
				"Pasas 60g", // raisins
				"Pera 150g", // pear
				"Piña 85g", // pineapple
				"Plátano 100g", // banana
				"Uvas 100g" // grapes
			},
			// lácteos
			{
				"Helado de Vainilla 150g", // vanilla ice cream
				"Leche Desnatada 250g", // skimmed milk
				"Leche Entera 250g", // whole milk
				"Leche Semidesnatada 250g", // semi-skimmed milk
				"Leche de Soja 250g", // soya milk
				"Mantequilla 10g", // butter, one knob
				"Margarina 15g", // margarine
				"Mozarella 40g", // mozarella
				"Queso Brie 40g", // brie
				"Queso Cheddar 40g", // cheddar
				"Queso Edam 40g", // edam
				"Queso Feta 40g", // feta
				"Queso Fresco 40g", // cottage cheese
				"Queso Curado 40g", // mature mortadella cheese
				"Queso Semicurado 40g", // fresh mortadella cheese
				"Queso Parmesano 40g", // parmasean
				"Yogur Aromatizado 125g", // flavoured yoghourt
				"Yogur Líquido 200g", // natural yoghourt drink
				"Yogur Light 125g", // low-fat yoghourt
				"Yogur Natural 125g" // natural yoghourt
			},
			// salsas y sopas
			{
				"Aceite de Oliva 5g", // olive oil
				"Crema de Champiñones 220g", // creamy mushroom soup
				"Extracto de Carne 5g", // beef extract
				"Gelatina 100g", // jelly
				"Ketchup 20g", // ketchup
				"Levadura 100g", // middle size yeast
				"Mayonesa 12g", // mayonaise
				"Mostaza 5g", // mustard
				"Nata Líquida 100g", // single cream, liquid
				"Sal 5g", // salt
				"Salsa Agridulce 12g", // sweet and sour sauce
				"Salsa Barbacoa 12g", // barbecue sauce
				"Salsa de Curry 150g", // curry sauce
				"Salsa de Queso 12g", // thick cheese sauce
				"Salsa de Soja 5g", // soy sauce
				"Sopa de Champiñones 220g", // mushroom soup
				"Sopa Instantánea 220g", // instant soup (brodo)
				"Sopa Jardinera 220g", // vegetable soup
				"Sopa de Pollo 220g", // chicken soup
				"Vinagre 5g" // vinegar
			},
			// verduras
			{
				"Ajo 2g", // garlic
				"Brócoli Cocido 85g", // boiled broccoli
				"Calabacín 90g", // courgette
				"Cebolla Cruda 20g", // fresh onions, spring onions
				"Champiñones 44g", // mushrooms
				"Coles Brusela Cocidas 95g", // boiled brussel sprouts
				"Coliflor 90g", // cauliflower
				"Endivias 60g", // endive
				"Espárragos Blancos 125g", // white asparagus
				"Espárragos Verdes 125g", // green asparagus
				"Espinacas Congeladas 70g", // frozen spinach
				"Guisantes Cocidos 60g", // boiled peas
				"Judías Verdes 90g", // green beans
				"Lechuga 60g", // lettuce
				"Patatas 60g", // potatoes
				"Pepino 23g", // cucumber
				"Pimiento Rojo 80g", // red pepper
				"Pimiento Verde 80g", // green pepper
				"Tomate Crudo 85g", // raw tomatoes
				"Zanahorias Cocidas 30g" // cooked carrots
			}
		};

		// Each row must follow the same order as the matching row in foodNames, because both are
		// indexed by [category][food]. An entry of -1 marks an unknown energy.
		foodEnergy = new int[][]
		{
			// bebidas
			{
				0, // water
				55500, // alcohol
				4000, // coffee, black
				60000, // beer
				180000, // hot chocolate
				102500, // coke
				2500, // diet coke
				162500, // cream liqueur
				157000, // liqueur
				44000, // lemonade
				72000, // cider
				-1, // tea
				66000, // tonic
				151000, // vermuth
				148000, // white wine
				136000, // red wine
				28000, // tomato juice
				72000, // orange juice
				95000, // apple juice
				82000 // pineapple juice
			},
			// carbohidratos
			{
				610200, // white rice
				547400, // vegetable lasagna
				255000, // crepes
				373000, // croisants
				354000, // flour
				162000, // macaroni cheese
				173600, // egg noodles
				303520, // chapata bread
				219000, // garlic bread
				83520, // white packet bread
				219600, // bread roll
				229500, // bita bread
				365700, // wholemeal pasta
				462000, // greasy chips
				739500, // meat feast pizza
				637100, // margarita pizza
				648000, // vegetarian pizza
				70000, // ravioli
				235000, // vegetable sandwich
				228800 // spagetti
			},
			// carne y pescado
			{
				69000, // anchovies
				175000, // chorizo
				333450, // lamb chop
				86700, // rabbit
				80300, // fying chicken
				97290, // dressed ham
				63500, // serrano ham
				270000, // pork loin chop
				136800, // pork fillet
				75600, // hake
				109000, // chicken thigh
				122000, // chicken breast
				60750, // whiting
				177600, // leg of lamb
				330050, // beef sausage
				51960, // salami
				137700, // sardine
				88470, // beef sirloin
				105300, // beef
				121410 // trout
			},
			// cereales y mermeladas
			{
				79560, // almonds
				114600, // rice pops
				97500, // hazelnuts
				301000, // roasted peanuts
				6375, // chestnuts
				132000, // bran flakes
				141200, // all bran with fruit
				109800, // chocolate spread
				150400, // special k
				152400, // frosted flakes
				18450, // light jam
				39150, // marmalade
				43200, // honey
				181500, // muesli
				41280, // walnuts
				44880, // macadamia nuts
				103200, // pine nuts
				87150, // sunflower seeds
				60100, // pistachios
				108000 // cereal mix
			},
			// comidas
			{
				260300, // breaded chicken wings
				1368500, // vegetable lasagna
				382500, // doner kebab
				24000, // salad
				330000, // rice salad
				159300, // lamb stew
				360000, // vegetable burger
				73500, // two eggs
				113400, // boiled beans
				802200, // lasagna, two servings
				411600, // musaka, two servings
				200000, // surimi, two sticks
				232300, // bolognaise
				278400, // pate
				194600, // swordfish
				160000, // pisto (vegetable dish)
				525000, // chicken curry
				242000, // spring roll
				162150, // beef strogamoff
				677500 // cheese omelette
			},
			// dulces y aperitivos
			{
				130750, // potato crisps
				19700, // sugar
				125000, // chocolate bar, 25g
				117000, // cereal and chocolate bar
				95250, // jelly sweets
				264500, // white chocolate bar
				1040000, // milk chocolate bar
				255000, // plain chocolate bar
				282000, // curds
				219000, // bar of sweets
				61620, // biscuit with chocolate
				107700, // malted biscuits
				266850, // popcorn
				114000, // pastillas de chocolate
				212000, // smoked and bbq crisps
				98000, // another bag of crisps
				129750, // twisty crisps
				241800, // chocolate ring donut
				149000, // syrup
				229500 // tortilla chips
			},
			// fruta
			{
				15450, // olives
				6200, // apricot
				19800, // plums
				48000, // fruit salad
				24200, // fresh strawberries
				334400, // figs
				32000, // tangerines
				28800, // mango
				44912, // apple
				36300, // peach
				78600, // melon
				20000, // blackberries
				59040, // orange
				36000, // nectarine
				42900, // kiwi
				84600, // raisins
				69750, // pear
				34850, // pineapple
				95000, // banana
				60000 // grapes
			},
			// lácteos
			{
				265500, // vanilla ice cream
				82400, // skimmed milk
				169950, // whole milk
				118450, // semi-skimmed milk
				278100, // soya milk
				74400, // butter
				58500, // margarine
				102800, // mozarella
				137200, // brie
				166400, // cheddar
				136400, // edam
				100000, // feta
				78400, // cottage cheese
				186800, // mature mortadella
				153200, // plain mortadella
				166000, // parmasean
				137500, // flavoured yoghurt
				124000, // natural yoghourt
				97500, // low fat yoghurt
				416250 // natural yoghurt
			},
			// salsas y sopas
			{
				44950, // olive oil
				101200, // creamy mushroom soup
				8950, // beef extract
				338000, // jelly
				23000, // ketchup
				53000, // yeast
				82920, // mayonaise
				6950, // mustard
				151000, // single cream
				0, // salt
				18840, // sweet and sour sauce
				11160, // bbq sauce
				117000, // curry sauce
				23760, // cheese sauce
				2150, // soy sauce
				101200, // mushroom soup
				871200, // instant soup cubes
				105600, // vegetable soup
				127600, // chicken soup
				1100 // vinegar
			},
			// verduras
			{
				2180, // garlic
				20400, // boiled broccoli
				17100, // courgette
				4840, // fresh onions/spring onions
				11968, // mushrooms
				33250, // boiled brussel sprouts
				25200, // cauliflower
				11880, // endive
				14500, // white asparagus
				18625, // green asparagus
				21420, // spinach
				41400, // boiled peas
				25920, // green beans
				7800, // lettuce
				40800, // potatoes
				2300, // cucumber
				20400, // red peppers
				13520, // green peppers
				14365, // raw tomatoes
				7200 // carrots
			}
		};
	}

	/**
	 * Selects every category for display except the given one.
	 * @param category	The category that should not be displayed.
	 */
	public final void showAllCategoriesExcept(int category)
	{
		// A category outside 0..9 matches no index, so every category ends up selected.
		for (int i = 0; i < selected.length; i++)
		{
			selected[i] = i != category;
		}
	}

	/**
	 * Checks whether a given category should be selected.
	 * @param category	The category to check.
	 * @return	<code>true</code> if the category should be selected.
	 */
	public final boolean isSelected(int category)
	{
		// The category must be within 0..9. initData must have run first, or selected is still
		// null.
		return selected[category];
	}
	/**
	 * Attempts to edit or store a food item.
	 * @return	<code>true</code> if the edit was successful (it may not have
	 * 			been successful if there was no space left to add a new one).
	 */
	public final boolean editFood(int category, int food, 
		String name, int calories)
	{
		boolean rtnCode = false;
		// make sure the food item is really different
		if (foodNames[category][food].equals(name)
			&& foodEnergy[category][food] == calories)
		{
			return true;
		}
		// the store is created only if it doesn't exist yet
		boolean createIfNecessary = true;
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null)
		{
			// check that the foods database exists
			for (int i = 0; i < recordStores.length; i++)
			{
				if (recordStores[i].equals("Foods"))
				{
					createIfNecessary = false;
					break;
				}
			}
		}
		try
		{
			foodStore = RecordStore.openRecordStore("Foods", createIfNecessary);
			// the limit for the number of edited foods is 20
			if (edited[category][food] || foodStore.getNumRecords() < 20)
			{
				// Record layout, 42 bytes: [0] category, [1] food, [2..27] name of up to 26 bytes,
				// [28] type code, [29] unit code, [30..33] energy, high byte first. Bytes 34..41
				// stay zero. run() reads the same offsets, so both methods must change together.
				byte[] foodData = new byte[42];
				foodData[0] = (byte) category;
				foodData[1] = (byte) food;
				byte[] nameBuffer = name.getBytes();				
				int length = nameBuffer.length;
				// limit the length of the name
				if (length > 26) length = 26;
				System.arraycopy(nameBuffer, 0, foodData, 2, length);
				// string must be null-terminated (if shorter than 26 bytes)
				foodData[2+length] = 0;
				// set the type
				foodData[28] = typeCodes[category][food];
				// set the unit
				foodData[29] = unitCodes[category][food];
				// the energy is a 4 byte sequence
				foodData[30] = (byte) ((calories >> 24) & 0xff);
				foodData[31] = (byte) ((calories >> 16) & 0xff);
				foodData[32] = (byte) ((calories >> 8) & 0xff);
				foodData[33] = (byte) (calories & 0xff);				
				if (edited[category][food])
				{
					foodStore.setRecord(recordIds[category][food], foodData, 0, foodData.length);					
				}
				else
				{
					edited[category][food] = true;
					// The next record ID is read before addRecord so that this food is mapped to
					// the record it is about to create. Later edits then overwrite that record
					// with setRecord.
					recordIds[category][food] = (byte) foodStore.getNextRecordID();
					foodStore.addRecord(foodData, 0, foodData.length);
					foodCount++;
				}
				foodStore.closeRecordStore();
				foodStore = null;
				// The in-memory arrays are updated only after the record has been written and the
				// store closed, so a storage failure leaves the shown values as they were.
				foodNames[category][food] = name;
				foodEnergy[category][food] = calories;
				// since this was edited, display it.
				selected[category] = true;
				rtnCode = true;
			}
			else
			{
				status = "Edit Limit";
				message = "Sorry, but you cannot edit any more foods - you have "
					+ "reached the limit.  You may re-edit a food item that you "
					+ "have already edited, or reset all items";
			}
		}
		catch (RecordStoreNotFoundException rsnfe)
		{
			status = "Storage error";
			message = "Cannot find the persistant storage for the foods. (debug = "
				+ rsnfe.getMessage() + ")";
		}
		catch (RecordStoreFullException rsfe)
		{
			status = "Storage error";
			message = "No more space left to store foods on your phone. (debug = "
				+ rsfe.getMessage() + ")";
		}
		catch (RecordStoreNotOpenException rsnoe)
		{
			status = "Storage error";
			message = "Cannot access persistant storage - failed to open. (debug = "
				+ rsnoe.getMessage() + ")";
		}
		catch (InvalidRecordIDException irie)
		{
			status = "Storage error";
			message = "Food storage failed. (debug = "
				+ irie.getMessage() + ")";
		}
		catch (RecordStoreException rse)
		{
			status = "Storage error";
			message = "Food storage failed. (debug = "
				+ rse.getMessage() + ")";
		}
		finally
		{
			if (foodStore != null)
			{
				try
				{
					foodStore.closeRecordStore();
					foodStore = null;
				}
				catch (Exception e)
				{
				}
			}
		}
		return rtnCode;
	}
	
	/**
	 * Reads store of filtered foods (if this exists) otherwise creates
	 * some default food values.
	 */
	public final void run()
	{
		// The defaults are loaded first, and stored records then overwrite their own slots. Foods
		// with no record keep their built-in values.
		initData();
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null)
		{
			// check that the foods database exists
			for (int i = 0; i < recordStores.length; i++)
			{
				// Only the "Foods" store holds edited foods. If it is absent, the defaults stay in
				// place and no error is reported.
				if (recordStores[i].equals("Foods"))
				{
					try
					{
						foodStore = RecordStore.openRecordStore("Foods", false);
						RecordEnumeration re = foodStore.enumerateRecords(null, null, false);
						while (re.hasNextElement())
						{
							// The count is raised before the record is read, so a record whose
							// read throws has already been counted.
							foodCount++;
							int recordId = re.nextRecordId();
							byte[] record = foodStore.getRecord(recordId);
							// get the category
							byte category = record[0];
							// get the food in this category
							byte food = record[1];
							// get the name - this is stored from byte 2 in up to 26 bytes,
							// null-terminated if it is shorter
							String foodName = null;
							// The name is read up to the first zero byte within the 26-byte field.
							// If there is none, all 26 bytes are used.
							for (int j = 2; j < 28; j++)
							{
								if (record[j] == 0)
								{
									foodName = new String(record, 2, j-2);
									break;
								}
							}
							if (foodName == null) foodName = new String(record, 2, 26);
							// get the calorie value
							int energy = ((record[30] & 0xff) << 24)
								+ ((record[31] & 0xff) << 16)
								+ ((record[32] & 0xff) << 8) + (record[33] & 0xff);
							// an energy of 0xffffff means the user doesn't know
							// the energy value for this food
							if (energy == 0xffffff) energy = -1;
							// flag this item as having been edited
							edited[category][food] = true;
							foodNames[category][food] = foodName;
							foodEnergy[category][food] = energy;
							recordIds[category][food] = (byte) recordId;
						}
						foodStore.closeRecordStore();
						foodStore = null;
					}
					catch (RecordStoreNotFoundException rsnfe)
					{
						status = "Storage error";
						message = "Cannot find the persistant storage for the foods. (debug = "
							+ rsnfe.getMessage() + ")";
						// The listener is told about each failure, and the status and message
						// fields are set before the call so it can read them through getMessage
						// and getStatus.
						listener.onFoodError(this);
					}
					catch (RecordStoreFullException rsfe)
					{
						status = "Storage error";
						message = "No more space left to store foods on your phone. (debug = "
							+ rsfe.getMessage() + ")";
						listener.onFoodError(this);
					}
					catch (RecordStoreNotOpenException rsnoe)
					{
						status = "Storage error";
						message = "Cannot access persistant storage - failed to open. (debug = "
							+ rsnoe.getMessage() + ")";
						listener.onFoodError(this);
					}
					catch (InvalidRecordIDException irie)
					{
						status = "Storage error";
						message = "Reading foods from storage failed. (debug = "
							+ irie.getMessage() + ")";
						listener.onFoodError(this);
					}
					catch (RecordStoreException rse)
					{
						status = "Storage error";
						message = "Reading foods from storage failed. (debug = "
							+ rse.getMessage() + ")";
						listener.onFoodError(this);
					}
					finally
					{
						if (foodStore != null)
						{
							try
							{
								foodStore.closeRecordStore();
								foodStore = null;
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Re-loads the default food data.
	 * @param db	The food database.
	 */
	public static void reloadData(FoodDatabase db)
	{
		// initData rebuilds every array from the defaults, replacing both the edited values and
		// the edited flags.
		db.initData();
	}

}
