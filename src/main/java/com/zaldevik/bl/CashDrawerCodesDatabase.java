/*
 * Holds a fixed catalog of cash drawer open sequences, each an array of integers, keyed by printer
 * model name, plus one fallback sequence kept apart from the catalog. A single eagerly created
 * instance fills its map once in the private constructor, and afterward the class only reads from
 * it. Callers get the instance from getInstance and can list the model names in sorted order. They
 * then fetch a sequence by exact name; getOpenCommandByName returns null for any name not in the
 * map. Sequences range from one value to nine, so consumers must use the whole array rather than
 * assume a fixed size.
 */
package com.zaldevik.bl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashDrawerCodesDatabase {

	/**
	 * Created when the class is initialized, so every caller of getInstance shares this one object
	 * and its preset map; the private constructor prevents any other instance.
	 */
	private static CashDrawerCodesDatabase sInstance = new CashDrawerCodesDatabase();
	/**
	 * Never returns null, since the field is set during class initialization and no code in this
	 * class reassigns it.
	 */
	public static CashDrawerCodesDatabase getInstance() {
		return sInstance;
	}
	
	/**
	 * Fallback sequence held outside the map, so it has no name and never appears in
	 * getNamesSorted; the same five values are also stored under several model names, such as
	 * Epson TM-T88.
	 */
	private final Integer[] defaultOpenCommand = {27,112,0,25,250};
	/**
	 * Maps exact, case-sensitive model names to their sequences and is filled only by loadPresets;
	 * a repeated name keeps the value from its last put. The reference is final, but the map and
	 * its arrays can still be changed.
	 */
	private final Map<String, Integer[]> openCommandPresets = new HashMap<String, Integer[]>();
	
	
	/**
	 * Instance field initializers run before this body, so openCommandPresets already exists when
	 * loadPresets fills it; because the constructor is private, this runs once, for the shared
	 * instance.
	 */
	private CashDrawerCodesDatabase() {
		loadPresets();
	}


	/**
	 * Returns the stored array itself rather than a copy, so a caller that writes into it changes
	 * the default seen by every later caller; treat the result as read-only.
	 */
	public Integer[] getDefaultOpenCommand() {
		return defaultOpenCommand;
	}
	
	
	/**
	 * Plain HashMap lookup: the name must match a key exactly, including case and spaces, or the
	 * result is null, and a null name also yields null because no null key is stored. As with the
	 * default, the returned array is the stored one and is shared across callers.
	 */
	public Integer[] getOpenCommandByName(String name){
		return openCommandPresets.get(name);
	}

	
	
	/**
	 * Builds a fresh list on each call, so callers may change it freely, and it holds each key
	 * once even where loadPresets put a name twice. Collections.sort uses String's natural order,
	 * which compares character codes, so uppercase sorts before lowercase. Among the T entries,
	 * TEC RKP300 comes before TOSHIBA TEC DRJST-51, then TPG A776A794A798, and only after those
	 * Toshiba SX2100, because 'P' (80) precedes 'o' (111).
	 */
	public List<String> getNamesSorted() {
		List <String> result = new ArrayList<String>();
		result.addAll(openCommandPresets.keySet());
		Collections.sort(result);
		return result;
	}

	/**
	 * Called only from the constructor. Each put stores a new array literal, so no two keys share
	 * an array even where their values match. Where a name is put more than once, HashMap.put
	 * replaces the earlier value, so the last line for that name decides what getOpenCommandByName
	 * returns.
	 */
	private void loadPresets() {
		openCommandPresets.put("Citizen CBM-210", new Integer[]{7});
		openCommandPresets.put("Citizen CBM-220", new Integer[]{7});
		openCommandPresets.put("Citizen CBM-230", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-231", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-232", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-233", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-253", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-262", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-291", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-293", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CT-S300", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CT-S310", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CT-S2000", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-1000", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen iDP-460", new Integer[]{7});
		openCommandPresets.put("Citizen iDP-3210", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen iDP-3240", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen iDP-3310", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3410", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3420", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3421", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3423", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3530", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3535", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3540", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3541", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3545", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3546", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3550", new Integer[]{7,27});
		openCommandPresets.put("Citizen iDP-3551", new Integer[]{7,27});
		// Repeats the Citizen CBM-1000 key put earlier with identical values, so the map keeps one
		// entry and its sequence is unchanged.
		openCommandPresets.put("Citizen CBM-1000", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen CBM-1000 II", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Citizen PPU-231", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Axiohm A715", new Integer[]{27,112,0,48,251});
		openCommandPresets.put("Axiohm A756", new Integer[]{27,112,0,48,251});
		openCommandPresets.put("Axiohm A794", new Integer[]{27,112,0,48,251});
		openCommandPresets.put("Bixolon SRP-275", new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Bixolon SRP-280", new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Bixolon SRP-350", new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Bixolon SRP-375P", new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Code Soft DP7645III", new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Dell T200", new Integer[]{7});
		openCommandPresets.put("EC-Line EC-PM-520", new Integer[]{27,112,0,40,168});
		openCommandPresets.put("Epson TM-T20",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson M51PD",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-T60",new Integer[]{27,112,32,25});
		openCommandPresets.put("Epson TM-L60II",new Integer[]{27,0x46,0,50,50});
		openCommandPresets.put("Epson TM-T70",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson TM-T81",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-T85",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-T80P",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-T88",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-T88II",new Integer[]{27, 112, 0, 25, 250});
		openCommandPresets.put("Epson TM-T88IIP",new Integer[]{27, 112, 48, 55, 121});
		openCommandPresets.put("Epson T88iii",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson T88iiiP",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Epson TM-88IV",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson TM-88V",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson TM-90", new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson M115A",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson M129C",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Epson M188A",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson M188BM188D",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson M192C",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Epson M192H",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Epson T200",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-200",new Integer[]{27,112,0,64,240});
		// Replaces the sequence just stored for Epson TM-200, so lookups of that name get these
		// values, not the ones ending 64, 240.
		openCommandPresets.put("Epson TM-200",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U200B",new Integer[]{27,112,48,25,250});
		openCommandPresets.put("Epson TM-U200D",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Epson TM-U210PD",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U210D",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-220",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U220",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U220A",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U220PD",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U220B",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U220D",new Integer[]{27,112,0,25,250});
		// Same key and values as the Epson TM-U220PD entry above, so the stored value stays as it
		// was.
		openCommandPresets.put("Epson TM-U220PD",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U295",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson ADP 300",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-300D",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson LX-300+",new Integer[]{27, 112, 0, 25, 250});
		openCommandPresets.put("Epson TM-U300PC",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U300PD",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U325D",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson TM-U375",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Epson ECP-500", new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson M665A",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson TM-T883P",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Epson TM-U950P",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Epson TM-H5000II",new Integer[]{27,113,0,25,250});
		openCommandPresets.put("Epson TM-H6000",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Epson TM-J7100",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Fujitsu fp-350",new Integer[]{27,112,0,48,251});
		openCommandPresets.put("Fujitsu fp-410",new Integer[]{27,112,1,49,251});
		openCommandPresets.put("HP A799-C40W",new Integer[]{27,112,0,8,8});
		openCommandPresets.put("IBM 4610",new Integer[]{7});
		// Overwrites the one-value sequence put for IBM 4610 on the previous line, so the map
		// holds this five-value array for that name.
		openCommandPresets.put("IBM 4610",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("IBM Sure POS",new Integer[]{27,112,0,250,250});
		openCommandPresets.put("Ithaca PcOS 50",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Ithaca PcOS 51",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Ithaca PcOS 52",new Integer[]{27,112,0,25,250});
		// The key ends with a space, so only a name with that trailing space finds this entry; it
		// is a different key from Ithaca POSjet 1000.
		openCommandPresets.put("Ithaca POSjet ",new Integer[]{27,112,0,25,250});
		// Three-value form, shared by several Ithaca models and Oki OKIPOS 1000.
		openCommandPresets.put("Ithaca 80 PLUS",new Integer[]{27,120,1});
		openCommandPresets.put("Ithaca SERIES 90",new Integer[]{27,120,1});
		openCommandPresets.put("Ithaca SERIES 94",new Integer[]{27,120,1});
		openCommandPresets.put("Ithaca 150",new Integer[]{27, 120, 1});
		openCommandPresets.put("Ithaca 280",new Integer[]{27,112,1,49,251});
		openCommandPresets.put("Ithaca iTherm 280",new Integer[]{27,120,127,120,2});
		openCommandPresets.put("Ithaca POSjet 1000",new Integer[]{27,120,1});
		openCommandPresets.put("MetaPace T1",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("NCR 7167",new Integer[]{27,112,0,55});
		openCommandPresets.put("NCR 7179",new Integer[]{27,112,0,55});
		openCommandPresets.put("NCR 7197",new Integer[]{27,112,0,55});
		openCommandPresets.put("NCR 7223",new Integer[]{27,112,80,25,250});
		openCommandPresets.put("NEXA PX700",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Obvios ORP-800",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Oki OKIPOS 407",new Integer[]{7});
		openCommandPresets.put("Oki OKIPOS 1000",new Integer[]{27,120,1});
		openCommandPresets.put("Olivetti PRT-100",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("POS-X XR-200",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("POS-X XR-500",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("POS-X EVO-RP1",new Integer[]{27,112,0,25});
		openCommandPresets.put("Posiflex CR 4200",new Integer[]{27,112,80,25,250});
		openCommandPresets.put("Posiflex AURA 5600",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Posiflex AURA 8000",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Posiflex PP6000",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Posiflex PP7000",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Posiflex PP8000",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Samsung STP 131",new Integer[]{27,112,0,48,50});
		openCommandPresets.put("Samsung SRP 220",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Samsung SRP 270",new Integer[]{27,112,0,25,250});
		openCommandPresets.put("Samsung SRP 270A",new Integer[]{27,112,0,64,240});
		openCommandPresets.put("Samsung SRP 275",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Samsung SRP 275AP",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Samsung SRP 275C",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Samsung SRP 350",new Integer[]{27,110,0,25,250});
		openCommandPresets.put("Samsung SRP 350T",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Seiko RP-B10",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Star TSP 100",new Integer[]{7});
		openCommandPresets.put("Star TSP 100IIU",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star SP200",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star SP200-2",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star SP212",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star TSP200",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star SP500",new Integer[]{27,122,49,7});
		openCommandPresets.put("Star SP512",new Integer[]{27,122,49,7});
		openCommandPresets.put("Star SP550II",new Integer[]{27,7,10,50,7});
		openCommandPresets.put("Star TSP-600",new Integer[]{27,7,10,50,7});
		openCommandPresets.put("Star TSP-650",new Integer[]{727,7,10,50,727,7,11,55,7});
		openCommandPresets.put("Star TSP-700",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("Star SP2000",new Integer[]{27,122,49,7});
		// A separate key from Star TSP-650 above, with its own four-value sequence; lookups choose
		// between the two only by exact name.
		openCommandPresets.put("Star Micronics TSP-650",new Integer[]{27,112,0,48});
		openCommandPresets.put("Star Micronics dp-8340fm",new Integer[]{27,7,11,55,7});
		openCommandPresets.put("TEC RKP300",new Integer[]{27,112,0,100,250});
		openCommandPresets.put("TEC TRST-A10",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("TEC TRST-53",new Integer[]{27,112,0,100,250});
		openCommandPresets.put("Toshiba TRST-A10",new Integer[]{27,112,48,55,121});
		openCommandPresets.put("Toshiba SX2100",new Integer[]{27,112,32,55,255});
		openCommandPresets.put("TOSHIBA TEC DRJST-51",new Integer[]{27,112,0,100,250});
		openCommandPresets.put("TPG A776A794A798",new Integer[]{27,112,1,49,251});
		openCommandPresets.put("TPG A799",new Integer[]{27,112,0,8,8});
		openCommandPresets.put("Tysso PRP076",new Integer[]{27,112,0,50,250});
		openCommandPresets.put("Unisys EF4272",new Integer[]{27,112,0,100,250});
		openCommandPresets.put("WASP F100WTP-100",new Integer[]{27,112,49,48,48});
		// Last put; after it, no code in this class changes the map.
		openCommandPresets.put("WESTREX 4200",new Integer[]{7});
	}
	
}
