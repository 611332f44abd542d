/*
 * Copies every attachment of one form's attachment panel to another form's panel, uploading each
 * one in turn.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件帮助类
 */
public class FileAttachmentHelper {

    /**
     * 复制附件：把源单据附件面板的全部附件复制到目标单据的附件面板
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanel, String dstFormId,
            Object dstPk, String dstPanel) {
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(srcFormId, srcPk, srcPanel)) {
            // Each attachment map is copied into a new HashMap before upload, so upload gets a
            // separate map object from the one returned by getAttachments.
            AttachmentServiceHelper.upload(dstFormId, dstPk, dstPanel, new HashMap<>(attachment));
        }
    }
}
