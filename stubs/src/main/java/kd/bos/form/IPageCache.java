// Stand-in for the host platform (kd.bos): the page cache of a form view.
package kd.bos.form;

/** String values kept with a page for as long as it is open. */
public interface IPageCache {

    String get(String key);

    /** Puts a value; a null value removes the key. */
    void put(String key, String value);

    void remove(String key);
}
