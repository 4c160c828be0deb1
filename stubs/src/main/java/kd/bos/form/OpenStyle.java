// Stand-in for the host platform (kd.bos): where and how a form opens.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType = ShowType.MainNewTabPage;
    /** The container a form shown {@link ShowType#InContainer} goes into. */
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /** A display option; no effect here. */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
