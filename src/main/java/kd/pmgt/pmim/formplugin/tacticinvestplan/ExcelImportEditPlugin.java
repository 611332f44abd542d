/*
 * Lets a user upload one Excel file and return its address to the form that opened this page, or
 * download an import template built from parameters that form passed in. The upload listener
 * stores the file address in the page cache. The confirm operation reads it back from there, so an
 * upload must happen before confirm succeeds. For the template, the fastjson values in the custom
 * parameters are turned into plain lists and maps before they go to the import helper.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmgt.pmim.business.helper.TacticInvestPlanImportHelper;

/**
 * 中转表单，上传Excel
 */
public class ExcelImportEditPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * 附件控件
     */
    public static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    /**
     * 上传文件的url
     */
    private static final String KEY_URLCACHE = "uploadfileurl";
    /**
     * 确定按钮
     */
    public static final String OPERATE_CONFIRM = "confirm";
    /**
     * 模板下载 按钮
     */
    public static final String OPERATE_DOWNLOADTEMPLATE = "downloadtemplate";
    /*
     *关闭按钮
     * */
    public static final String OPERATE_CLOSE = "close";

    /**
     * 提示页面设置 参数
     *
     */
    /**
     * 表头
     */
    private static final String PARAM_TITLE = "title";
    /**
     * 真正表头
     */
    public static final String PARAM_NAME_TITLE = "nametitle";

    /**
     * sheet 名称
     */
    private static final String PARAM_SHEETNAME = "sheetname";
    /**
     * 明细实体标识符
     */
    public static final String PARAM_ENTRY = "entry";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering here routes every upload on the attachment panel to upload below; without it
        // the cache is never filled.
        AttachmentPanel attachmentPanel = getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only a single-file upload is kept. A batch of two files, or none, returns early and
        // leaves any earlier cached address in place.
        if (urls == null || urls.length != 1) {
            return;
        }
        // Each uploaded entry is a map whose url key holds the file address. Overwriting the cache
        // means the most recent single upload wins.
        String url = (String) ((Map) urls[0]).get("url");
        this.getPageCache().put(KEY_URLCACHE, url);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OPERATE_CONFIRM:
                String url = this.getPageCache().get(KEY_URLCACHE);
                // A missing or whitespace-only address means nothing was uploaded, so the user is
                // warned and the page stays open.
                if (url == null || "".equals(url.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("未上传文件。", "ExcelImportEditPlugin_0", "pmgt-pmim-formplugin", new Object[0]));
                    return;
                }
                // 返回上传文件的url
                this.getView().returnDataToParent(url);
                this.getView().invokeOperation(OPERATE_CLOSE);

                break;
            case OPERATE_DOWNLOADTEMPLATE:
                // 导出模板
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String name = null == customParams.get(PARAM_SHEETNAME) ? null : (String) customParams.get(PARAM_SHEETNAME);
                // The template is produced only when a title array was supplied; otherwise the
                // operation does nothing. The sheet name may be null and is defaulted in
                // downloadTemplate.
                if (null != customParams.get(PARAM_TITLE)) {
                    JSONArray titleArray = (JSONArray) customParams.get(PARAM_TITLE);
                    JSONArray nameTitleArray = (JSONArray) customParams.get(PARAM_NAME_TITLE);
                    JSONArray entryArray = (JSONArray) customParams.get(PARAM_ENTRY);
                    // The entry array becomes plain collections, e.g. [{"a":[1,2]}] turns into a
                    // list holding one HashMap that maps a to the list [1, 2].
                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) translate(entryArray);
                    downloadTemplate(name, titleArray.toArray(new String[0]), nameTitleArray.toArray(new String[0]), entryList);
                }

                break;

        }
    }

    /**
     * 下载模板
     */
    private void downloadTemplate(String name, String[] title, String[] nameTitle, List<Map<String, Object>> entryList) {
        // A null or blank sheet name falls back to a localized default name before the helper
        // builds the workbook.
        if (null == name || "".equals(name.trim())) {
            name = ResManager.loadKDString("战略投资规划", "ExcelImportEditPlugin_1", "pmgt-pmim-formplugin", new Object[0]);
        }
        TacticInvestPlanImportHelper.exportExcel(getView(), name, title, nameTitle, entryList);


    }

    /**
     * JSONArray 转 List
     */
    private Object translate(JSONArray json) {
        // Walks the array in order, converting nested arrays and objects recursively and copying
        // other elements as they are, so the result keeps element order and holds no fastjson
        // containers.
        List<Object> list = new ArrayList<>();
        for (Object o : json) {
            if (o instanceof JSONArray) {
                list.add(translate((JSONArray) o));
            } else if (o instanceof JSONObject) {
                list.add(translate((JSONObject) o));
            } else {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * JSONObject 转 Map
     */
    private HashMap<String, Object> translate(JSONObject json) {
        // Uses the same recursion as the array overload on every key of the object; values that
        // are not arrays or objects are stored unchanged.
        HashMap<String, Object> map = new HashMap(16);
        Set<String> keys = json.keySet();
        for (String key : keys) {
            Object o = json.get(key);
            if (o instanceof JSONArray) {
                map.put(key, translate((JSONArray) o));
            } else if (o instanceof JSONObject) {
                map.put(key, translate((JSONObject) o));
            } else {
                map.put(key, o);
            }
        }
        return map;
    }

}
