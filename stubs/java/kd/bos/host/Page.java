// Stand-in of the platform (kd.bos) for running the plugins here: one open page, acted on as a user (host's part).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** A page opened by {@link Host}: act on it as a user and read what it shows. */
public final class Page {
    private final FormView view;
    private FilterContainerInitArgs lastFilterInit;

    Page(FormView view) {
        this.view = view;
    }

    public IFormView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    // ------------------------------------------------------------------ acting as a user

    /** Edits a field (fires the change events when the value changes). */
    public void setValue(String key, Object v) {
        view.getModel().setValue(key, v);
    }

    /** Edits an entry cell: the row becomes the entry's current row first. */
    public void setValue(String key, Object v, int row) {
        focusRow(key, row);
        view.getModel().setValue(key, v, row);
    }

    /** beforeFieldPostBack; unless cancelled the value is applied; returns whether it was applied. */
    public boolean postBack(String key, int row, Object raw) {
        Control c = view.getControl(key);
        FieldEdit source = c instanceof FieldEdit ? (FieldEdit) c : new FieldEdit(key, view);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(source, row, raw);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            return false;
        }
        focusRow(key, row);
        view.getModel().setValue(key, raw, row);
        return true;
    }

    /** Runs an operation (toolbar); null when a plugin cancelled it. */
    public OperationResult op(String opKey) {
        return view.runOperation(opKey, null);
    }

    /** Selects grid rows (grid indexes); the first becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        grid(entryKey).selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    /** current row := row, selection := {row}, then entryRowClick on the grid's listeners. */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = grid(entryKey);
        grid.selectRows(new int[]{row}, row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** hyperLinkClick on the grid's listeners (the row becomes current). */
    public void clickLink(String entryKey, String field, int row) {
        EntryGrid grid = grid(entryKey);
        grid.selectRows(new int[]{row}, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    public void clickTreeNode(String treeKey, String nodeId) {
        control(treeKey, TreeView.class).treeNodeClick(null, nodeId);
    }

    /** tabSelected(tabKey) on the listeners of the tab containers. */
    public void selectTab(String tabKey) {
        for (Map.Entry<String, String> c : view.getEntityType().getControls().entrySet()) {
            // Every Tab container's listeners get the event, even a container that does not hold
            // tabKey; on the platform only the Tab whose page was selected raises tabSelected.
            if ("Tab".equals(c.getValue())) {
                Tab tab = view.getControl(c.getKey());
                TabSelectEvent e = new TabSelectEvent(tab, tabKey);
                for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
                    l.tabSelected(e);
                }
            }
        }
    }

    /** beforeShowTips; true when shown (not cancelled), then afterShowTips. */
    public boolean showTips(String fieldKey) {
        FieldEdit field = control(fieldKey, FieldEdit.class);
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(field);
        for (TipsListener l : new ArrayList<>(field.getTipsListeners())) {
            l.beforeShowTips(before);
        }
        if (before.isCancel()) {
            return false;
        }
        AfterShowTipsEvent after = new AfterShowTipsEvent(field);
        for (TipsListener l : new ArrayList<>(field.getTipsListeners())) {
            l.afterShowTips(after);
        }
        return true;
    }

    /** beforeF7Select on the field's listeners; returns the event (filters, custom params, cancel). */
    public BeforeF7SelectEvent f7(String fieldKey, int row) {
        BasedataEdit field = control(fieldKey, BasedataEdit.class);
        focusRow(fieldKey, row);
        DynamicProperty p = view.getEntityType().findProperty(fieldKey);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(p == null ? null : p.getRefEntity(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(field, p, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(field.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** beforeQuickAddNew on the field's listeners; returns the event. */
    public BeforeQuickAddNewEvent quickAddNew(String fieldKey) {
        BasedataEdit field = control(fieldKey, BasedataEdit.class);
        DynamicProperty p = view.getEntityType().findProperty(fieldKey);
        FormShowParameter sp = new BillShowParameter();
        sp.setFormId(p == null ? null : p.getRefEntity());
        sp.setStatus(OperationStatus.ADDNEW);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(field, sp);
        for (BeforeQuickAddNewListener l : new ArrayList<>(field.getBeforeQuickAddNewListeners())) {
            l.beforeQuickAddNew(e);
        }
        return e;
    }

    /** upload(urls=[{url,name}]) on the panel's listeners; on a bill page the files are stored for the bill. */
    public void upload(String panelKey, String... urls) {
        AttachmentPanel panel = control(panelKey, AttachmentPanel.class);
        Object[] files = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("url", urls[i]);
            m.put("name", urls[i].substring(Math.max(urls[i].lastIndexOf('/'), urls[i].lastIndexOf('\\')) + 1));
            files[i] = m;
        }
        UploadEvent e = new UploadEvent(panel, files);
        for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
            l.upload(e);
        }
        if (view.getFormShowParameter() instanceof BillShowParameter && view.getEntityType().getProperties().size() > 1) {
            Object pk = view.getModel().getDataEntity().getPkValue();
            for (Object f : files) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) f;
                AttachmentServiceHelper.upload(view.getEntityId(), pk, panelKey, m);
            }
        }
    }

    /** beforeImportData on a fresh page of the bill; null when cancelled (message shown here), else that page. */
    public Page importBill(Map<String, Object> sourceData) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(view.getEntityId());
        p.setAppId(view.getFormShowParameter().getAppId());
        p.setStatus(OperationStatus.ADDNEW);
        FormView v = FormView.importBill(p, sourceData, view);
        return v == null ? null : new Page(v);
    }

    // ------------------------------------------------------------------ list pages

    /** The list selection (bill status read from the store). */
    public void selectListRows(Object... pks) {
        list().setSelectedRows(pks);
    }

    /** billListHyperLinkClick; opens the bill unless cancelled. */
    public HyperLinkClickArgs clickListLink(String field, Object pk) {
        ListView list = list();
        BillList billList = list.getControl(ListView.BILL_LIST);
        ListSelectedRow row = list.rowOf(pk);
        billList.setCurrentSelectedRowInfo(row);
        // The event's row index is always 0 here, whatever row holds the pk; on the platform it is
        // the clicked row's index in the list. The row itself is available from the BillList's
        // current selected row info, set just above.
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, field, 0));
        for (AbstractFormPlugin p : new ArrayList<>(list.getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(list.getEntityId());
            bp.setAppId(list.getFormShowParameter().getAppId());
            bp.setPkId(row.getPrimaryKeyValue());
            bp.setStatus(OperationStatus.EDIT);
            bp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            list.showForm(bp);
        }
        return args;
    }

    /** filterContainerInit with a column per field name. */
    public void filterInit(String... fieldNames) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(fieldNames);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        lastFilterInit = args;
    }

    public SetFilterEvent filterSetFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(view, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterColumnSetFilter(e);
        }
        return e;
    }

    public BeforeFilterF7SelectEvent filterBeforeF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
        }
        return e;
    }

    public FilterContainerInitArgs lastFilterInit() {
        return lastFilterInit;
    }

    // ------------------------------------------------------------------ dialogs and children

    /** beforeClosed and the data-change check; true when closed. */
    public boolean close() {
        return view.closePage(true);
    }

    public boolean isClosed() {
        return view.isClosed();
    }

    /** Answers the oldest unanswered confirm (confirmCallBack on its plugin). */
    public void answer(MessageBoxResult r) {
        view.answer(r);
    }

    public List<Confirm> confirms() {
        return Collections.unmodifiableList(view.getConfirms());
    }

    /** The last form or list shown by showForm, or null. */
    public FormShowParameter lastShown() {
        List<FormShowParameter> shown = view.getShown();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public List<FormShowParameter> shown() {
        return Collections.unmodifiableList(view.getShown());
    }

    /** The live page of the last shown form (null if it has no metadata/plugins). */
    public Page child() {
        FormShowParameter last = lastShown();
        FormView child = last == null ? null : view.getChild(last);
        return child == null ? null : new Page(child);
    }

    /** Closes the last shown form with the data -> the opener's closedCallBack(actionId, data). */
    public void closeChild(Object returnData) {
        view.closeLastShown(returnData);
    }

    // ------------------------------------------------------------------ reading

    public List<String> tips() {
        return notices(FormView.TIP);
    }

    public List<String> errors() {
        return notices(FormView.ERROR);
    }

    public List<String> successes() {
        return notices(FormView.SUCCESS);
    }

    public List<String> messages() {
        return notices(FormView.MESSAGE);
    }

    /** Every notification and message, in order. */
    public List<String> allNotices() {
        return notices(null);
    }

    private List<String> notices(String kind) {
        List<String> out = new ArrayList<>();
        for (String[] n : view.getNotices()) {
            if (kind == null || kind.equals(n[0])) {
                out.add(n[1]);
            }
        }
        return out;
    }

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    public Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    public boolean isVisible(String key) {
        return view.isVisible(key);
    }

    public boolean isEnabled(String key) {
        return view.isEnabled(key);
    }

    public boolean isEnabled(String key, int row) {
        return view.isEnabled(key, row);
    }

    public boolean isMustInput(String key) {
        Control c = view.getControl(key);
        return c instanceof FieldEdit && Boolean.TRUE.equals(((FieldEdit) c).getMustInput());
    }

    /** The rows the grid displays: the last updateView snapshot, else the entry. */
    public List<DynamicObject> shownRows(String entryKey) {
        List<DynamicObject> snap = view.getSnapshot(entryKey);
        if (snap != null) {
            return snap;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        return new ArrayList<>(rows);
    }

    public String columnHeader(String gridKey, String columnKey) {
        Object h = grid(gridKey).getColumnProperty(columnKey, "header");
        if (h instanceof LocaleString) {
            return ((LocaleString) h).getLocaleValue();
        }
        return h == null ? null : h.toString();
    }

    public Object controlProp(String key, String prop) {
        return view.getControlProp(key, prop);
    }

    public List<CellStyle> cellStyles(String gridKey) {
        return grid(gridKey).getCellStyles();
    }

    /** The last file offered for download, or null. */
    public String downloadUrl() {
        return view.getDownloadUrl();
    }

    public List<TreeNode> treeNodes(String treeKey) {
        return control(treeKey, TreeView.class).getTreeNodes();
    }

    // ------------------------------------------------------------------ helpers

    private void focusRow(String key, int row) {
        if (row < 0) {
            return;
        }
        String entry = ((DataModel) view.getModel()).entryOf(key);
        if (entry != null) {
            ((DataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        }
    }

    private EntryGrid grid(String key) {
        return control(key, EntryGrid.class);
    }

    private <T> T control(String key, Class<T> c) {
        Control control = view.getControl(key);
        if (!c.isInstance(control)) {
            throw new IllegalArgumentException("No " + c.getSimpleName() + " '" + key + "' on " + view.getEntityId()
                    + " (found " + (control == null ? "none" : control.getClass().getSimpleName()) + ")");
        }
        return c.cast(control);
    }

    private ListView list() {
        if (!(view instanceof ListView)) {
            throw new IllegalStateException("Not a list page: " + view.getEntityId());
        }
        return (ListView) view;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "Page[" + view.getEntityId() + (view instanceof BillView ? "" : " list") + "]";
    }
}
