// Stand-in for the host platform: an entry grid showing the rows of a model entry (same key).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) { packageDataListeners.add(listener); }
    public List<Consumer<PackageDataEvent>> getPackageDataListeners() { return packageDataListeners; }
    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }
    public List<RowClickEventListener> getRowClickListeners() { return rowClickListeners; }

    public EntryData getEntryData() {
        DynamicObjectCollection rows = getView() == null ? null : getView().getModel().getEntryEntity(getKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }
}
