/*
 * Holds IPP media-size keyword strings as constants. At class load they are collected by
 * reflection into a set, which is used to check names and to map between keywords, numeric paper
 * size codes and parsed sizes. parseMediaName reads the trailing WxL<unit> part of a keyword and
 * resolves the unit with MediaSizeUnit.forName, producing a MediaDimensions.
 * getPaperSizeNameFromNum is a fixed switch from codes to keywords. getPaperSizeNumFromName
 * reverses it by scanning codes, and only for names in the reflective set. The set is the only
 * shared state; it is filled once in the static block and only read afterwards.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines the media names for IPP environments.
 */
public class IPPMediaName {

	/**
	 * This value has no underscore, so parseMediaName returns zero dimensions with the UNKNOWN
	 * unit for it. The static block still adds it to the recognized set like any other String
	 * constant.
	 */
	public static final String IPPMEDIANAME_default = "default";
	public static final String IPPMEDIANAME_NA_index_3x5_3x5in = "na_index-3x5_3x5in";
	public static final String IPPMEDIANAME_NA_personal_3p625x6p5in = "na_personal_3.625x6.5in";
	public static final String IPPMEDIANAME_NA_monarch_3p875x7p5in = "na_monarch_3.875x7.5in";
	public static final String IPPMEDIANAME_NA_number_9_3p875x8p875in = "na_number-9_3.875x8.875in";
	public static final String IPPMEDIANAME_NA_index_4x6_4x6in = "na_index-4x6_4x6in";
	public static final String IPPMEDIANAME_NA_number_10_4p125x9p5in = "na_number-10_4.125x9.5in";
	public static final String IPPMEDIANAME_NA_a2_4p375x5p75in = "na_a2_4.375x5.75in";
	public static final String IPPMEDIANAME_NA_number_11_4p5x10p375in = "na_number-11_4.5x10.375in";
	public static final String IPPMEDIANAME_NA_number_12_4p75x11in = "na_number-12_4.75x11in";
	public static final String IPPMEDIANAME_NA_5x7_5x7in = "na_5x7_5x7in";
	public static final String IPPMEDIANAME_NA_index_5x8_5x8in = "na_index-5x8_5x8in";
	public static final String IPPMEDIANAME_NA_number_14_5x11p5in = "na_number-14_5x11.5in";
	public static final String IPPMEDIANAME_NA_invoice_5p5x8p5in = "na_invoice_5.5x8.5in";
	public static final String IPPMEDIANAME_NA_index_4x6_ext_6x8in = "na_index-4x6-ext_6x8in";
	public static final String IPPMEDIANAME_NA_6x9_6x9in = "na_6x9_6x9in";
	public static final String IPPMEDIANAME_NA_c5_6p5x9p5in = "na_c5_6.5x9.5in";
	public static final String IPPMEDIANAME_NA_7x9_7x9in = "na_7x9_7x9in";
	public static final String IPPMEDIANAME_NA_executive_7p25x10p5in = "na_executive_7.25x10.5in";
	public static final String IPPMEDIANAME_NA_govt_letter_8x10in = "na_govt-letter_8x10in";
	public static final String IPPMEDIANAME_NA_govt_legal_8x13in = "na_govt-legal_8x13in";
	public static final String IPPMEDIANAME_NA_quarto_8p5x10p83in = "na_quarto_8.5x10.83in";
	public static final String IPPMEDIANAME_NA_letter_8p5x11in = "na_letter_8.5x11in";
	public static final String IPPMEDIANAME_NA_fanfold_eur_8p5x12in = "na_fanfold-eur_8.5x12in";
	public static final String IPPMEDIANAME_NA_letter_plus_8p5x12p69in = "na_letter-plus_8.5x12.69in";
	public static final String IPPMEDIANAME_NA_foolscap_8p5x13in = "na_foolscap_8.5x13in";
	public static final String IPPMEDIANAME_NA_legal_8p5x14in = "na_legal_8.5x14in";
	public static final String IPPMEDIANAME_NA_super_a_8p94x14in = "na_super-a_8.94x14in";
	public static final String IPPMEDIANAME_NA_9x11_9x11in = "na_9x11_9x11in";
	public static final String IPPMEDIANAME_NA_arch_a_9x12in = "na_arch-a_9x12in";
	public static final String IPPMEDIANAME_NA_letter_extra_9p5x12in = "na_letter-extra_9.5x12in";
	public static final String IPPMEDIANAME_NA_legal_extra_9p5x15in = "na_legal-extra_9.5x15in";
	public static final String IPPMEDIANAME_NA_10x11_10x11in = "na_10x11_10x11in";
	public static final String IPPMEDIANAME_NA_10x13_10x13in = "na_10x13_10x13in";
	public static final String IPPMEDIANAME_NA_10x14_10x14in = "na_10x14_10x14in";
	public static final String IPPMEDIANAME_NA_10x15_10x15in = "na_10x15_10x15in";
	public static final String IPPMEDIANAME_NA_11x12_11x12in = "na_11x12_11x12in";
	public static final String IPPMEDIANAME_NA_edp_11x14in = "na_edp_11x14in";
	public static final String IPPMEDIANAME_NA_fanfold_us_11x14p875in = "na_fanfold-us_11x14.875in";
	public static final String IPPMEDIANAME_NA_11x15_11x15in = "na_11x15_11x15in";
	public static final String IPPMEDIANAME_NA_ledger_11x17in = "na_ledger_11x17in";
	public static final String IPPMEDIANAME_NA_eur_edp_12x14in = "na_eur-edp_12x14in";
	public static final String IPPMEDIANAME_NA_arch_b_12x18in = "na_arch-b_12x18in";
	public static final String IPPMEDIANAME_NA_12x19_12x19in = "na_12x19_12x19in";
	public static final String IPPMEDIANAME_NA_b_plus_12x19p17in = "na_b-plus_12x19.17in";
	public static final String IPPMEDIANAME_NA_super_b_13x19in = "na_super-b_13x19in";
	public static final String IPPMEDIANAME_NA_c_17x22in = "na_c_17x22in";
	public static final String IPPMEDIANAME_NA_arch_c_18x24in = "na_arch-c_18x24in";
	public static final String IPPMEDIANAME_NA_d_23x34in = "na_d_23x34in";
	public static final String IPPMEDIANAME_NA_arch_d_24x36in = "na_arch-d_24x36in";
	public static final String IPPMEDIANAME_NA_asme_f_28x40in = "na_asme_f_28x40in";
	public static final String IPPMEDIANAME_NA_wide_format_30x42in = "na_wide-format_30x42in";
	public static final String IPPMEDIANAME_NA_e_34x44in = "na_e_34x44in";
	public static final String IPPMEDIANAME_NA_arch_e_36x48in = "na_arch-e_36x48in";
	public static final String IPPMEDIANAME_NA_f_44x68in = "na_f_44x68in";
	public static final String IPPMEDIANAME_ROC_16k_7p75x10p75in = "roc_16k_7.75x10.75in";
	public static final String IPPMEDIANAME_ROC_8k_10p75x15p5in = "roc_8k_10.75x15.5in";
	public static final String IPPMEDIANAME_ISO_a10_26x37mm = "iso_a10_26x37mm";
	public static final String IPPMEDIANAME_ISO_a9_37x52mm = "iso_a9_37x52mm";
	public static final String IPPMEDIANAME_ISO_a8_52x74mm = "iso_a8_52x74mm";
	public static final String IPPMEDIANAME_ISO_a7_74x105mm = "iso_a7_74x105mm";
	public static final String IPPMEDIANAME_ISO_a6_105x148mm = "iso_a6_105x148mm";
	public static final String IPPMEDIANAME_ISO_a5_148x210mm = "iso_a5_148x210mm";
	public static final String IPPMEDIANAME_ISO_a5_extra_174x235mm = "iso_a5-extra_174x235mm";
	public static final String IPPMEDIANAME_ISO_a4_210x297mm = "iso_a4_210x297mm";
	public static final String IPPMEDIANAME_ISO_a4_tab_225x297mm = "iso_a4-tab_225x297mm";
	public static final String IPPMEDIANAME_ISO_a4_extra_235p5x322p3mm = "iso_a4-extra_235.5x322.3mm";
	public static final String IPPMEDIANAME_ISO_a3_297x420mm = "iso_a3_297x420mm";
	public static final String IPPMEDIANAME_ISO_a4x3_297x630mm = "iso_a4x3_297x630mm";
	public static final String IPPMEDIANAME_ISO_a4x4_297x841mm = "iso_a4x4_297x841mm";
	public static final String IPPMEDIANAME_ISO_a4x5_297x1051mm = "iso_a4x5_297x1051mm";
	public static final String IPPMEDIANAME_ISO_a4x6_297x1261mm = "iso_a4x6_297x1261mm";
	public static final String IPPMEDIANAME_ISO_a4x7_297x1471mm = "iso_a4x7_297x1471mm";
	public static final String IPPMEDIANAME_ISO_a4x8_297x1682mm = "iso_a4x8_297x1682mm";
	public static final String IPPMEDIANAME_ISO_a4x9_297x1892mm = "iso_a4x9_297x1892mm";
	public static final String IPPMEDIANAME_ISO_a3_extra_322x445mm = "iso_a3-extra_322x445mm";
	public static final String IPPMEDIANAME_ISO_a2_420x594mm = "iso_a2_420x594mm";
	public static final String IPPMEDIANAME_ISO_a3x3_420x891mm = "iso_a3x3_420x891mm";
	public static final String IPPMEDIANAME_ISO_a3x4_420x1189mm = "iso_a3x4_420x1189mm";
	public static final String IPPMEDIANAME_ISO_a3x5_420x1486mm = "iso_a3x5_420x1486mm";
	public static final String IPPMEDIANAME_ISO_a3x6_420x1783mm = "iso_a3x6_420x1783mm";
	public static final String IPPMEDIANAME_ISO_a3x7_420x2080mm = "iso_a3x7_420x2080mm";
	public static final String IPPMEDIANAME_ISO_a1_594x841mm = "iso_a1_594x841mm";
	public static final String IPPMEDIANAME_ISO_a2x3_594x1261mm = "iso_a2x3_594x1261mm";
	public static final String IPPMEDIANAME_ISO_a2x4_594x1682mm = "iso_a2x4_594x1682mm";
	public static final String IPPMEDIANAME_ISO_a2x5_594x2102mm = "iso_a2x5_594x2102mm";
	public static final String IPPMEDIANAME_ISO_a0_841x1189mm = "iso_a0_841x1189mm";
	public static final String IPPMEDIANAME_ISO_a1x3_841x1783mm = "iso_a1x3_841x1783mm";
	public static final String IPPMEDIANAME_ISO_a1x4_841x2378mm = "iso_a1x4_841x2378mm";
	public static final String IPPMEDIANAME_ISO_2a0_1189x1682mm = "iso_2a0_1189x1682mm";
	public static final String IPPMEDIANAME_ISO_a0x2_1189x1682mm = "iso_a0x2_1189x1682mm";
	public static final String IPPMEDIANAME_ISO_a0x3_1189x2523mm = "iso_a0x3_1189x2523mm";
	public static final String IPPMEDIANAME_ISO_b10_31x44mm = "iso_b10_31x44mm";
	public static final String IPPMEDIANAME_ISO_b9_44x62mm = "iso_b9_44x62mm";
	public static final String IPPMEDIANAME_ISO_b8_62x88mm = "iso_b8_62x88mm";
	public static final String IPPMEDIANAME_ISO_b7_88x125mm = "iso_b7_88x125mm";
	public static final String IPPMEDIANAME_ISO_b6_125x176mm = "iso_b6_125x176mm";
	public static final String IPPMEDIANAME_ISO_b6c4_125x324mm = "iso_b6c4_125x324mm";
	public static final String IPPMEDIANAME_ISO_b5_176x250mm = "iso_b5_176x250mm";
	public static final String IPPMEDIANAME_ISO_b5_extra_201x276mm = "iso_b5-extra_201x276mm";
	public static final String IPPMEDIANAME_ISO_b4_250x353mm = "iso_b4_250x353mm";
	public static final String IPPMEDIANAME_ISO_b3_353x500mm = "iso_b3_353x500mm";
	public static final String IPPMEDIANAME_ISO_b2_500x707mm = "iso_b2_500x707mm";
	public static final String IPPMEDIANAME_ISO_b1_707x1000mm = "iso_b1_707x1000mm";
	public static final String IPPMEDIANAME_ISO_b0_1000x1414mm = "iso_b0_1000x1414mm";
	public static final String IPPMEDIANAME_ISO_c10_28x40mm = "iso_c10_28x40mm";
	public static final String IPPMEDIANAME_ISO_c9_40x57mm = "iso_c9_40x57mm";
	public static final String IPPMEDIANAME_ISO_c8_57x81mm = "iso_c8_57x81mm";
	public static final String IPPMEDIANAME_ISO_c7_81x114mm = "iso_c7_81x114mm";
	public static final String IPPMEDIANAME_ISO_c7c6_81x162mm = "iso_c7c6_81x162mm";
	public static final String IPPMEDIANAME_ISO_c6_114x162mm = "iso_c6_114x162mm";
	public static final String IPPMEDIANAME_ISO_c6c5_114x229mm = "iso_c6c5_114x229mm";
	public static final String IPPMEDIANAME_ISO_c5_162x229mm = "iso_c5_162x229mm";
	public static final String IPPMEDIANAME_ISO_c4_229x324mm = "iso_c4_229x324mm";
	public static final String IPPMEDIANAME_ISO_c3_324x458mm = "iso_c3_324x458mm";
	public static final String IPPMEDIANAME_ISO_c2_458x648mm = "iso_c2_458x648mm";
	public static final String IPPMEDIANAME_ISO_c1_648x917mm = "iso_c1_648x917mm";
	public static final String IPPMEDIANAME_ISO_c0_917x1297mm = "iso_c0_917x1297mm";
	public static final String IPPMEDIANAME_ISO_dl_110x220mm = "iso_dl_110x220mm";
	public static final String IPPMEDIANAME_ISO_ra2_430x610mm = "iso_ra2_430x610mm";
	public static final String IPPMEDIANAME_ISO_sra2_450x640mm = "iso_sra2_450x640mm";
	public static final String IPPMEDIANAME_ISO_ra1_610x860mm = "iso_ra1_610x860mm";
	public static final String IPPMEDIANAME_ISO_sra1_640x900mm = "iso_sra1_640x900mm";
	public static final String IPPMEDIANAME_ISO_ra0_860x1220mm = "iso_ra0_860x1220mm";
	public static final String IPPMEDIANAME_ISO_sra0_900x1280mm = "iso_sra0_900x1280mm";
	public static final String IPPMEDIANAME_JIS_b10_32x45mm = "jis_b10_32x45mm";
	public static final String IPPMEDIANAME_JIS_b9_45x64mm = "jis_b9_45x64mm";
	public static final String IPPMEDIANAME_JIS_b8_64x91mm = "jis_b8_64x91mm";
	public static final String IPPMEDIANAME_JIS_b7_91x128mm = "jis_b7_91x128mm";
	public static final String IPPMEDIANAME_JIS_b6_128x182mm = "jis_b6_128x182mm";
	public static final String IPPMEDIANAME_JIS_b5_182x257mm = "jis_b5_182x257mm";
	public static final String IPPMEDIANAME_JIS_b4_257x364mm = "jis_b4_257x364mm";
	public static final String IPPMEDIANAME_JIS_b3_364x515mm = "jis_b3_364x515mm";
	public static final String IPPMEDIANAME_JIS_b2_515x728mm = "jis_b2_515x728mm";
	public static final String IPPMEDIANAME_JIS_b1_728x1030mm = "jis_b1_728x1030mm";
	public static final String IPPMEDIANAME_JIS_b0_1030x1456mm = "jis_b0_1030x1456mm";
	public static final String IPPMEDIANAME_JIS_exec_216x330mm = "jis_exec_216x330mm";
	public static final String IPPMEDIANAME_JPN_chou4_90x205mm = "jpn_chou4_90x205mm";
	public static final String IPPMEDIANAME_JPN_hagaki_100x148mm = "jpn_hagaki_100x148mm";
	public static final String IPPMEDIANAME_JPN_you4_105x235mm = "jpn_you4_105x235mm";
	public static final String IPPMEDIANAME_JPN_chou2_111p1x146mm = "jpn_chou2_111.1x146mm";
	public static final String IPPMEDIANAME_JPN_chou3_120x235mm = "jpn_chou3_120x235mm";
	public static final String IPPMEDIANAME_JPN_oufuku_148x200mm = "jpn_oufuku_148x200mm";
	public static final String IPPMEDIANAME_JPN_kahu_240x322p1mm = "jpn_kahu_240x322.1mm";
	public static final String IPPMEDIANAME_JPN_kahu2_240x332mm = "jpn_kahu2_240x332mm";
	public static final String IPPMEDIANAME_JPN_kahu3_216x227mm = "jpn_kahu3_216x277mm";
	public static final String IPPMEDIANAME_PRC_32k_97x151mm = "prc_32k_97x151mm";
	public static final String IPPMEDIANAME_PRC_1_102x165mm = "prc_1_102x165mm";
	public static final String IPPMEDIANAME_PRC_2_102x176mm = "prc_2_102x176mm";
	public static final String IPPMEDIANAME_PRC_4_110x208mm = "prc_4_110x208mm";
	public static final String IPPMEDIANAME_PRC_5_110x220mm = "prc_5_110x220mm";
	public static final String IPPMEDIANAME_PRC_8_120x309mm = "prc_8_120x309mm";
	public static final String IPPMEDIANAME_PRC_9_229x324mm = "prc_9_229x324mm";
	public static final String IPPMEDIANAME_PRC_6_120x320mm = "prc_6_120x320mm";
	public static final String IPPMEDIANAME_PRC_6_120x230mm = "prc_6_120x230mm";
	public static final String IPPMEDIANAME_PRC_3_125x176mm = "prc_3_125x176mm";
	public static final String IPPMEDIANAME_PRC_16k_146x215mm = "prc_16k_146x215mm";
	public static final String IPPMEDIANAME_PRC_7_160x230mm = "prc_7_160x230mm";
	public static final String IPPMEDIANAME_OM_juuro_ku_kai_198x275mm = "om_juuro-ku-kai_198x275mm";
	public static final String IPPMEDIANAME_OM_pa_kai_267x389mm = "om_pa-kai_267x389mm";
	public static final String IPPMEDIANAME_OM_dai_pa_kai_275x395mm = "om_dai-pa-kai_275x395mm";
	public static final String IPPMEDIANAME_PRC_10_324x458mm = "prc_10_324x458mm";
	public static final String IPPMEDIANAME_OM_small_photo_100x150mm = "om_small-photo_100x150mm";
	public static final String IPPMEDIANAME_OM_italian_110x230mm = "om_italian_110x230mm";
	public static final String IPPMEDIANAME_OM_postfix_114x229mm = "om_postfix_114x229mm";
	public static final String IPPMEDIANAME_OM_large_photo_200x300mm = "om_large-photo_200x300mm";
	public static final String IPPMEDIANAME_OM_folio_210x330mm = "om_folio_210x330mm";
	public static final String IPPMEDIANAME_OM_folio_sp_215x315mm = "om_folio-sp_215x315mm";
	public static final String IPPMEDIANAME_OM_invite_220x220mm = "om_invite_220x220mm";

	/**
	 * Filled once by the static block below and only read after that, through isRecognized. This
	 * declaration must stay above the static block, because Java runs static initializers in
	 * textual order and the block adds to this set. Membership is exact and case-sensitive, so
	 * "NA_LETTER_8.5X11IN" is not recognized even though "na_letter_8.5x11in" is.
	 */
	private static final Set<String> recognizedValues = new HashSet<>();

	/**
	 * Build the set of recognized media names.
	 */
	static {
		// getDeclaredFields also returns recognizedValues itself and any other static field in
		// this class. The instanceof test below is what limits the set to the String constants.
		for (Field f : IPPMediaName.class.getDeclaredFields()) {
			String val = null;
			try {
				// Every field here is static, so a null target is allowed, and private fields can
				// be read from inside their own class. Any reflection exception is caught and
				// ignored, which leaves that field out of the set.
				Object o = f.get(null);
				// This skips the Set field and any value that is not a String. A null String
				// constant would also fail this test and so would not be added.
				if (o instanceof String) {
					val = (String) o;
					recognizedValues.add(val);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
			}
		}
	}

	/**
	 * Checks whether a media name is one of the names defined in this class.
	 * 
	 * @param mediaName The media name as a string.
	 * @return true if the name is recognized.
	 */
	public static boolean isRecognized(String mediaName) {
		// HashSet.contains accepts null and returns false, so a null name counts as not recognized
		// rather than throwing. getPaperSizeNumFromName relies on this to return 0 for null.
		return recognizedValues.contains(mediaName);
	}

	/**
	 * parse media name into dimensions, including unit.
	 * 
	 * @param mediaName The media name as a string.
	 * @return the dimensions, or zero dimensions with an unknown unit if the name can't be parsed.
	 */
	public static MediaDimensions parseMediaName(String mediaName) {
		// media name is formatted as <standard>_<name>_WxL<unit>
		// e.g. na_letter_8.5x11in or iso_a4_210x297mm

		// find the last "_" and take what's after it
		int nameIndex = mediaName.lastIndexOf("_");
		// A null mediaName throws at the lastIndexOf call above before this check is reached. A
		// name with no underscore, such as "default", returns here with zero sizes.
		if (nameIndex == -1) return new MediaDimensions(0.0d, 0.0d, MediaSizeUnit.UNKNOWN);
		// Only the text after the last underscore is parsed. Example: "na_letter_8.5x11in" gives
		// "8.5x11in". Names whose size segment itself contains an underscore, such as
		// "x_297_630mm", leave only "630mm". That segment has no "x", so parsing ends at the
		// check further down with unknown dimensions.
		String mediaNamePart = mediaName.substring(nameIndex + 1);

		// find the unit of measure
		String sizeUnit = mediaNamePart.substring(mediaNamePart.length() - 2);
		// Only the last two characters reach forName, so only two-letter unit names can match
		// here, which in practice means "mm" and "in". For "iso_a4_210x297mm" the segment is
		// "210x297mm" and the unit is "mm". A segment shorter than two characters makes the
		// substring call above throw StringIndexOutOfBoundsException.
		MediaSizeUnit unit = MediaSizeUnit.forName(sizeUnit);
		if (unit == MediaSizeUnit.UNKNOWN) return new MediaDimensions(0.0d, 0.0d, MediaSizeUnit.UNKNOWN);

		// This rebuilds the numeric part from the full name, dropping the two unit characters. For
		// "na_letter_8.5x11in" it gives "8.5x11".
		mediaNamePart = mediaName.substring(nameIndex + 1, mediaName.length() - 2);

		// The split is on the first "x". In "297x630" that gives width "297" and length "630". A
		// segment with no "x" returns unknown, as the comment above notes.
		nameIndex = mediaNamePart.indexOf("x");
		if (nameIndex == -1) return new MediaDimensions(0.0d, 0.0d, MediaSizeUnit.UNKNOWN);
		// The width is everything before the first x. An empty part, as in "x11in", fails to parse
		// and stays 0.0.
		String widthString = mediaNamePart.substring(0, nameIndex);
		String lengthString = mediaNamePart.substring(nameIndex + 1);
		// If either number fails to parse, it stays 0.0 while the unit is kept. So "axbmm" yields
		// 0x0 in MM rather than UNKNOWN, and callers cannot treat a known unit as proof that
		// parsing succeeded.
		double width = 0.0d;
		try {
			// The decimal point is parsed directly, so "8.5" gives 8.5 and "235.5" gives 235.5.
			width = Double.parseDouble(widthString);
		} catch (NumberFormatException e) {
		}
		double length = 0.0d;
		try {
			length = Double.parseDouble(lengthString);
		} catch (NumberFormatException e) {
		}

		// This looks up the same sizeUnit text again, so the result equals the unit checked
		// earlier. Tracing "iso_a4_210x297mm" gives width 210.0, length 297.0, unit MM.
		return new MediaDimensions(width, length, MediaSizeUnit.forName(sizeUnit));
	}

	/**
	 * Given a paper size number, get the IPP paper size name.
	 * 
	 * @param num The paper size number.
	 * @return the corresponding IPP paper size name, or null if none.
	 */
	public static String getPaperSizeNameFromNum(int num) {
		// Several codes share one keyword. For example, 1, 2, 18, 54, 75 and 257 all give letter,
		// and 33 and 42 both give ISO B4. The order of case labels within a group does not matter.
		switch (num) {
		case 1:
		case 2:
		case 18:
		case 54:
		case 75:
		case 257:
			return IPPMediaName.IPPMEDIANAME_NA_letter_8p5x11in;
		case 3:
		case 4:
		case 17:
			return IPPMediaName.IPPMEDIANAME_NA_ledger_11x17in;
		case 5:
			return IPPMediaName.IPPMEDIANAME_NA_legal_8p5x14in;
		case 6:
			return IPPMediaName.IPPMEDIANAME_NA_invoice_5p5x8p5in;
		case 7:
			return IPPMediaName.IPPMEDIANAME_NA_executive_7p25x10p5in;
		case 76:
		case 8:
			return IPPMediaName.IPPMEDIANAME_ISO_a3_297x420mm;
		case 9:
		case 10:
		case 55:
		case 77:
			return IPPMediaName.IPPMEDIANAME_ISO_a4_210x297mm;
		case 11:
		case 78:
			return IPPMediaName.IPPMEDIANAME_ISO_a5_148x210mm;
		case 12:
			return IPPMediaName.IPPMEDIANAME_JIS_b4_257x364mm;
		case 13:
			return IPPMediaName.IPPMEDIANAME_JIS_b5_182x257mm;
		case 14:
			return IPPMediaName.IPPMEDIANAME_NA_foolscap_8p5x13in;
		case 15:
			return IPPMediaName.IPPMEDIANAME_NA_quarto_8p5x10p83in;
		case 16:
			return IPPMediaName.IPPMEDIANAME_NA_10x14_10x14in;
		case 19:
			return IPPMediaName.IPPMEDIANAME_NA_number_9_3p875x8p875in;
		case 20:
			return IPPMediaName.IPPMEDIANAME_NA_number_10_4p125x9p5in;
		case 21:
			return IPPMediaName.IPPMEDIANAME_NA_number_11_4p5x10p375in;
		case 22:
			return IPPMediaName.IPPMEDIANAME_NA_number_12_4p75x11in;
		case 23:
			return IPPMediaName.IPPMEDIANAME_NA_number_14_5x11p5in;
		case 24:
			return IPPMediaName.IPPMEDIANAME_NA_c_17x22in;
		case 25:
			return IPPMediaName.IPPMEDIANAME_NA_d_23x34in;
		case 26:
			return IPPMediaName.IPPMEDIANAME_NA_e_34x44in;
		case 27:
			return IPPMediaName.IPPMEDIANAME_ISO_dl_110x220mm;
		case 28:
			return IPPMediaName.IPPMEDIANAME_ISO_c5_162x229mm;
		case 29:
			return IPPMediaName.IPPMEDIANAME_ISO_c3_324x458mm;
		case 30:
			return IPPMediaName.IPPMEDIANAME_ISO_c4_229x324mm;
		case 31:
			return IPPMediaName.IPPMEDIANAME_ISO_c6_114x162mm;
		case 32:
			return IPPMediaName.IPPMEDIANAME_ISO_c6c5_114x229mm;
		case 33:
			return IPPMediaName.IPPMEDIANAME_ISO_b4_250x353mm;
		case 34:
			return IPPMediaName.IPPMEDIANAME_ISO_b5_176x250mm;
		case 35:
		case 83:
			return IPPMediaName.IPPMEDIANAME_ISO_b6_125x176mm;
		case 36:
			return IPPMediaName.IPPMEDIANAME_OM_italian_110x230mm;
		case 37:
			return IPPMediaName.IPPMEDIANAME_NA_monarch_3p875x7p5in;
		case 38:
			return IPPMediaName.IPPMEDIANAME_NA_personal_3p625x6p5in;
		case 39:
			return IPPMediaName.IPPMEDIANAME_NA_fanfold_us_11x14p875in;
		case 40:
			return IPPMediaName.IPPMEDIANAME_NA_fanfold_eur_8p5x12in;
		case 41:
			return IPPMediaName.IPPMEDIANAME_NA_foolscap_8p5x13in;
		case 42:
			return IPPMediaName.IPPMEDIANAME_ISO_b4_250x353mm;
		case 81:
		case 43:
			return IPPMediaName.IPPMEDIANAME_JPN_hagaki_100x148mm;
		case 44:
			return IPPMediaName.IPPMEDIANAME_NA_9x11_9x11in;
		case 45:
			return IPPMediaName.IPPMEDIANAME_NA_10x11_10x11in;
		case 46:
			return IPPMediaName.IPPMEDIANAME_NA_11x15_11x15in;
		case 47:
			return IPPMediaName.IPPMEDIANAME_OM_invite_220x220mm;
		case 48:
		case 49:
			// Codes 48 and 49 leave the switch and reach the final return, so they give null just
			// as unknown codes do.
			break;
		case 50:
		case 56:
			return IPPMediaName.IPPMEDIANAME_NA_letter_extra_9p5x12in;
		case 51:
			return IPPMediaName.IPPMEDIANAME_NA_legal_extra_9p5x15in;
		case 52:
			// This literal is not one of the declared constants, so it is not in the recognized
			// set. As a result getPaperSizeNumFromName returns 0 for this name instead of 52.
			return "na_tabloid-extra_11.69x18in";
		case 53:
			return IPPMediaName.IPPMEDIANAME_ISO_a4_extra_235p5x322p3mm;
		case 57:
			return IPPMediaName.IPPMEDIANAME_NA_super_a_8p94x14in;
		case 58:
			return IPPMediaName.IPPMEDIANAME_NA_b_plus_12x19p17in;
		case 59:
			return IPPMediaName.IPPMEDIANAME_NA_letter_plus_8p5x12p69in;
		case 60:
			return IPPMediaName.IPPMEDIANAME_OM_folio_210x330mm;
		case 61:
			return IPPMediaName.IPPMEDIANAME_ISO_a5_148x210mm;
		case 62:
			return IPPMediaName.IPPMEDIANAME_JIS_b5_182x257mm;
		case 63:
			return IPPMediaName.IPPMEDIANAME_ISO_a3_extra_322x445mm;
		case 64:
			return IPPMediaName.IPPMEDIANAME_ISO_a5_extra_174x235mm;
		case 65:
			return IPPMediaName.IPPMEDIANAME_ISO_b5_extra_201x276mm;
		case 66:
			return IPPMediaName.IPPMEDIANAME_ISO_a2_420x594mm;
		case 67:
			return IPPMediaName.IPPMEDIANAME_ISO_a3_297x420mm;
		case 68:
			return IPPMediaName.IPPMEDIANAME_ISO_a3_extra_322x445mm;
		case 82:
		case 69:
			return IPPMediaName.IPPMEDIANAME_JPN_oufuku_148x200mm;
		case 70:
			return IPPMediaName.IPPMEDIANAME_ISO_a6_105x148mm;
		case 84:
		case 71:
			return IPPMediaName.IPPMEDIANAME_JPN_kahu2_240x332mm;
		case 85:
		case 72:
			return IPPMediaName.IPPMEDIANAME_JPN_kahu3_216x227mm;
		case 86:
		case 73:
			return IPPMediaName.IPPMEDIANAME_JPN_chou3_120x235mm;
		case 87:
		case 74:
			return IPPMediaName.IPPMEDIANAME_JPN_chou4_90x205mm;
		case 89:
		case 88:
			return IPPMediaName.IPPMEDIANAME_JIS_b6_128x182mm;
		case 90:
			return IPPMediaName.IPPMEDIANAME_NA_11x12_11x12in;
		case 92:
		case 91:
			return IPPMediaName.IPPMEDIANAME_JPN_you4_105x235mm;
		case 106:
		case 93:
			return IPPMediaName.IPPMEDIANAME_PRC_16k_146x215mm;
		case 95:
		case 108:
		case 94:
		case 107:
			return IPPMediaName.IPPMEDIANAME_PRC_32k_97x151mm;
		case 109:
		case 96:
			return IPPMediaName.IPPMEDIANAME_PRC_1_102x165mm;
		case 110:
		case 97:
			return IPPMediaName.IPPMEDIANAME_PRC_2_102x176mm;
		case 111:
		case 98:
			return IPPMediaName.IPPMEDIANAME_PRC_3_125x176mm;
		case 112:
		case 99:
			return IPPMediaName.IPPMEDIANAME_PRC_4_110x208mm;
		case 113:
		case 100:
			return IPPMediaName.IPPMEDIANAME_PRC_5_110x220mm;
		case 114:
		case 101:
			return IPPMediaName.IPPMEDIANAME_PRC_6_120x230mm;
		case 115:
		case 102:
			return IPPMediaName.IPPMEDIANAME_PRC_7_160x230mm;
		case 116:
		case 103:
			return IPPMediaName.IPPMEDIANAME_PRC_8_120x309mm;
		case 117:
		case 104:
			return IPPMediaName.IPPMEDIANAME_PRC_9_229x324mm;
		case 118:
		case 105:
			return IPPMediaName.IPPMEDIANAME_PRC_10_324x458mm;
		// Any code without a case, including 0, negatives and values above 118 other than 257,
		// gives null.
		default:
			return null;
		}
		// This is reached only through the break for codes 48 and 49.
		return null;
	}

	/**
	 * Given an IPP paper size name, get the corresponding paper size number, or
	 * return 0 if none.
	 * 
	 * @param mediaName The IPP paper size name.
	 * @return the paper size number, or 0.
	 */
	public static int getPaperSizeNumFromName(String mediaName) {
		// An unrecognized name, including null, returns 0 straight away without the scan.
		// Recognized names that no code maps to, such as "iso_a10_26x37mm", do the full scan and
		// then also return 0.
		if (IPPMediaName.isRecognized(mediaName)) {
			// The loop runs from 1 to 257 inclusive, so code 257 is covered. Because it returns
			// the first match, the smallest code wins: letter gives 1, ISO A3 gives 8 (not 67 or
			// 76), and ISO B4 gives 33 (not 42).
			for (int num = 1; num < 258; num++) {
				// Calling equals on mediaName is safe here, because the recognized check has
				// already ruled out null. Comparing against a null result for an unmapped code
				// simply gives false.
				if (mediaName.equals(getPaperSizeNameFromNum(num))) {
					return num;
				}
			}
		}
		return 0;
	}

	/**
	 * An immutable result of parseMediaName. Width and length are in the stated unit and are not
	 * converted. A failed parse is shown as 0.0 by 0.0 with UNKNOWN, but a known unit can still
	 * come with 0.0 sizes when only the numbers failed to parse.
	 */
	public static class MediaDimensions {
		
		/**
		 * The number before the "x" in the name, for example 8.5 for letter in inches.
		 */
		private final double width;
		/**
		 * The number after the "x" in the name, for example 11 for letter.
		 */
		private final double length;
		private final MediaSizeUnit unit;

		public MediaDimensions(double width, double length, MediaSizeUnit unit) {
			this.width = width;
			this.length = length;
			this.unit = unit;
		}

		public double getWidth() {
			return width;
		}

		public double getLength() {
			return length;
		}

		public MediaSizeUnit getUnit() {
			return unit;
		}

	}

	/**
	 * Enum that represents a unit describing a media size.
	 */
	public enum MediaSizeUnit {
		
		/**
		 * Its factor of 0.0 turns any size multiplied by it into zero. Its name "unk" means
		 * forName("unk") also returns this constant.
		 */
		UNKNOWN("unk", 0.0d),
		/**
		 * This is the base unit of the conversion factors, 10 micrometres, so its factor is 1. Its
		 * name is four characters long, so parseMediaName, which passes only two characters, never
		 * produces it.
		 */
		HUNDREDTH("10um", 1.0d),
		/**
		 * One millimetre is 100 steps of 10 micrometres. For example, 210 mm times 100 gives
		 * 21000.
		 */
		MM("mm", 100.0d),
		/**
		 * One inch is 25.4 mm, which is 2540 steps of 10 micrometres. For example, 8.5 in times
		 * 2540 gives 21590.
		 */
		IN("in", 2540.0d);
		
		/**
		 * This is the short unit text matched by forName and returned by toString, not the enum
		 * constant's own name().
		 */
		private String name;
		/**
		 * Multiplying a size in this unit by the factor gives the same size in 10-micrometre
		 * steps, the HUNDREDTH unit.
		 */
		private double conversionFactor;
		
		private MediaSizeUnit(String name, double conversionFactor) {
			this.name = name;
			this.conversionFactor = conversionFactor;
		}

		@Override
		public String toString() {
			return this.name;
		}
		
		public double getConversionFactor() {
			return this.conversionFactor;
		}
		
		/**
		 * Returns UNKNOWN when nothing matches, never null. A null argument matches nothing,
		 * because equalsIgnoreCase(null) is false.
		 */
		public static MediaSizeUnit forName(String name) {
			for (MediaSizeUnit unit : MediaSizeUnit.values()) {
				// The match ignores case, so "MM", "Mm" and "mm" all give MM.
				if (unit.name.equalsIgnoreCase(name)) {
					return unit;
				}
			}
			return MediaSizeUnit.UNKNOWN;
		}
	}

}
