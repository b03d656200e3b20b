/**
 * Converts text into presentation forms one character at a time. shapeText first merges pairs
 * through replaceLamAlef. Each character that TextUtils.isArabic or isLamAlef accepts then gets a
 * form from its neighbours, looking past diacritics, and shapeChar maps it. Every other character
 * is copied as it is, and no state is kept.
 */
public class ArabicShaper {
	public static final boolean isDualJoining(char c) {
		// True for any character missing from this 14-character list, spaces and Latin letters
		// included; only the listed characters give false.
		return "\u0648\u0632\u0631\u0630\u0621\u062f\u0627\u0625\u0623\u0622\ufef5\ufef7\ufef9\ufefb".indexOf(c) <= -1;
	}

	// Form: 0 initial, 1 medial, 2 final, 3 isolated
	public static final char shapeChar(char c, int form) {
		char shaped = c;
		int index = -1;
		// Looks c up in a 41-character table, and each form string below runs parallel to it, so
		// the same index picks the result. A character outside the table, or a form other than 0
		// to 3, comes back unchanged: shapeChar('A', 1) gives 'A'.
		if ((index = "\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0640\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\ufef5\ufef7\ufef9\ufefb"
				.indexOf(c)) > -1) {
			switch (form) {
			case 0:
				shaped = "\ufe80\ufe81\ufe83\ufe85\ufe87\ufe8b\ufe8d\ufe91\ufe93\ufe97\ufe9b\ufe9f\ufea3\ufea7\ufea9\ufeab\ufead\ufeaf\ufeb3\ufeb7\ufebb\ufebf\ufec3\ufec7\ufecb\ufecf\u0640\ufed3\ufed7\ufedb\ufedf\ufee3\ufee7\ufeeb\ufeed\ufeef\ufef3\ufef5\ufef7\ufef9\ufefb"
						.charAt(index);
				break;
			case 1:
				shaped = "\ufe80\ufe82\ufe84\ufe86\ufe88\ufe8c\ufe8e\ufe92\ufe93\ufe98\ufe9c\ufea0\ufea4\ufea8\ufeaa\ufeac\ufeae\ufeb0\ufeb4\ufeb8\ufebc\ufec0\ufec4\ufec8\ufecc\ufed0\u0640\ufed4\ufed8\ufedc\ufee0\ufee4\ufee8\ufeec\ufeee\ufef0\ufef4\ufef6\ufef8\ufefa\ufefc"
						.charAt(index);
				break;
			case 2:
				shaped = "\ufe80\ufe82\ufe84\ufe86\ufe88\ufe8a\ufe8e\ufe90\ufe94\ufe96\ufe9a\ufe9e\ufea2\ufea6\ufeaa\ufeac\ufeae\ufeb0\ufeb2\ufeb6\ufeba\ufebe\ufec2\ufec6\ufeca\ufece\u0640\ufed2\ufed6\ufeda\ufede\ufee2\ufee6\ufeea\ufeee\ufef0\ufef2\ufef6\ufef8\ufefa\ufefc"
						.charAt(index);
				break;
			case 3:
				shaped = "\ufe80\ufe81\ufe83\ufe85\ufe87\ufe89\ufe8d\ufe8f\ufe93\ufe95\ufe99\ufe9d\ufea1\ufea5\ufea9\ufeab\ufead\ufeaf\ufeb1\ufeb5\ufeb9\ufebd\ufec1\ufec5\ufec9\ufecd\u0640\ufed1\ufed5\ufed9\ufedd\ufee1\ufee5\ufee9\ufeed\ufeef\ufef1\ufef5\ufef7\ufef9\ufefb"
						.charAt(index);
				break;
			}
		}
		return shaped;
	}

	
	public static final String replaceLamAlef(String s) {
		String result = s;
		// Four fixed replacements run in this order, each mapping a two-character pattern to one
		// of the characters isLamAlef accepts. The text can therefore get shorter, and shapeText
		// indexes this replaced text.
		result = TextUtils.replaceWithChar(result, "\u0622\u0644", '\ufef5');
		result = TextUtils.replaceWithChar(result, "\u0623\u0644", '\ufef7');
		result = TextUtils.replaceWithChar(result, "\u0625\u0644", '\ufef9');
		result = TextUtils.replaceWithChar(result, "\u0627\u0644", '\ufefb');
		return result;
	}

	
	public static final boolean isDiacritic(char c) {
		// An inclusive range of 11 code points, 0x064B to 0x0655.
		return c >= '\u064B' && c <= '\u0655';
	}

	
	public static final boolean isLamAlef(char c) {
		return "\ufef5\ufef7\ufef9\ufefb".indexOf(c) > -1;
	}

	
	public static final boolean containsArabic(String s) {
		// Null and empty strings give false.
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (TextUtils.isArabic(s.charAt(i))) {
					return true;
				}
			}

		}
		return false;
	}

	
	public static final String shapeText(String s) {
		// Each character of text adds exactly one character here, so the result is as long as
		// text.
		String result = "";
		String text = replaceLamAlef(s);
		for (int i = 0; i < text.length();) {
			if (!TextUtils.isArabic(text.charAt(i)) && !isLamAlef(text.charAt(i))) {
				result += text.charAt(i);
				i++;
				continue;
			}
			boolean nextArabic = false;
			// Steps forward over diacritics only, so the first non-diacritic decides. Unlike the
			// backward scan, an isLamAlef character ahead does not count, and for the last
			// character the loop never runs.
			for (int j = i; j < text.length() - 1; j++) {
				if (TextUtils.isArabic(text.charAt(j + 1))) {
					nextArabic = true;
					break;
				}
				if (!isDiacritic(text.charAt(j + 1))) {
					break;
				}
			}

			boolean previousArabic = false;
			for (int k = i; k > 0; k--) {
				if (TextUtils.isArabic(text.charAt(k - 1)) || isLamAlef(text.charAt(k - 1))) {
					previousArabic = true;
					break;
				}
				if (!isDiacritic(text.charAt(k - 1))) {
					break;
				}
			}

			// Uses isDualJoining, so this is true when the next non-diacritic character is absent
			// from that list.
			boolean nextDualJoining = false;
			for (int l = i; l < text.length() - 1; l++) {
				if (isDualJoining(text.charAt(l + 1))) {
					nextDualJoining = true;
					break;
				}
				if (!isDiacritic(text.charAt(l + 1))) {
					break;
				}
			}

			// No neighbours give 3; next only gives 2 if nextDualJoining, else 3; previous only
			// gives 0; both give 1 if nextDualJoining, else 0.
			int form;
			if (!nextArabic && !previousArabic) {
				form = 3;
			} else if (nextArabic && !previousArabic) {
				if (!nextDualJoining) {
					form = 3;
				} else {
					form = 2;
				}
			} else if (!nextArabic && previousArabic) {
				form = 0;
			} else if (!nextDualJoining) {
				form = 0;
			} else {
				form = 1;
			}
			// A character outside shapeChar's table, such as a diacritic, comes back unchanged
			// whatever form was chosen.
			result += shapeChar(text.charAt(i), form);
			i++;
		}

		return result;
	}
}
