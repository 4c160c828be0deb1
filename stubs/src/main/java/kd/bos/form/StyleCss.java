// Stand-in for the host platform (kd.bos): the size of a form shown inline.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A display option; no effect here. */
    public void setWidth(String width) {
    }

    /** A display option; no effect here. */
    public void setHeight(String height) {
    }
}
