// Stand-in for the host platform (kd.bos): the resource (translation) manager.
package kd.bos.dataentity.resource;

/** Returns the given text; with arguments, the text formatted with them. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
