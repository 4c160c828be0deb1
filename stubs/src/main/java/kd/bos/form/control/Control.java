// Stand-in for the host platform (kd.bos): a control on a form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control: its key, the view it belongs to, and the listeners added to it, kept by listener
 * type for the form engine to fire.
 */
public class Control {

    private String key;
    private IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    protected void addListener(Class<?> type, Object listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** The listeners added as this type, in the order they were added. */
    @SuppressWarnings("unchecked")
    public <L> List<L> getListeners(Class<L> type) {
        List<Object> list = listeners.get(type);
        return list == null ? Collections.<L>emptyList() : (List<L>) Collections.unmodifiableList(list);
    }
}
