// Stand-in for the host platform (kd.bos): a form plug-in as the host sees it.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** A plug-in attached to a form view; the host gives it its view before any event. */
public interface IFormPlugin {

    IFormView getView();

    void setView(IFormView view);
}
