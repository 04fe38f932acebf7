// Stand-in for the host platform's resource texts: gives the default text with {0}, {1}, ... filled.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /**
     * Ignores resourceId and project; the platform finds translations by them.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text.replace("'", "''")).format(args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
