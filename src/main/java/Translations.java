public abstract class Translations {

    public String[] fromKeys = null;
    public String[] toValues = null;
    
    public final String translate(final String text) {

        String translated = text.replace('\u0001', ' ').trim();

        if(fromKeys != null && toValues != null) {
            try {

                int length = fromKeys.length;
                
                if(length > 0 && length == toValues.length) {
                    for(int i = 0; i < length; i++) {
                        if(fromKeys[i] != null && fromKeys[i].equals(text)) {
                            translated = toValues[i];
                            break;
                        }
                    }                
                }
                
                if(!AppState.isRegistered()) {
                    if(text.equals("0")) {
                        translated = "MoBACKUP";
                    }
                }
            } catch (Exception e) {
            }
        }
        
        if(translated == null) {
            translated = "";
        }
        
        return translated;
    }
    
    public final String supportedLanguages() {
        String languages = "";
        
        if(classExists("English") || classExists("appdata.languages.English")) {
            languages += "EN;";
        }
        if(classExists("Hebrew") || classExists("appdata.languages.Hebrew")) {
            languages += "HE;";
        }
        if(classExists("Arabic") || classExists("appdata.languages.Arabic")) {
            languages += "AR;";
        }
        if(classExists("Russian") || classExists("appdata.languages.Russian")) {
            languages += "RU;";
        }
        if(classExists("France") || classExists("appdata.languages.France")) {
            languages += "FR;";
        }
        if(classExists("Flemish") || classExists("appdata.languages.Flemish")) {
            languages += "NL;";
        }
        
        return languages;
    }
    
    public final boolean classExists(String className) {
        boolean result = false;
        
        try {
            Class.forName(className);
            result = true;
        } catch (Exception e) {
        }
        
        return result;
    }

    public final String translateShort(String text) {
        String s = translate(text);
        return (s.equals("Previous")) ? s.substring(0, 4) : s;
    }
    
}
