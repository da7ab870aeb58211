package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: returns the given text, unformatted. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return text;
    }
}
