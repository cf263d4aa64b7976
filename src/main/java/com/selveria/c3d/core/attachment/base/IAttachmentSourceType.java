package com.selveria.c3d.core.attachment.base;

/**
 * Attachment types.
 */
public interface IAttachmentSourceType {

    /**
     * Report type.
     */
    String REPORT = "Report";

    /**
     * File type.
     */
    String FILE = "File";

    /**
     * Returns attachment type.
     * @return an attachment type
     */
    String getType();

}
