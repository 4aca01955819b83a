/*
 * Maps numeric country ids to a name string resource and a flag drawable through one static table,
 * and builds the ordered data for a country spinner. sortCountriesForSpinner fills arrays and a
 * map that the caller supplies. Slot 0 is a no-choice entry tied to id 174, and the remaining
 * slots hold the other countries ordered by their localized names. The position map turns a
 * spinner position back into a country id, and the returned index lets the caller preselect a
 * given id.
 */
package com.dalrovex.android;

import android.content.Context;

import com.dalrovex.internetradio.R;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Each row of countries is {id, name string resource, flag drawable}, and every id equals its row
 * index, so countries[id] reaches the row directly; the sort method depends on this. Row 174 is
 * the all-countries entry and holds 0 instead of a flag drawable, which is not a valid resource
 * id, so code that shows flags has to handle it. Adding a country means appending a row whose id
 * equals its new index.
 */
public class Countries {
	// A utility class for converting country ids to string resource ids and to flags
	// Also has a method to sort the countries by their localized names
	public static int[][] countries = new int[][]{
		{0, R.string.russia, R.drawable.russia_small_flag},
		{1, R.string.france, R.drawable.france_small_flag},
		{2, R.string.ukraine, R.drawable.ukraine_small_flag},
		{3, R.string.usa, R.drawable.united_states_small_flag},
		{4, R.string.kazakhstan, R.drawable.kazakhstan_small_flag},
		{5, R.string.belarus, R.drawable.belarus_small_flag},
		{6, R.string.great_britain, R.drawable.united_kingdom_small_flag},
		{7, R.string.germany, R.drawable.germany_small_flag},
		{8, R.string.saudi_arabia, R.drawable.saudi_arabia_small_flag},
		{9, R.string.canada, R.drawable.canada_small_flag},
		{10, R.string.australia, R.drawable.australia_small_flag},
		{11, R.string.china, R.drawable.china_small_flag},
		{12, R.string.japan, R.drawable.japan_small_flag},
		{13, R.string.india, R.drawable.india_small_flag},
		{14, R.string.united_arab_emirates, R.drawable.united_arab_emirates_small_flag},
		{15, R.string.taiwan, R.drawable.taiwan},
		{16, R.string.argentina, R.drawable.argentina_small_flag},
		{17, R.string.albania, R.drawable.albania_small_flag},
		{18, R.string.armenia, R.drawable.armenia_small_flag},
		{19, R.string.austria, R.drawable.austria_small_flag},
		{20, R.string.azerbaijan, R.drawable.azerbaijan_small_flag},
		{21, R.string.belgium, R.drawable.belgium_small_flag},
		{22, R.string.bulgaria, R.drawable.bulgaria_small_flag},
		{23, R.string.czech_republic, R.drawable.czech_republic_small_flag},
		{24, R.string.croatia, R.drawable.croatia_small_flag},
		{25, R.string.brazil, R.drawable.brazil_small_flag},
		{26, R.string.spain, R.drawable.spain_small_flag},
		{27, R.string.greece, R.drawable.greece_small_flag},
		{28, R.string.georgia, R.drawable.georgia_small_flag},
		{29, R.string.hungary, R.drawable.hungary_small_flag},
		{30, R.string.indonesia, R.drawable.indonesia_small_flag},
		{31, R.string.ireland, R.drawable.ireland_small_flag},
		{32, R.string.thailand, R.drawable.thailand_small_flag},
		{33, R.string.switzerland, R.drawable.switzerland_small_flag},
		{34, R.string.sweden, R.drawable.sweden_small_flag},
		{35, R.string.south_africa, R.drawable.south_africa_small_flag},
		{36, R.string.slovenia, R.drawable.slovenia_small_flag},
		{37, R.string.slovakia, R.drawable.slovakia_small_flag},
		{38, R.string.serbia, R.drawable.serbia_small_flag},
		{39, R.string.portugal, R.drawable.portugal_small_flag},
		{40, R.string.romania, R.drawable.romania_small_flag},
		{41, R.string.poland, R.drawable.poland_small_flag},
		{42, R.string.norway, R.drawable.norway_small_flag},
		{43, R.string.nigeria, R.drawable.nigeria_small_flag},
		{44, R.string.netherlands, R.drawable.netherlands_small_flag},
		{45, R.string.monaco, R.drawable.monaco_small_flag},
		{46, R.string.new_zealand, R.drawable.new_zealand_small_flag},
		{47, R.string.moldova, R.drawable.moldova_small_flag},
		{48, R.string.mexico, R.drawable.mexico_small_flag},
		{49, R.string.latvia, R.drawable.latvia_small_flag},
		{50, R.string.finland, R.drawable.finland_small_flag},
		{51, R.string.estonia, R.drawable.estonia_small_flag},
		{52, R.string.egypt, R.drawable.egypt_small_flag},
		{53, R.string.denmark, R.drawable.denmark_small_flag},
		{54, R.string.afghanistan, R.drawable.bafg},
		{55, R.string.algeria, R.drawable.algeria_small_flag},
		{56, R.string.american_samoa, R.drawable.samoa_small_flag},
		{57, R.string.angola, R.drawable.angola_small_flag},
		{58, R.string.andorra, R.drawable.andorra_small_flag},
		{59, R.string.antigua_and_barbuda, R.drawable.antigua_and_barbuda_small_flag},
		{60, R.string.aruba, R.drawable.aruba},
		{61, R.string.bahamas, R.drawable.bahamas_small_flag},
		{62, R.string.bangladesh, R.drawable.bangladesh_small_flag},
		{63, R.string.barbados, R.drawable.barbados_small_flag},
		{64, R.string.belize, R.drawable.belize_small_flag},
		{65, R.string.bermuda, R.drawable.bermudy},
		{66, R.string.Bolivia, R.drawable.bolivia_small_flag},
		{67, R.string.bosnia_and_herzegovina, R.drawable.bosnia_and_herzegovina_small_flag},
		{68, R.string.botswana, R.drawable.botswana_small_flag},
		{69, R.string.burkina_faso, R.drawable.burkina_faso_small_flag},
		{70, R.string.burundi, R.drawable.burundi_small_flag},
		{71, R.string.cambodia, R.drawable.cambodia_small_flag},
		{72, R.string.cameroon, R.drawable.cameroon_small_flag},
		{73, R.string.chile, R.drawable.chile_small_flag},
		{74, R.string.colombia, R.drawable.colombia_small_flag},
		{75, R.string.comoros, R.drawable.comoros_small_flag},
		{76, R.string.congo, R.drawable.congo_small_flag},
		{77, R.string.costa_rica, R.drawable.costa_rica_small_flag},
		{78, R.string.cuba, R.drawable.cuba_small_flag},
		{79, R.string.cyprus, R.drawable.cyprus_small_flag},
		{80, R.string.dominica, R.drawable.dominica_small_flag},
		{81, R.string.dominican_republic, R.drawable.dominican_republic_small_flag},
		{82, R.string.ecuador, R.drawable.ecuador_small_flag},
		{83, R.string.el_salvador, R.drawable.el_salvador_small_flag},
		{84, R.string.fiji, R.drawable.fiji_small_flag},
		{85, R.string.gabon, R.drawable.gabon_small_flag},
		{86, R.string.gambia, R.drawable.gambia_small_flag},
		{87, R.string.ghana, R.drawable.ghana_small_flag},
		{88, R.string.zimbabwe, R.drawable.zimbabwe_small_flag},
		{89, R.string.grenada, R.drawable.grenada_small_flag},
		{90, R.string.guatemala, R.drawable.guatemala_small_flag},
		{91, R.string.guyana, R.drawable.guyana_small_flag},
		{92, R.string.haiti, R.drawable.haiti_small_flag},
		{93, R.string.honduras, R.drawable.honduras_small_flag},
		{94, R.string.hong_kong, R.drawable.hongkong},
		{95, R.string.iceland, R.drawable.iceland_small_flag},
		{96, R.string.iran, R.drawable.iran_small_flag},
		{97, R.string.jamaica, R.drawable.jamaica_small_flag},
		{98, R.string.jordan, R.drawable.jordan_small_flag},
		{99, R.string.kenya, R.drawable.kenya_small_flag},
		{100, R.string.kyrgyzstan, R.drawable.kyrgyzstan_small_flag},
		{101, R.string.lebanon, R.drawable.lebanon_small_flag},
		{102, R.string.liechtenstein, R.drawable.liechtenstein_small_flag},
		{103, R.string.lithuania, R.drawable.lithuania_small_flag},
		{104, R.string.luxembourg, R.drawable.luxembourg_small_flag},
		{105, R.string.macedonia, R.drawable.macedonia_small_flag},
		{106, R.string.madagascar, R.drawable.madagascar_small_flag},
		{107, R.string.malawi, R.drawable.malawi_small_flag},
		{108, R.string.malaysia, R.drawable.malaysia_small_flag},
		{109, R.string.maldives, R.drawable.maldives_small_flag},
		{110, R.string.mali, R.drawable.mali_small_flag},
		{111, R.string.malta, R.drawable.malta_small_flag},
		{112, R.string.mauritius, R.drawable.mauritius_small_flag},
		{113, R.string.mongolia, R.drawable.mongolia_small_flag},
		{114, R.string.montenegro, R.drawable.montenegro_small_flag},
		{115, R.string.morocco, R.drawable.morocco_small_flag},
		{116, R.string.mozambique, R.drawable.mozambique_small_flag},
		{117, R.string.namibia, R.drawable.namibia_small_flag},
		{118, R.string.nepal, R.drawable.nepal_small_flag},
		{119, R.string.palestine, R.drawable.palestine},
		{120, R.string.papua_new_guinea, R.drawable.papua_new_guinea_small_flag},
		{121, R.string.paraguay, R.drawable.paraguay_small_flag},
		{122, R.string.peru, R.drawable.peru_small_flag},
		{123, R.string.puerto_rico, R.drawable.puerto_riko},
		{124, R.string.saint_kitts_and_nevis, R.drawable.saint_kitts_nevis_small_flag},
		{125, R.string.saint_lucia, R.drawable.saint_lucia_small_flag},
		{126, R.string.singapore, R.drawable.singapore_small_flag},
		{127, R.string.somalie, R.drawable.somalia_small_flag},
		{128, R.string.sri_lanka, R.drawable.sri_lanka_small_flag},
		{129, R.string.guadeloupe, R.drawable.gvadelupa_region},
		{130, R.string.sudan, R.drawable.sudan_small_flag},
		{131, R.string.suriname, R.drawable.suriname_small_flag},
		{132, R.string.syria, R.drawable.syrian_small_flag},
		{133, R.string.tanzania, R.drawable.tanzania_small_flag},
		{134, R.string.togo, R.drawable.togo_small_flag},
		{135, R.string.tonga, R.drawable.tonga_small_flag},
		{136, R.string.trinidad_and_tobago, R.drawable.trinidad_and_tobago_small_flag},
		{137, R.string.tunisia, R.drawable.tunisia_small_flag},
		{138, R.string.turkey, R.drawable.turkey_small_flag},
		{139, R.string.uganda, R.drawable.uganda_small_flag},
		{140, R.string.tuvalu, R.drawable.tuvalu_small_flag},
		{141, R.string.uruguay, R.drawable.uruguay_small_flag},
		{142, R.string.venezuela, R.drawable.venezuela_small_flag},
		{143, R.string.zambia, R.drawable.zambia_small_flag},
		{144, R.string.italy, R.drawable.italy_small_flag},
		{145, R.string.israel, R.drawable.israel_small_flag},
		{146, R.string.south_korea, R.drawable.korea_south_small_flag},
		{147, R.string.libya, R.drawable.libyan_small_flag},
		{148, R.string.anguilla, R.drawable.anguilla_small_flag},
		{149, R.string.united_states_minor_outlying_islands, R.drawable.united_states_minor_outlying_islands},
		{150, R.string.senegal, R.drawable.senegal},
		{151, R.string.oman, R.drawable.oman},
		{152, R.string.sierra_leone, R.drawable.sierra_leone},
		{153, R.string.reunion, R.drawable.reunion},
		{154, R.string.virgin_islands, R.drawable.virgin_islands_us},
		{155, R.string.netherlands_antilles, R.drawable.netherlands_antilles},
		{156, R.string.faroe_islands, R.drawable.faroe_islands},
		{157, R.string.gibraltar, R.drawable.gibraltar},
		{158, R.string.vatican, R.drawable.vatican_city_state_holy_see},
		{159, R.string.ivory_coast, R.drawable.ivory_coast},
		{160, R.string.nicaragua, R.drawable.nicaragua},
		{161, R.string.panama, R.drawable.panama},
		{162, R.string.pakistan, R.drawable.pakistan},
		{163, R.string.virgin_islands_british, R.drawable.virgin_islands_british},
		{164, R.string.french_southern_territories, R.drawable.french_southern_territories},
		{165, R.string.uzbekistan, R.drawable.uzbekistan_small_flag},
		{166, R.string.new_caledonia, R.drawable.new_caledonia},
		{167, R.string.cayman_islands, R.drawable.cayman_islands},
		{168, R.string.qatar, R.drawable.qatar},
		{169, R.string.antarctica, R.drawable.antarctica},
		{170, R.string.bahrain, R.drawable.bahrain},
		{171, R.string.iraq, R.drawable.iraq_small_flag},
		{172, R.string.philippines, R.drawable.philippines},
		{173, R.string.azores, R.drawable.azores},
		{174, R.string.all_countries, 0},
		{175, R.string.vanuatu, R.drawable.vanuatu},
		{176, R.string.saint_vincent_and_grenadines, R.drawable.saint_vincent_and_the_grenadines},
		{177, R.string.rwanda, R.drawable.rwanda},
		{178, R.string.kuwait, R.drawable.kuwait},
		{179, R.string.kosovo, R.drawable.kosovo},
		{180, R.string.guinea, R.drawable.guinea_small_flag},
		{181, R.string.cape_verde, R.drawable.cape_verde},
		{182, R.string.tajikistan, R.drawable.tajikistan_small_flag},
	};

	// Sort the countries for the spinner by their localized names
	public static int sortCountriesForSpinner(
			int initialValue, Context context, HashMap<Integer, Integer> positionMap, String[] names, String noChoiceText) {

		// Keyed by localized name, so iterating the values gives ids in the natural String order
		// of the names (case-sensitive compareTo, not locale collation). If two countries
		// translate to the same string, the later row replaces the earlier one, and that id never
		// reaches the spinner.
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		int pos = 1;  // 0 is for the No Choice Option
		// Stays 0 when initialValue matches no listed id, for example 174 itself (kept out of the
		// map) or an id outside the table, so the caller then gets the no-choice slot.
		int returnPos = 0;  // position of the initialValue in the list

		// Names are read through the Context's resources, so the order follows the strings of the
		// current locale and can change when the locale changes.
		for (int i = 0; i < countries.length; i++) {
			// Compares the row index, which works as an id check only because ids equal row
			// indices.
			if (i != 174) { // "All Countries" is placed first separately
				// The map stores column 0, the id, not the row index, though the two are the same
				// here.
				map.put(context.getResources().getString(Countries.countries[i][1]), Countries.countries[i][0]);
			}
		}
		// positionMap is not cleared first. Keys 0 to n are overwritten, but larger keys left from
		// an earlier call with more entries would remain. Position 0 maps to id 174, the
		// all-countries entry, while its label comes from the caller's noChoiceText.
		positionMap.put(0, 174);  // "All Countries" has a fixed position
		// names must hold at least map size plus one entries. With the 183 rows, 174 left out and
		// no name collisions, that is 182 + 1 = 183. A shorter array throws
		// ArrayIndexOutOfBoundsException partway through the fill.
		names[0] = noChoiceText;
		// Values come out in ascending name order, so pos counts 1, 2, 3 along the sorted list.
		// For example, if initialValue is 7 and Germany's localized name sorts first, then
		// returnPos becomes 1, positionMap gets 1→7 and names[1] is that name.
		for (Integer i : map.values()) {
			// initialValue is an int and i an Integer, so this unboxes i and compares numbers, not
			// references.
			if (initialValue == i) {
				returnPos = pos;
			}
			positionMap.put(pos, i);
			// The label is read again from resources using id i as the row index, which gives the
			// same string as the map key. The post-increment moves pos to the next free slot.
			names[pos++] = context.getResources().getString(Countries.countries[i][1]);
		}
		// The returned position is meant to index names and positionMap, which line up position
		// for position.
		return returnPos;
	}
}
