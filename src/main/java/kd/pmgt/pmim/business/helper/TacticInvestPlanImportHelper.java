/*
 * Moves strategic investment plan tree entries to and from xlsx files with Apache POI. Export
 * writes field keys in the first row, captions in the second and data below. Import opens a modal
 * upload form that receives the same keys and the current rows. getHeadByExcel and checkTitle
 * compare a workbook's first row with the expected keys, and buildEntryExcel fills a copy of the
 * entries from the data rows, matching them by the organisation id in orgfield_id.
 */
package kd.pmgt.pmim.business.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 战略投资规划Excel导入导出帮助类
 */
public class TacticInvestPlanImportHelper {

    /**
     * 上传Excel的中转表单
     */
    private static final String IMPORT_FORM_ID = "pmim_tacticexcelimport";

    private static final String ENTRY = "treeentryentity";

    /**
     * Column key holding the organisation id as text; it is the match key between workbook rows
     * and entry rows.
     */
    private static final String ORG_ID = "orgfield_id";

    private static final String ORG = "orgfield";

    /**
     * 字段标识所在行（第一行），其后为表头行，再后为数据行
     */
    private static final int DATA_START_ROW = 2;

    /**
     * 打开上传Excel的中转表单：title、nametitle 为表头，entry 为当前分录数据，关闭回调 importentry
     */
    public static void importExcel(AbstractFormPlugin plugin, Map<String, List<String>> header) {
        IFormView view = plugin.getView();
        // header must provide both nametitle and title; nametitle decides which entry fields go
        // into each JSON row and under which keys.
        List<String> nameTitle = header.get("nametitle");
        JSONArray entryArray = new JSONArray();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            JSONObject rowMap = new JSONObject();
            DynamicObject org = row.getDynamicObject(ORG);
            for (String name : nameTitle) {
                // The org reference is flattened to its id as a string, which is how
                // buildEntryExcel looks rows up, and to its name for display.
                if (ORG_ID.equals(name)) {
                    rowMap.put(name, org == null ? null : String.valueOf(org.getLong("id")));
                } else if (ORG.equals(name)) {
                    rowMap.put(name, org == null ? null : org.getString("name"));
                } else {
                    rowMap.put(name, row.get(name));
                }
            }
            entryArray.add(rowMap);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(IMPORT_FORM_ID);
        showParameter.setCaption(ResManager.loadKDString("引入Excel", "TacticInvestPlanImportHelper_0",
                "pmgt-pmim-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", new JSONArray(new ArrayList<Object>(header.get("title"))));
        showParameter.setCustomParam("nametitle", new JSONArray(new ArrayList<Object>(nameTitle)));
        showParameter.setCustomParam("entry", entryArray);
        // Closing the upload form sends action id importentry to the given plugin's close
        // callback.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "importentry"));
        view.showForm(showParameter);
    }

    /**
     * 导出模板：第一行字段标识，第二行表头，其后为数据行；写成xlsx文件后提供下载
     */
    public static void exportExcel(IFormView view, String sheetName, String[] title, String[] nameTitle,
            List<Map<String, Object>> rows) {
        File file;
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            writeRow(sheet.createRow(0), nameTitle);
            writeRow(sheet.createRow(1), title);
            int rowIndex = DATA_START_ROW;
            for (Map<String, Object> data : rows) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < nameTitle.length; i++) {
                    Object value = data.get(nameTitle[i]);
                    Cell cell = row.createCell(i);
                    // Only BigDecimal, Double and Float become numeric cells; any other non-null
                    // value, integers included, is written as text, and null leaves the cell
                    // empty.
                    if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
            // The file is created in the system temp directory with the sheet name as prefix, and
            // is offered for download by absolute path once the workbook is closed.
            file = File.createTempFile(sheetName + "_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        view.download(file.getAbsolutePath());
    }

    /**
     * 读取Excel第一行（字段标识）
     */
    public static List<String> getHeadByExcel(String url) {
        List<String> head = new ArrayList<>();
        try (Workbook workbook = openWorkbook(url)) {
            Row row = workbook.getSheetAt(0).getRow(0);
            if (row != null) {
                // getLastCellNum is one past the last cell index, so every column up to the last
                // used one is read, with gaps as empty strings.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    head.add(cellText(row.getCell(i)));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return head;
    }

    /**
     * Excel字段标识与模板字段标识按顺序一致
     */
    public static boolean checkTitle(List<String> excelHead, List<String> nameTitle) {
        // Requires the same keys in the same order and count; an extra or moved column fails, and
        // so does a null head.
        return excelHead != null && excelHead.equals(nameTitle);
    }

    /**
     * 按组织把Excel数据行填入现有分录树，保留树结构字段（id、pid、上级组织、组织）
     */
    public static DynamicObjectCollection buildEntryExcel(String url, IFormView view, String entryKey,
            List<String> nameTitle) {
        Map<String, Map<String, String>> excelRows = new HashMap<>(16);
        try (Workbook workbook = openWorkbook(url)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = DATA_START_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new HashMap<>(16);
                for (int i = 0; i < nameTitle.size(); i++) {
                    // Columns are read by position in nameTitle, not by the workbook's own first
                    // row, so values land in the right fields only when the column order matches.
                    values.put(nameTitle.get(i), cellText(row.getCell(i)));
                }
                String orgId = values.get(ORG_ID);
                if (orgId != null && !orgId.isEmpty()) {
                    // Rows without an organisation id are dropped, and for a repeated id the later
                    // row replaces the earlier one.
                    excelRows.put(orgId, values);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        DynamicObjectCollection oldEntry = view.getModel().getEntryEntity(entryKey);
        DynamicObjectCollection newEntry = new DynamicObjectCollection(oldEntry.getDynamicObjectType(), null);
        for (DynamicObject old : oldEntry) {
            // Every existing entry is copied into the result, matched or not, so the tree keeps
            // its rows and order and the model itself is not changed here.
            DynamicObject row = old.copy();
            DynamicObject org = old.getDynamicObject(ORG);
            // The id is compared as text; a numeric cell 1001 reads back as 1001 through cellText,
            // matching String.valueOf of the org id.
            Map<String, String> values = org == null ? null : excelRows.get(String.valueOf(org.getLong("id")));
            if (values != null) {
                for (String name : nameTitle) {
                    // Organisation columns are skipped so the entry keeps its own org reference;
                    // keys that are not properties of the entry are ignored below.
                    if (ORG_ID.equals(name) || ORG.equals(name)) {
                        continue;
                    }
                    DynamicProperty property = row.getDynamicObjectType().getProperty(name);
                    if (property != null) {
                        row.set(name, toValue(property, values.get(name)));
                    }
                }
            }
            newEntry.add(row);
        }
        return newEntry;
    }

    private static Object toValue(DynamicProperty property, String text) {
        if ("decimal".equals(property.getType())) {
            // Blank text gives zero for decimal fields, and non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException; other fields get the text, or an empty
            // string for null.
            return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        return text == null ? "" : text;
    }

    private static void writeRow(Row row, String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            row.createCell(i).setCellValue(texts[i]);
        }
    }

    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // NumberToTextConverter renders a double as Excel shows it, so 1500.0 becomes 1500 and
            // whole-number ids and amounts carry no trailing .0.
            return NumberToTextConverter.toText(cell.getNumericCellValue());
        }
        if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue().trim();
        }
        // Formula, boolean, blank and error cells all read as empty text.
        return "";
    }

    private static Workbook openWorkbook(String url) throws IOException {
        // A file: URL is opened as a URL stream, anything else as a local path; XSSFWorkbook reads
        // the whole stream before it is closed.
        try (InputStream in = url.startsWith("file:") ? new URL(url).openStream() : Files.newInputStream(Paths.get(url))) {
            return new XSSFWorkbook(in);
        }
    }
}
