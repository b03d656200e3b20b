public class LanguageFactory {

	/**
	 * Creates an instance of the specified language.
	 * @param code The running language's code to instantiate.
	 * @return An instance of the desired language.
	 */
	public final Language createLanguage(final int code) {
	    // Code 1 is Hebrew, 2 Arabic and 3 Russian; any other code falls back to English.
	    switch (code) {
		case 1:
			return new Hebrew();
			
			case 3:
				return new Russian();

			case 2:
				return new Arabic();
	    }
	    return new English();
	}
}
