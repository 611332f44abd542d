// Stand-in of the platform (kd.bos) for running the plugins here: the page runtime shared by bill and list views.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Confirm;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;

/**
 * One open page: its parameter, model, plugins, controls, what it shows (notices, confirms, shown forms, control
 * states) and the host's runtime (open events, operations, closing, child forms). Host-side members are used only by
 * kd.bos.host.
 */
public abstract class FormView implements IFormView {
    /** Kinds of recorded notices. */
    public static final String TIP = "tip";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";

    /** The confirm the host itself shows when a changed page is closed. */
    public static final String CLOSE_CHECK_ID = "bos_closecheck";

    protected final MainEntityType type;
    protected FormShowParameter showParameter;
    protected DataModel model;
    private final PageCache pageCache = new PageCache();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<Integer, Boolean>> rowEnabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlProps = new HashMap<>();
    private final Map<String, List<DynamicObject>> snapshots = new HashMap<>();
    private final List<String[]> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final Map<FormShowParameter, FormView> children = new IdentityHashMap<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;
    private String downloadUrl;

    protected FormView(MainEntityType type, FormShowParameter showParameter) {
        this.type = type;
        this.showParameter = showParameter;
    }

    // ------------------------------------------------------------------ opening

    /** Opens a bill or form page: new when the parameter has no pk (or the pk is not stored). */
    public static FormView openForm(FormShowParameter p, FormView parent) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getFormId());
        FormView v = new BillView(type, p);
        v.parent = parent;
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject data = null;
        if (pk != null && !"0".equals(String.valueOf(pk)) && !"".equals(String.valueOf(pk))) {
            data = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, p.getFormId());
        }
        boolean isNew = data == null;
        if (isNew) {
            data = newBill(type);
        }
        v.initModel(data);
        v.bindPlugins(type.getPlugins());
        v.fireOpen(isNew);
        return v;
    }

    /**
     * Imports one bill: a fresh page gets initialize, registerListener and beforeImportData; a cancel shows its message
     * as an error on the reporter and gives null. Otherwise afterCreateNewData, the bill's fields of the same names are
     * set from the source data (no change events), afterImportData, beforeBindData, afterBindData. Not saved.
     */
    public static FormView importBill(FormShowParameter p, Map<String, Object> sourceData, FormView reporter) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getFormId());
        FormView v = new BillView(type, p);
        v.initModel(newBill(type));
        v.bindPlugins(type.getPlugins());
        v.fireInit();
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(v, sourceData);
        for (AbstractFormPlugin plugin : v.plugins) {
            plugin.beforeImportData(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                reporter.showErrorNotification(before.getCancelMessage());
            }
            return null;
        }
        for (AbstractFormPlugin plugin : v.plugins) {
            plugin.afterCreateNewData(new EventObject(v.model));
        }
        DynamicObject bill = v.model.getDataEntity();
        for (Map.Entry<String, Object> s : sourceData.entrySet()) {
            if (type.getProperty(s.getKey()) != null) {
                bill.set(s.getKey(), s.getValue());
            }
        }
        ImportDataEventArgs after = new ImportDataEventArgs(v, sourceData);
        for (AbstractFormPlugin plugin : v.plugins) {
            plugin.afterImportData(after);
        }
        v.fireBind();
        return v;
    }

    /** A new bill with its defaults; a field whose default is the current org gets RequestContext's org, if stored. */
    private static DynamicObject newBill(MainEntityType type) {
        DynamicObject data = new DynamicObject(type);
        for (String f : type.getCurrentOrgFields()) {
            data.set(f, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(),
                    type.getProperty(f).getRefEntity()));
        }
        return data;
    }

    protected void initModel(DynamicObject data) {
        model = new DataModel(type, data);
        model.setChangeListener(new DataModel.ChangeListener() {
            @Override
            public void beforePropertyChanged(PropertyChangedArgs e) {
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    p.beforePropertyChanged(e);
                }
            }

            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    p.propertyChanged(e);
                }
            }

            @Override
            public void entryRowsChanged(String entryKey) {
                dropSnapshot(entryKey);
            }
        });
    }

    /** Creates the plugins by class name and binds them to this view. */
    public void bindPlugins(List<String> classNames) {
        for (String name : classNames) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
        }
    }

    /** initialize, registerListener, afterCreateNewData or afterLoadData, beforeBindData, afterBindData. */
    protected void fireOpen(boolean isNew) {
        fireInit();
        for (AbstractFormPlugin p : plugins) {
            if (isNew) {
                p.afterCreateNewData(new EventObject(model));
            } else {
                p.afterLoadData(new EventObject(model));
            }
        }
        model.clearChanges();
        fireBind();
    }

    /** initialize, registerListener. */
    protected void fireInit() {
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
    }

    protected void fireBind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    // ------------------------------------------------------------------ operations

    /** The full pipeline; null when a plugin cancelled it. */
    public OperationResult runOperation(String key, OperateOption option) {
        FormOperate operate = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        boolean close = runAction(key);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if (close) {
            closePage(false);
        }
        return result;
    }

    /** Runs the host's part of an operation; true when the page is to close afterwards. */
    protected abstract boolean runAction(String key);

    /** The action of an operation key: the metadata's "action", else the key itself. */
    protected String actionOf(String key) {
        Map<String, Object> op = type.getOperation(key);
        Object action = op == null ? null : op.get("action");
        return action == null ? key : String.valueOf(action);
    }

    // ------------------------------------------------------------------ closing and children

    /** beforeClosed, then (for a user close) the data-change check; true when the page closed. */
    public boolean closePage(boolean checkChanges) {
        if (closed) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (checkChanges && e.isCheckDataChange() && model.isDirty(e.isSkipNoField())) {
            confirms.add(new Confirm("检测到您有更改内容，是否不保存直接退出？", CLOSE_CHECK_ID, null));
            return false;
        }
        forceClose();
        return true;
    }

    private void forceClose() {
        closed = true;
        if (parent != null) {
            parent.childClosed(showParameter, returnData);
        }
    }

    /** Delivers a child's return data to the plugin named by its CloseCallBack. */
    public void childClosed(FormShowParameter p, Object data) {
        CloseCallBack cb = p == null ? null : p.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data));
        }
    }

    /** Closes the last shown form with the data (a list picker's is a ListSelectedRowCollection or null). */
    public void closeLastShown(Object data) {
        if (shown.isEmpty()) {
            throw new IllegalStateException("No form was shown");
        }
        FormShowParameter p = shown.get(shown.size() - 1);
        FormView child = children.get(p);
        if (child != null && !child.closed) {
            if (data != null) {
                child.returnData = data;
            }
            child.forceClose();
            return;
        }
        childClosed(p, data);
    }

    /** Answers the oldest unanswered confirm. */
    public void answer(MessageBoxResult r) {
        for (Confirm c : confirms) {
            if (!c.answered) {
                c.answered = true;
                if (c.getListener() == null) {
                    if (CLOSE_CHECK_ID.equals(c.callBackId) && (r == MessageBoxResult.Yes || r == MessageBoxResult.OK)) {
                        forceClose();
                    }
                } else if (c.getListener().getPlugin() instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) c.getListener().getPlugin())
                            .confirmCallBack(new MessageBoxClosedEvent(this, c.callBackId, r));
                }
                return;
            }
        }
        throw new IllegalStateException("No unanswered confirm");
    }

    // ------------------------------------------------------------------ host-side reading

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public MainEntityType getEntityType() {
        return type;
    }

    public List<String[]> getNotices() {
        return notices;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShown() {
        return shown;
    }

    /** The live page of a shown form, or null. */
    public FormView getChild(FormShowParameter p) {
        return children.get(p);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Map<Integer, Boolean> rows = rowEnabled.get(key);
        Boolean b = rows == null ? null : rows.get(row);
        return b == null ? isEnabled(key) : b;
    }

    public Object getControlProp(String key, String prop) {
        Map<String, Object> m = controlProps.get(key);
        return m == null ? null : m.get(prop);
    }

    /** The rows of the last updateView of the entry, or null. */
    public List<DynamicObject> getSnapshot(String entryKey) {
        return snapshots.get(entryKey);
    }

    public void dropSnapshot(String entryKey) {
        snapshots.remove(entryKey);
    }

    protected void dropSnapshots() {
        snapshots.clear();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        String kind = type.getControls().get(key);
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "TreeEntryGrid":
                return new TreeEntryGrid(key, this);
            case "CardEntry":
                return new CardEntry(key, this);
            case "TreeView":
                return new TreeView(key, this);
            case "AttachmentPanel":
                return new AttachmentPanel(key, this);
            case "Button":
                return new Button(key, this);
            case "Container":
                return new Container(key, this);
            case "Tab":
                return new Tab(key, this);
            case "FieldEdit":
                return new FieldEdit(key, this);
            case "BasedataEdit":
                return new BasedataEdit(key, this);
            case "OrgEdit":
                return new OrgEdit(key, this);
            case "ComboEdit":
                return new ComboEdit(key, this);
            case "DateEdit":
                return new DateEdit(key, this);
            case "BillList":
                return new BillList(key, this);
            default:
                return new Control(key, this);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            rowEnabled.computeIfAbsent(k, x -> new HashMap<>()).put(row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    /** Snapshots every entry of the header as bound now; sub-entries show their live rows. */
    @Override
    public void updateView() {
        for (String key : model.getEntryKeys()) {
            if (model.isTopEntry(key)) {
                updateView(key);
            } else {
                dropSnapshot(key);
            }
        }
    }

    /** For an entry: snapshots the rows bound at this call. */
    @Override
    public void updateView(String key) {
        if (model.isEntry(key)) {
            snapshots.put(key, new ArrayList<>(model.getEntryEntity(key)));
        }
    }

    /**
     * Refreshing a single row does nothing in this stub and neither takes nor drops a snapshot,
     * whereas the platform sends that row's current values to the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlProps.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(props);
    }

    @Override
    public void showTipNotification(String msg) {
        // Notifications are only appended to notices as a kind and text pair, which Page reads
        // back; the platform displays them on the client instead.
        notices.add(new String[]{TIP, msg});
    }

    @Override
    public void showErrorNotification(String msg) {
        notices.add(new String[]{ERROR, msg});
    }

    @Override
    public void showSuccessNotification(String msg) {
        notices.add(new String[]{SUCCESS, msg});
    }

    @Override
    public void showMessage(String msg) {
        notices.add(new String[]{MESSAGE, msg});
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The MessageBoxOptions argument is ignored in this stub, so any MessageBoxResult can be
        // given to answer later; the platform uses it to choose which buttons the box offers.
        confirms.add(new Confirm(msg, listener == null ? null : listener.getCallBackId(), listener));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener) {
        // The confirm type is dropped here as well, so it changes nothing about the recorded
        // confirm.
        showConfirm(msg, options, listener);
    }

    /** Records the parameter; a form id whose metadata has plugins opens as a live child page. */
    @Override
    public void showForm(FormShowParameter p) {
        shown.add(p);
        // The platform opens every form it is asked to show. This stub opens a live child only for
        // a non-list form with a form id, known metadata and at least one plugin; every other
        // parameter is only recorded in shown.
        if (p instanceof ListShowParameter || p.getFormId() == null || !EntityMetadataCache.exists(p.getFormId())) {
            return;
        }
        MainEntityType childType = EntityMetadataCache.getDataEntityType(p.getFormId());
        if (childType.getPlugins().isEmpty()) {
            return;
        }
        children.put(p, openForm(copyForChild(p), this));
    }

    /** A copy of the parameter whose custom params went through a JSON round trip. */
    private FormShowParameter copyForChild(FormShowParameter p) {
        FormShowParameter c = p instanceof BillShowParameter ? new BillShowParameter() : new FormShowParameter();
        c.setFormId(p.getFormId());
        c.setAppId(p.getAppId() != null ? p.getAppId() : showParameter.getAppId());
        c.setCaption(p.getCaption());
        c.setStatus(p.getStatus());
        c.setOpenStyle(p.getOpenStyle());
        c.setCloseCallBack(p.getCloseCallBack());
        if (p instanceof BillShowParameter) {
            BillShowParameter b = (BillShowParameter) p;
            ((BillShowParameter) c).setPkId(b.getPkId());
            ((BillShowParameter) c).setBillStatusValue(b.getBillStatus().getValue());
        }
        c.setCustomParams(jsonRoundTrip(p.getCustomParams()));
        return c;
    }

    /** The map as it arrives after a fastjson round trip (lists become JSONArray, maps JSONObject). */
    public static Map<String, Object> jsonRoundTrip(Map<String, Object> params) {
        if (params == null) {
            return new LinkedHashMap<>();
        }
        try {
            return JSON.parseObject(JSON.toJSONString(params));
        } catch (RuntimeException e) {
            return new LinkedHashMap<>(params);
        }
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, null);
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        OperationResult r = runOperation(opKey, option);
        if (r == null) {
            r = new OperationResult();
            r.setSuccess(false);
        }
        return r;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        closePage(false);
    }

    @Override
    public void download(String url) {
        // Only the last URL is kept here, for Page.downloadUrl; the platform instead has the
        // client download the file.
        this.downloadUrl = url;
    }
}
