// Stand-in of the platform (kd.bos) for running the plugins here: the parameters of a form to show.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public FormShowParameter() {
    }

    /** Keys "formId" and the nested "customParams" map; every other top-level key is a custom param too. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        String formId = (String) map.get("formId");
        FormShowParameter p = isBill(formId) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                continue;
            }
            if ("customParams".equals(e.getKey()) && e.getValue() instanceof Map) {
                for (Map.Entry<Object, Object> c : ((Map<Object, Object>) e.getValue()).entrySet()) {
                    p.setCustomParam(String.valueOf(c.getKey()), c.getValue());
                }
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    /** A form id whose metadata has fields beyond the pk is a bill. */
    private static boolean isBill(String formId) {
        if (formId == null) {
            return false;
        }
        if (!EntityMetadataCache.exists(formId)) {
            return false;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return type.getProperties().size() > 1;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<String, Object>() : params;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
