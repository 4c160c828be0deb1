// Stand-in for the host platform (kd.bos): the current language.
package kd.bos.lang;

/** Languages; the current one is zh_CN. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
