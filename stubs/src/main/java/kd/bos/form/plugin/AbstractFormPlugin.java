// Stand-in for the host platform: base class of form plug-ins; the host calls its event methods.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** Button keys whose clicks this plug-in receives. */
    public void addClickListeners(String... keys) { for (String k : keys) clickKeys.add(k.toLowerCase()); }
    /** Toolbar/item keys whose item clicks this plug-in receives. */
    public void addItemClickListeners(String... keys) { for (String k : keys) itemClickKeys.add(k.toLowerCase()); }
    public Set<String> getClickKeys() { return clickKeys; }
    public Set<String> getItemClickKeys() { return itemClickKeys; }

    public void initialize() {}
    public void registerListener(EventObject e) {}
    public void preOpenForm(PreOpenFormEventArgs e) {}
    public void afterCreateNewData(EventObject e) {}
    public void beforeBindData(EventObject e) {}
    public void afterBindData(EventObject e) {}
    public void propertyChanged(PropertyChangedArgs e) {}
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {}
    public void afterDoOperation(AfterDoOperationEventArgs args) {}
    public void closedCallBack(ClosedCallBackEvent e) {}
    public void confirmCallBack(MessageBoxClosedEvent e) {}
    public void beforeClosed(BeforeClosedEvent e) {}
    @Override public void beforeClick(BeforeClickEvent evt) {}
    @Override public void click(EventObject evt) {}
    @Override public void beforeItemClick(BeforeItemClickEvent evt) {}
    @Override public void itemClick(ItemClickEvent evt) {}
}
