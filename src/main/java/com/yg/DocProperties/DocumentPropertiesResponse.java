/*
 * Carries the outcome of one property extraction: a success holds the file name, and a failure
 * holds an error code and message. Dates and size are filled in afterwards through the setters.
 * Any date left unset stays null, and the size stays 0.
 */
package com.yg.DocProperties;

import java.util.Date;

public class DocumentPropertiesResponse {
    private boolean success;
    private String errorCode;
    private String errorMessage;
    private String fileName;
    private Date creationDate;
    private Date lastModifiedDate;
    private long fileSize;

    /**
     * Sets only the flag and the name, so errorCode and errorMessage stay null; read them only
     * when isSuccess is false.
     */
    public static DocumentPropertiesResponse success(String fileName) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.success = true;
        response.fileName = fileName;
        return response;
    }

    /**
     * Leaves fileName null, and a failed response keeps null dates and a size of 0.
     */
    public static DocumentPropertiesResponse error(String errorCode, String message) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.success = false;
        response.errorCode = errorCode;
        response.errorMessage = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
