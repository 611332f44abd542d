/*
 * Checks the Excel import dialog: confirm closes it only once exactly one file is uploaded, and
 * downloadtemplate writes a workbook from the title, nametitle and entry parameters. Read back
 * with Apache POI, the sheet has field keys in its first row, titles in the second and entry
 * values from the third.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Page;

class ExcelImportEditPluginTest {

    static final String DIALOG = "pmim_tacticexcelimport";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void xls01_uploadAndConfirm() {
        Page p = Host.openNew(DIALOG);
        // No upload gives one tip, and two files leave the dialog open too; only a single file
        // closes it.
        p.op("confirm");
        assertEquals(Arrays.asList("未上传文件。"), p.tips());
        assertFalse(p.isClosed());
        p.upload("attachmentpanel", "/tmp/a.xlsx", "/tmp/b.xlsx");
        p.op("confirm");
        assertFalse(p.isClosed());
        p.upload("attachmentpanel", "/tmp/a.xlsx");
        p.op("confirm");
        assertTrue(p.isClosed());
    }

    @Test
    void xls02_downloadTemplate() throws Exception {
        // nametitle lists the field keys, which are also the keys of each entry map, and title
        // gives the headers in the same order.
        Map<String, Object> params = new HashMap<>();
        params.put("title", Arrays.asList("企业名称ID", "投资额"));
        params.put("nametitle", Arrays.asList("orgfield_id", "currentyearamount"));
        Map<String, Object> row = new HashMap<>();
        row.put("orgfield_id", "1000001");
        row.put("currentyearamount", 12.5);
        params.put("entry", Collections.singletonList(row));
        Page p = Host.openNew(DIALOG, params);
        p.op("downloadtemplate");
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(p.downloadUrl()))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("战略投资规划", sheet.getSheetName());
            Row first = sheet.getRow(0);
            assertEquals("orgfield_id", first.getCell(0).getStringCellValue());
            assertEquals("投资额", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("1000001", sheet.getRow(2).getCell(0).getStringCellValue());
            // Numeric values keep a numeric cell type.
            assertEquals(12.5, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
        // A dialog opened without parameters offers no download.
        Page none = Host.openNew(DIALOG);
        none.op("downloadtemplate");
        assertNull(none.downloadUrl());
    }
}
