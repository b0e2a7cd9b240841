// Stand-in for the host platform: a form shown by the console host (the view its plug-ins see).
// Forms with metadata run their plug-ins; other form ids open as placeholders that record their
// parameters and list the rows of their entity that pass their filter.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.SearchFilters;
import kd.bos.orm.query.QFilter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostView implements IFormView {
    private final ConsoleHost host;
    private final FormMeta meta;
    private final FormShowParameter param;
    private final HostView parent;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final HostModel model;
    private final String placeholderEntity;
    private DynamicObject[] placeholderRows = new DynamicObject[0];
    private Object returnData;
    private boolean open;
    private boolean closing;
    private boolean bound, rebinding;

    HostView(ConsoleHost host, FormMeta meta, FormShowParameter param, HostView parent) {
        this.host = host;
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.model = new HostModel(this, meta);
        if (meta != null) {
            createControls();
            placeholderEntity = null;
        } else {
            placeholderEntity = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        }
    }

    // ---------------------------------------------------------------- building

    private void createControls() {
        for (FormMeta.ControlMeta c : meta.controls.values()) {
            Control control = newControl(c);
            put(control, c.key, c.type);
            if (control instanceof Tab) {
                Tab tab = (Tab) control;
                JSONArray pages = c.spec.getJSONArray("pages");
                if (pages != null) {
                    for (Object p : pages) tab.getPages().add(String.valueOf(p));
                }
                String active = c.spec.getString("active");
                tab.initCurrentTab(active != null ? active : tab.getPages().isEmpty() ? null : tab.getPages().get(0));
            }
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Tab) {
                for (String page : ((Tab) c).getPages()) {
                    if (!controls.containsKey(page.toLowerCase())) put(new TabPage(), page, "TabPage");
                }
            }
        }
        List<FormMeta.FieldMeta> all = new ArrayList<>(meta.fields.values());
        for (FormMeta.EntryMeta e : meta.entries.values()) all.addAll(e.fields.values());
        for (FormMeta.FieldMeta f : all) {
            if (controls.containsKey(f.key.toLowerCase())) continue;
            Control c;
            if (f.isBasedata()) {
                BasedataEdit b = new BasedataEdit();
                b.setEntityId(f.entity);
                c = b;
            } else if ("combo".equals(f.type)) {
                ComboEdit combo = new ComboEdit();
                List<ComboItem> items = new ArrayList<>();
                if (f.items != null) {
                    for (Object o : f.items) {
                        JSONObject j = (JSONObject) o;
                        ComboItem item = new ComboItem(new LocaleString(j.getString("caption")), j.getString("value"));
                        item.setId(j.getString("value"));
                        items.add(item);
                    }
                }
                combo.getComboItems().addAll(items);
                c = combo;
            } else {
                c = new FieldEdit();
            }
            put(c, f.key, f.type);
        }
        for (FormMeta.EntryMeta e : meta.entries.values()) {
            if (!controls.containsKey(e.key.toLowerCase())) put(new EntryGrid(), e.key, "EntryGrid");
        }
    }

    private Control newControl(FormMeta.ControlMeta c) {
        JSONObject s = c.spec;
        switch (c.type) {
            case "Label": {
                Label l = new Label();
                l.initText(s.getString("text"));
                return l;
            }
            case "Button": {
                Button b = new Button();
                b.setOperationKey(s.getString("op"));
                return b;
            }
            case "Toolbar": {
                Toolbar t = new Toolbar();
                readItems(s.get("items"), t.getItems());
                return t;
            }
            case "Tab": return new Tab();
            case "TabPage": {
                TabPage p = new TabPage();
                p.initText(s.getString("text"));
                return p;
            }
            case "BillList": {
                BillList l = new BillList();
                l.setEntityId(s.getString("entity") != null ? s.getString("entity") : meta.entity);
                if (s.getInteger("pageSize") != null) l.setPageSize(s.getInteger("pageSize"));
                l.setOrderBy(s.getString("orderBy"));
                JSONArray cols = s.getJSONArray("columns");
                if (cols != null) {
                    for (Object o : cols) {
                        ListColumn col = new ListColumn();
                        String key = o instanceof JSONObject ? ((JSONObject) o).getString("key") : String.valueOf(o);
                        String caption = o instanceof JSONObject ? ((JSONObject) o).getString("caption") : null;
                        col.setKey(key);
                        col.setListFieldKey(key);
                        col.setFieldName(key);
                        col.setCaption(new LocaleString(caption == null ? key : caption));
                        l.getMetaColumns().add(col);
                    }
                }
                return l;
            }
            case "EntryGrid": return new EntryGrid();
            case "CardEntry": return new CardEntry();
            case "FilterContainer": {
                FilterContainer f = new FilterContainer();
                f.setListKey(s.getString("list"));
                return f;
            }
            case "SplitContainer": return new SplitContainer();
            case "BasedataEdit": {
                BasedataEdit b = new BasedataEdit();
                b.setEntityId(s.getString("entity"));
                return b;
            }
            case "ComboEdit": return new ComboEdit();
            case "FieldEdit": return new FieldEdit();
            case "Control": return new Control();
            default: return new Container();
        }
    }

    private static void readItems(Object items, Map<String, String> into) {
        if (items instanceof JSONObject) {
            JSONObject j = (JSONObject) items;
            for (String k : j.keySet()) {
                Object v = j.get(k);
                String op = v instanceof JSONObject ? ((JSONObject) v).getString("op") : v == null ? null : String.valueOf(v);
                into.put(k, op);
            }
        } else if (items instanceof JSONArray) {
            for (Object o : (JSONArray) items) into.put(String.valueOf(o), null);
        }
    }

    private void put(Control c, String key, String type) {
        c.setKey(key);
        c.setType(type);
        c.setView(this);
        controls.put(key.toLowerCase(), c);
    }

    /** Adds a control made at run time (Container.addControls). */
    public void addControl(Control c) {
        c.setView(this);
        controls.put(c.getKey().toLowerCase(), c);
    }

    // ---------------------------------------------------------------- opening and closing

    /** Runs the opening events; false when a plug-in cancelled preOpenForm. */
    boolean open() {
        if (meta == null) {
            host.push(this);
            open = true;
            emit("form opened: " + describeOpen() + " (placeholder)");
            listPlaceholderRows();
            return true;
        }
        for (String className : meta.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create plug-in " + className + " of form " + getFormId() + ": " + e, e);
            }
        }
        BillList mainList = getMainList();
        if (param instanceof ListShowParameter && mainList != null) {
            ListShowParameter lp = (ListShowParameter) param;
            mainList.setFilterParameter(lp.getListFilterParameter());
            if (mainList.getEntityId() == null) mainList.setEntityId(lp.getBillFormId());
        }
        EventObject ev = new EventObject(this);
        for (AbstractFormPlugin p : plugins) p.initialize();
        for (AbstractFormPlugin p : plugins) p.registerListener(ev);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        for (AbstractFormPlugin p : plugins) p.preOpenForm(pre);
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null && !pre.getCancelMessage().isEmpty()) emit("message: " + pre.getCancelMessage());
            emit("form not opened: " + getFormId());
            return false;
        }
        host.push(this);
        open = true;
        emit("form opened: " + describeOpen());
        for (AbstractFormPlugin p : plugins) p.afterCreateNewData(ev);
        for (AbstractFormPlugin p : plugins) p.beforeBindData(ev);
        bindLists();
        packageEntries();
        for (AbstractFormPlugin p : plugins) p.afterBindData(ev);
        bound = true;
        return true;
    }

    private String describeOpen() {
        StringBuilder sb = new StringBuilder(getFormId()).append(" page=").append(getPageId());
        sb.append(" show=").append(param.getOpenStyle().getShowType());
        if (param.getCaption() != null) sb.append(" caption=").append(param.getCaption());
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) param;
            sb.append(" entity=").append(lp.getBillFormId());
            if (lp.isMultiSelect()) sb.append(" multi");
            List<QFilter> filters = lp.getListFilterParameter().getAllFilters();
            if (!filters.isEmpty()) sb.append(" filter=").append(filters);
        }
        if (param.getStatus() != null && param.getStatus() != kd.bos.bill.OperationStatus.ADDNEW) sb.append(" status=").append(param.getStatus());
        if (!param.getCustomParams().isEmpty()) sb.append(" params=").append(render(param.getCustomParams()));
        if (param.getCloseCallBack() != null) sb.append(" callback=").append(param.getCloseCallBack().getActionId());
        return sb.toString();
    }

    private void listPlaceholderRows() {
        if (placeholderEntity == null) return;
        EntityInfo info = EntityInfo.of(placeholderEntity);
        if (info == null) return;
        List<QFilter> filters = param instanceof ListShowParameter
                ? ((ListShowParameter) param).getListFilterParameter().getAllFilters() : new ArrayList<>();
        List<String> props = new ArrayList<>();
        props.add(info.getPk());
        for (String f : Arrays.asList("number", "name")) if (info.hasField(f)) props.add(f);
        String orderBy = param instanceof ListShowParameter ? ((ListShowParameter) param).getListFilterParameter().getOrderBy() : null;
        DynamicObject[] rows = BusinessDataServiceHelper.load(placeholderEntity, String.join(",", props),
                filters.toArray(new QFilter[0]), orderBy);
        placeholderRows = rows == null ? new DynamicObject[0] : rows;
        emit("list rows: " + getFormId() + " " + placeholderRows.length + " of " + placeholderRows.length);
        for (int i = 0; i < placeholderRows.length; i++) {
            StringBuilder sb = new StringBuilder("  ").append(getFormId()).append(" row ").append(i).append(": ")
                    .append(render(placeholderRows[i].getPkValue()));
            for (String p : props.subList(1, props.size())) sb.append(" | ").append(p).append('=').append(render(placeholderRows[i].get(p)));
            emit(sb.toString());
        }
    }

    @Override
    public void close() {
        if (!open || closing) return;
        closing = true;
        try {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            for (AbstractFormPlugin p : plugins) p.beforeClosed(e);
            if (e.isCancel()) {
                emit("form not closed: " + getFormId());
                return;
            }
            open = false;
            host.remove(this);
            emit("form closed: " + getFormId());
            if (param.getCloseCallBack() != null) {
                Object target = param.getCloseCallBack().getPlugin();
                kd.bos.form.events.ClosedCallBackEvent ce =
                        new kd.bos.form.events.ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
                if (target instanceof F7Target) {
                    ((F7Target) target).closed(ce);
                } else if (target instanceof AbstractFormPlugin) {
                    AbstractFormPlugin p = (AbstractFormPlugin) target;
                    if (p.getView() instanceof HostView && ((HostView) p.getView()).open) p.closedCallBack(ce);
                }
            }
        } finally {
            closing = false;
        }
    }

    /** F7 picker opened by the host for a basedata field: the returned row becomes the field's value. */
    static final class F7Target {
        final HostView view;
        final String fieldKey;
        F7Target(HostView view, String fieldKey) { this.view = view; this.fieldKey = fieldKey; }
        void closed(kd.bos.form.events.ClosedCallBackEvent e) {
            Object data = e.getReturnData();
            if (view.open && data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                view.getModel().setValue(fieldKey, ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue());
            }
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override public String getPageId() { return param.getPageId(); }
    @Override public String getFormId() { return param.getFormId(); }
    @Override public FormShowParameter getFormShowParameter() { return param; }
    @Override public IDataModel getModel() { return model; }
    @Override public IPageCache getPageCache() { return pageCache; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getView(String pageId) { return host.findView(pageId); }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) return (T) pageCache;
        if (type == IClientViewProxy.class) {
            // This stub's client proxy only prints the action name and its parameter as a line,
            // unlike the platform, which sends the action to the client.
            IClientViewProxy proxy = (name, p) -> emit(("download".equals(name) ? "download: " : "client action: " + name + " ") + render(p));
            return (T) proxy;
        }
        // Any service type other than IPageCache and IClientViewProxy gives null in this stub,
        // unlike the platform's view, which supplies further services.
        return null;
    }

    @Override
    public void showForm(FormShowParameter parameter) { host.showForm(parameter, this); }
    /**
     * The notifications and messages below only print a line instead of showing anything in a
     * client.
     */
    @Override public void showTipNotification(String msg) { emit("tip: " + msg); }
    /**
     * The delay argument is ignored in this stub.
     */
    @Override public void showTipNotification(String msg, int delay) { emit("tip: " + msg); }
    @Override public void showErrorNotification(String msg) { emit("error: " + msg); }
    @Override public void showSuccessNotification(String msg) { emit("success: " + msg); }
    @Override public void showSuccessNotification(String msg, int delay) { emit("success: " + msg); }
    @Override public void showMessage(String msg) { emit("message: " + msg); }
    @Override public void showConfirm(String msg, MessageBoxOptions options) { showConfirm(msg, options, null); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        emit("confirm: " + msg + " [" + options + (listener == null ? "" : " " + listener.getCallBackId()) + "]");
        // This stub only prints the question and records the listener as the host's pending
        // confirmation, unlike the platform, which shows a message box. The answer arrives later
        // through answer(), which passes it to every plug-in's confirmCallBack.
        host.setPendingConfirm(this, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        boolean v = visible == null || visible;
        for (String k : keys) {
            // Visibility is only recorded here, for isVisible and describe, and printed, unlike
            // the platform, which hides or shows the control in the client.
            visibility.put(k.toLowerCase(), v);
        }
        emit("visibility: " + String.join(", ", keys) + " " + (v ? "shown" : "hidden"));
    }

    public boolean isVisible(String key) {
        Boolean v = visibility.get(key.toLowerCase());
        return v == null || v;
    }

    @Override
    public void updateView() {
        packageEntries();
        if (!bound || rebinding) return;
        rebinding = true;
        try {
            bindLists();
            EventObject ev = new EventObject(this);
            for (AbstractFormPlugin p : plugins) p.afterBindData(ev);
        } finally {
            rebinding = false;
        }
    }

    @Override
    public void updateView(String key) {
        Control c = getControl(key);
        if (c instanceof EntryGrid) packageEntry((EntryGrid) c);
    }

    @Override public void returnDataToParent(Object data) { returnData = data; }
    @Override public void activate() { host.moveToTop(this); emit("form activated: " + getFormId() + " page=" + getPageId()); }
    /**
     * This stub's sendFormAction does nothing, unlike the platform, which passes the other view's
     * pending actions to the client.
     */
    @Override public void sendFormAction(IFormView view) {}

    @Override
    public String toString() { return "HostView{" + getFormId() + ", page=" + getPageId() + "}"; }

    // ---------------------------------------------------------------- events

    public void emit(String line) { host.emit(line); }

    void firePropertyChanged(String key) {
        PropertyChangedArgs e = new PropertyChangedArgs(this, key);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) p.propertyChanged(e);
    }

    private void bindLists() {
        for (Control c : new ArrayList<>(controls.values())) if (c instanceof BillList) bindList((BillList) c);
    }

    private void packageEntries() {
        for (Control c : new ArrayList<>(controls.values())) if (c instanceof EntryGrid) packageEntry((EntryGrid) c);
    }

    private void packageEntry(EntryGrid grid) {
        if (grid.getPackageDataListeners().isEmpty() || !model.entryKeys().stream().anyMatch(k -> k.equalsIgnoreCase(grid.getKey()))) return;
        List<DynamicObject> rows = model.entryRows(grid.getKey());
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent e = new PackageDataEvent(grid, rows.get(i));
            for (Consumer<PackageDataEvent> l : grid.getPackageDataListeners()) l.accept(e);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) if (p instanceof AbstractListPlugin) out.add((AbstractListPlugin) p);
        return out;
    }

    /** The form's main list: metadata "mainList", else the first BillList. */
    public BillList getMainList() {
        if (meta != null && meta.mainList != null && getControl(meta.mainList) instanceof BillList) return getControl(meta.mainList);
        for (Control c : controls.values()) if (c instanceof BillList) return (BillList) c;
        return null;
    }

    /** Binds a list: provider, columns, filters, data, packageData, after-bind listeners. */
    public void bindList(BillList list) {
        boolean main = list == getMainList();
        List<AbstractListPlugin> lp = main ? listPlugins() : new ArrayList<>();
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(list);
        for (AbstractListPlugin p : lp) p.beforeCreateListDataProvider(pa);
        for (CreateListDataProviderListener l : new ArrayList<>(list.getCreateListDataProviderListeners())) l.createListDataProvider(pa);
        ListDataProvider provider = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();

        List<IListColumn> columns = new ArrayList<>();
        for (ListColumn m : list.getMetaColumns()) {
            ListColumn c = new ListColumn();
            c.setKey(m.getKey());
            c.setListFieldKey(m.getListFieldKey());
            c.setFieldName(m.getFieldName());
            c.setCaption(m.getCaption());
            columns.add(c);
        }
        BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(list, columns);
        for (AbstractListPlugin p : lp) p.beforeCreateListColumns(ca);
        for (CreateListColumnsListener l : new ArrayList<>(list.getCreateListColumnsListeners())) l.createListColumns(ca);

        List<QFilter> filters = new ArrayList<>(list.getFilterParameter().getAllFilters());
        filters.addAll(list.getPanelFilters());
        if (list.getSearchFilter() != null) filters.add(list.getSearchFilter());
        SetFilterEvent fe = new SetFilterEvent(list, filters);
        for (AbstractListPlugin p : lp) p.setFilter(fe);

        provider.setEntityId(list.getEntityId());
        provider.setQFilters(fe.getQFilters());
        if (provider.getOrderByExpr() == null) {
            String order = list.getFilterParameter().getOrderBy() != null ? list.getFilterParameter().getOrderBy() : list.getOrderBy();
            provider.setOrderByExpr(order);
        }
        List<String> fields = new ArrayList<>();
        for (IListColumn c : columns) if (c.getListFieldKey() != null) fields.add(c.getListFieldKey());
        provider.setListFields(fields);

        int start = (list.getPageIndex() - 1) * list.getPageSize();
        DynamicObjectCollection rows = provider.getData(start, list.getPageSize());
        if (rows == null) rows = new DynamicObjectCollection();
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent e = new PackageDataEvent(list, rows.get(i));
            for (AbstractListPlugin p : lp) p.packageData(e);
        }
        int count;
        try {
            count = provider.getDataCount();
        } catch (RuntimeException e) {
            count = rows.size();
        }
        list.bound(columns, rows, count);
        emit("list rows: " + list.getKey() + " " + rows.size() + " of " + count);
        for (int i = 0; i < rows.size(); i++) emit("  " + list.getKey() + " row " + i + ": " + describeRow(list, rows.get(i)));
        AfterBindDataEvent ae = new AfterBindDataEvent(list);
        for (AfterBindDataListener l : new ArrayList<>(list.getAfterBindDataListeners())) l.afterBindData(ae);
    }

    String describeRow(BillList list, DynamicObject row) {
        StringBuilder sb = new StringBuilder(render(rowKey(list, row)));
        for (IListColumn c : list.getColumns()) {
            sb.append(" | ").append(c.getListFieldKey()).append('=').append(render(row.get(c.getListFieldKey())));
        }
        return sb.toString();
    }

    /** Key of a list row, typed as the list entity's key. */
    public Object rowKey(BillList list, DynamicObject row) {
        EntityInfo info = EntityInfo.of(list.getEntityId());
        Object pk = row.getPkValue();
        if (pk == null && info != null) pk = row.get(info.getPk());
        if (pk == null) pk = row.get("id");
        return info == null ? pk : info.toKey(pk);
    }

    private ListSelectedRow selectedRow(BillList list, String pkText) {
        return new ListSelectedRow(EntityInfo.key(list.getEntityId(), pkText));
    }

    // ---------------------------------------------------------------- user actions (host commands)

    Control need(String key) {
        Control c = getControl(key);
        if (c == null) throw new IllegalArgumentException("form " + getFormId() + " has no control '" + key + "'");
        return c;
    }

    public void click(String key) {
        Control c = getControl(key);
        List<ClickListener> targets = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) if (p.getClickKeys().contains(key.toLowerCase())) targets.add(p);
        if (c == null && targets.isEmpty()) throw new IllegalArgumentException("form " + getFormId() + " has no control '" + key + "'");
        if (c == null) {
            Button b = new Button();
            put(b, key, "Button");
            c = b;
        }
        BeforeClickEvent be = new BeforeClickEvent(c);
        for (ClickListener l : targets) l.beforeClick(be);
        if (be.isCancel()) return;
        EventObject ev = new EventObject(c);
        for (ClickListener l : targets) l.click(ev);
        if (c instanceof Button && ((Button) c).getOperationKey() != null) runOperation(((Button) c).getOperationKey());
    }

    public void itemClick(String itemKey, String containerKey) {
        Control container = containerKey == null ? null : need(containerKey);
        if (container == null) {
            for (Control c : controls.values()) {
                if (c instanceof Toolbar && ((Toolbar) c).getItems().containsKey(itemKey)) { container = c; break; }
            }
        }
        if (container == null) container = getControl("toolbarap");
        String containerName = container == null ? "toolbarap" : container.getKey();
        String op = container instanceof Toolbar ? ((Toolbar) container).getItems().get(itemKey) : null;
        if (op == null && container != null && meta != null && meta.controls.containsKey(container.getKey())) {
            Map<String, String> items = new LinkedHashMap<>();
            readItems(meta.controls.get(container.getKey()).spec.get("items"), items);
            op = items.get(itemKey);
        }
        String opKey = op != null ? op : itemKey;
        List<ItemClickListener> targets = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p.getItemClickKeys().contains(containerName.toLowerCase()) || p.getItemClickKeys().contains(itemKey.toLowerCase())
                    || (p instanceof AbstractListPlugin && "toolbarap".equalsIgnoreCase(containerName))) {
                targets.add(p);
            }
        }
        if (container != null) targets.addAll(container.getItemClickListeners());
        Object source = container != null ? container : this;
        BeforeItemClickEvent be = new BeforeItemClickEvent(source);
        for (ItemClickListener l : targets) l.beforeItemClick(be);
        if (be.isCancel()) return;
        ItemClickEvent ev = new ItemClickEvent(source, itemKey, opKey);
        for (ItemClickListener l : targets) l.itemClick(ev);
        if (op != null) runOperation(op);
    }

    public OperationResult runOperation(String key) {
        FormMeta.OpMeta op = meta == null ? null : meta.operations.get(key);
        String type = op != null ? op.type : ("refresh".equals(key) || "close".equals(key) ? key : null);
        if (type == null) {
            emit("error: operation '" + key + "' is not in the metadata of " + getFormId());
            return null;
        }
        BillList main = getMainList();
        FormOperate operate = new FormOperate(key, main == null ? null : main.getSelectedRows());
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) p.beforeDoOperation(be);
        if (be.isCancel()) {
            emit("operation: " + key + " cancelled" + (be.getCancelMessage() == null ? "" : " (" + be.getCancelMessage() + ")"));
            return null;
        }
        OperationResult result = new OperationResult();
        try {
            switch (type) {
                case "save": {
                    DynamicObject data = model.getDataEntity();
                    if (meta == null || !meta.isBill()) throw new IllegalStateException("form " + getFormId() + " is not a bill form");
                    // This stub's save calls SaveServiceHelper.save on the model's object
                    // directly, without the operation plug-ins and validators that the platform's
                    // save operation runs.
                    SaveServiceHelper.save(new DynamicObject[] {data});
                    result.getSuccessPkIds().add(data.getPkValue());
                    emit("success: saved " + meta.entity + " " + render(data.getPkValue()));
                    break;
                }
                case "enable": {
                    String entity = main == null ? null : main.getEntityId();
                    List<Object> keys = Arrays.asList(operate.getListSelectedData().getPrimaryKeyValues());
                    if (entity == null || keys.isEmpty()) throw new IllegalStateException("no rows selected");
                    EntityInfo info = EntityInfo.of(entity);
                    String pk = info == null ? "id" : info.getPk();
                    DynamicObject[] objs = BusinessDataServiceHelper.load(entity, pk + "," + op.field,
                            new QFilter[] {new QFilter(pk, "in", keys)});
                    for (DynamicObject o : objs) o.set(op.field, op.value);
                    SaveServiceHelper.save(objs);
                    for (DynamicObject o : objs) result.getSuccessPkIds().add(o.getPkValue());
                    result.setBillCount(keys.size());
                    emit("success: " + op.field + " = " + op.value + " on " + objs.length + " rows of " + entity);
                    break;
                }
                case "refresh":
                    for (Control c : new ArrayList<>(controls.values())) if (c instanceof BillList) ((BillList) c).refresh();
                    break;
                case "close":
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            emit("error: operation " + key + " failed: " + e);
        }
        emit("operation: " + key + (result.isSuccess() ? " done" : " failed"));
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) p.afterDoOperation(ae);
        if (result.isSuccess() && "enable".equals(type) && main != null) main.refresh();
        if ("close".equals(type)) close();
        return result;
    }

    public void select(String listKey, List<String> pks) {
        BillList list = needList(listKey);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String pk : pks) rows.add(selectedRow(list, pk));
        list.setSelectedRows(rows);
        emit("selection: " + list.getKey() + " = " + rows);
    }

    private BillList needList(String key) { return need(key, BillList.class, "a list"); }

    private <T extends Control> T need(String key, Class<T> type, String what) {
        Control c = need(key);
        if (!type.isInstance(c)) throw new IllegalArgumentException(key + " is not " + what);
        return type.cast(c);
    }

    public void rowClick(String key, String pkOrRow) {
        Control c = need(key);
        if (c instanceof BillList) {
            BillList list = (BillList) c;
            ListSelectedRow row = selectedRow(list, pkOrRow);
            ListSelectedRowCollection sel = new ListSelectedRowCollection();
            sel.add(row);
            list.setSelectedRows(sel);
            emit("selection: " + list.getKey() + " = " + sel);
            ListRowClickEvent e = new ListRowClickEvent(list, row);
            if (list == getMainList()) for (AbstractListPlugin p : listPlugins()) p.listRowClick(e);
            for (ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) l.listRowClick(e);
        } else if (c instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) c;
            int row = Integer.parseInt(pkOrRow.trim());
            RowClickEvent e = new RowClickEvent(grid, row);
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) l.entryRowClick(e);
        } else {
            throw new IllegalArgumentException(key + " is neither a list nor an entry");
        }
    }

    public void link(String listKey, String pk) {
        BillList list = needList(listKey);
        ListSelectedRow row = selectedRow(list, pk);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(list, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        if (list == getMainList()) for (AbstractListPlugin p : listPlugins()) p.billListHyperLinkClick(args);
        if (!args.isCancel() && list.getEntityId() != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(list.getEntityId());
            fsp.setCustomParam("pkId", row.getPrimaryKeyValue());
            showForm(fsp);
        }
    }

    public void setFieldText(String field, String text) {
        FormMeta.FieldMeta f = meta == null ? null : meta.field(field);
        Object value = text;
        if ("null".equals(text)) value = null;
        else if (f != null) {
            switch (FormMeta.ormType(f.type)) {
                case "boolean": value = Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text)); break;
                case "int": value = Integer.valueOf(text); break;
                case "long": value = Long.valueOf(text); break;
                case "decimal": value = new java.math.BigDecimal(text); break;
                default: break;
            }
        }
        model.setValue(field, value);
    }

    public void tab(String tabKey, String pageKey) {
        need(tabKey, Tab.class, "a tab").activeTab(pageKey);
    }

    public void search(String key, String fieldsCsv, String text) {
        Control c = need(key);
        BillList list;
        if (c instanceof FilterContainer) {
            FilterContainer fc = (FilterContainer) c;
            Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
            if (text != null && !text.isEmpty()) {
                Map<String, List<Object>> one = new LinkedHashMap<>();
                one.put("FieldName", new ArrayList<>(Arrays.asList((Object[]) fieldsCsv.split(","))));
                one.put("Value", new ArrayList<>(List.of(text)));
                List<Map<String, List<Object>>> fast = new ArrayList<>();
                fast.add(one);
                values.put("fastfilter", fast);
            }
            SearchClickEvent e = new SearchClickEvent(fc, values);
            for (SearchClickListener l : new ArrayList<>(fc.getSearchClickListeners())) l.click(e);
            list = fc.getListKey() != null ? needList(fc.getListKey()) : getMainList();
        } else if (c instanceof BillList) {
            list = (BillList) c;
        } else {
            throw new IllegalArgumentException(key + " is neither a filter container nor a list");
        }
        if (list != null) {
            list.setSearchFilter(text == null || text.isEmpty() ? null : SearchFilters.searchFilter(fieldsCsv, text));
            list.setPageIndex(1);
            list.refresh();
        }
    }

    public void filter(String listKey, String field, String cp, Object value) {
        BillList list = needList(listKey);
        if ("clear".equalsIgnoreCase(field)) list.getPanelFilters().clear();
        else list.getPanelFilters().add(new QFilter(field, cp, value));
        list.setPageIndex(1);
        list.refresh();
    }

    public void f7(String fieldKey) {
        BasedataEdit edit = need(fieldKey, BasedataEdit.class, "a basedata field");
        ListShowParameter lsp = ShowFormHelper.createShowListForm(edit.getEntityId(), false);
        lsp.setCloseCallBack(new kd.bos.form.CloseCallBack(new F7Target(this, fieldKey), fieldKey));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) l.beforeF7Select(e);
        if (e.isCancel()) return;
        FormShowParameter p = e.getFormShowParameter();
        if (p.getCloseCallBack() == null) p.setCloseCallBack(lsp.getCloseCallBack());
        showForm(p);
    }

    /** Answer to a confirmation box raised by this view. */
    void answer(ConfirmCallBackListener listener, MessageBoxResult result) {
        if (listener == null) return;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) p.confirmCallBack(e);
    }

    /** Keys typed for what this (placeholder) form lists. */
    ListSelectedRowCollection rowsOf(List<String> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        BillList main = getMainList();
        String entity = placeholderEntity != null ? placeholderEntity : main != null ? main.getEntityId() : null;
        for (String pk : pks) rows.add(new ListSelectedRow(EntityInfo.key(entity, pk)));
        return rows;
    }

    // ---------------------------------------------------------------- show

    List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("form: " + getFormId() + " page=" + getPageId() + (meta == null ? " (placeholder)" : "")
                + (param.getCaption() == null ? "" : " caption=" + param.getCaption()));
        if (meta == null) {
            out.add("  params: " + render(param.getCustomParams()));
            for (int i = 0; i < placeholderRows.length; i++) {
                out.add("  row " + i + ": " + render(placeholderRows[i].getPkValue()) + " " + render(placeholderRows[i]));
            }
            return out;
        }
        for (FormMeta.FieldMeta f : meta.fields.values()) {
            out.add("  field " + f.key + " = " + render(model.getValue(f.key)));
        }
        DynamicObject data = model.getDataEntity();
        for (String held : data.getHeldNames()) {
            if (meta.field(held) == null) out.add("  field " + held + " = " + render(data.get(held)));
        }
        for (Control c : controls.values()) {
            String hidden = isVisible(c.getKey()) ? "" : " (hidden)";
            if (c instanceof Label) out.add("  label " + c.getKey() + " = " + render(((Label) c).getText()) + hidden);
            else if (c instanceof Tab) out.add("  tab " + c.getKey() + " = " + ((Tab) c).getCurrentTab() + hidden);
            else if (c instanceof TabPage && ((TabPage) c).getText() != null) out.add("  tab page " + c.getKey() + " caption = " + ((TabPage) c).getText() + hidden);
            else if (c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty()) out.add("  combo " + c.getKey() + " items = " + ((ComboEdit) c).getComboItems());
        }
        for (String entry : model.entryKeys()) {
            Control c = getControl(entry);
            List<DynamicObject> rows = model.entryRows(entry);
            String kind = c instanceof CardEntry ? "cards " : "entry ";
            out.add("  " + kind + entry + ": " + rows.size() + " rows"
                    + (c instanceof CardEntry && ((CardEntry) c).getSelectedCard() >= 0 ? " (selected " + ((CardEntry) c).getSelectedCard() + ")" : "")
                    + (isVisible(entry) ? "" : " (hidden)"));
            FormMeta.EntryMeta em = meta.entries.get(entry);
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder sb = new StringBuilder("    [" + i + "]");
                for (String f : em.fields.keySet()) sb.append(' ').append(f).append('=').append(render(rows.get(i).get(f)));
                out.add(sb.toString());
            }
        }
        for (Control c : controls.values()) {
            if (!(c instanceof BillList)) continue;
            BillList list = (BillList) c;
            List<String> cols = new ArrayList<>();
            for (IListColumn col : list.getColumns()) cols.add(col.getListFieldKey());
            DynamicObjectCollection rows = list.getRows();
            out.add("  list " + list.getKey() + ": columns " + cols + ", rows " + (rows == null ? 0 : rows.size()) + " of " + list.getDataCount()
                    + (list.getSelectedRows().isEmpty() ? "" : ", selected " + list.getSelectedRows()) + (isVisible(list.getKey()) ? "" : " (hidden)"));
            if (rows != null) for (int i = 0; i < rows.size(); i++) out.add("    row " + i + ": " + describeRow(list, rows.get(i)));
        }
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : visibility.entrySet()) if (!e.getValue()) hidden.add(e.getKey());
        if (!hidden.isEmpty()) out.add("  hidden: " + hidden);
        return out;
    }

    /** Text of a value as the host prints it. */
    public static String render(Object v) {
        if (v == null) return "";
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object pk = d.getPkValue();
            Object name = null;
            try {
                name = d.get("name");
                if (name == null) name = d.get("number");
            } catch (RuntimeException ignore) {
                // no such property
            }
            String n = render(name);
            return pk == null ? n : n.isEmpty() ? String.valueOf(pk) : pk + " " + n;
        }
        if (v instanceof ILocaleString) return render(((ILocaleString) v).getLocaleValue());
        if (v instanceof DynamicObjectCollection) return "[" + ((DynamicObjectCollection) v).size() + " rows]";
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append('=').append(render(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object o : (Collection<?>) v) parts.add(render(o));
            return parts.toString();
        }
        if (v instanceof Object[]) return render(Arrays.asList((Object[]) v));
        return String.valueOf(v).replace("\r", "").replaceAll("\n+$", "").replace("\n", " / ");
    }
}
