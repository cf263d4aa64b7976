package com.selveria.c3d.core.attachment.base;

/**
 * Base attachment.
 */
public interface IAttachmentSource extends IAttachmentSourceType {

    /**
     * PDF file extension.
     */
    String PDF = "PDF";

    String getId();

    String getName();

    /**
     * Extension of the attached file; the PDF constant is upper case, so case-sensitive
     * comparisons against it must match that case.
     */
    String getFileExtension();

    /**
     * Returns base 64 encoded file content.
     * @return file content
     * @throws Exception exception
     */
    String getBase64Code() throws Exception;

    /**
     * Returns byte array with embedded processed or raw file.
     * @return byte array
     * @throws Exception exception
     */
    byte[] getByteArray() throws Exception;

}
