/*
 * Reads the creation date, last-modified date and an estimated size from a file that arrives as a
 * base64 string plus its name, and wraps them in a DocumentPropertiesResponse. extractProperties
 * checks the inputs and decodes them to an in-memory stream. extractPropertiesFromStream then
 * picks a parser by the file name's extension: PDFBox for PDF, Apache POI for OOXML and legacy
 * Office formats, and metadata-extractor for JPEG and PNG. Each parser builds a success response.
 * Caught failures are turned into error responses by createErrorResponse, carrying one of the code
 * constants below. All methods are static and share only the logger.
 */
package com.yg.DocProperties;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.file.FileSystemDirectory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPropertiesExtractor {
    private static final Logger logger = LoggerFactory.getLogger(DocumentPropertiesExtractor.class);

    /**
     * Error codes placed on responses through createErrorResponse. A null or blank file name is
     * also reported as ERROR_INVALID_BASE64, not under a code of its own.
     */
    public static final String ERROR_INVALID_BASE64 = "INVALID_BASE64";
    public static final String ERROR_UNSUPPORTED_FILE_TYPE = "UNSUPPORTED_FILE_TYPE";
    public static final String ERROR_PDF_PROCESSING = "PDF_PROCESSING_ERROR";
    public static final String ERROR_OFFICE_DOCUMENT_PROCESSING = "OFFICE_DOCUMENT_PROCESSING_ERROR";
    public static final String ERROR_IMAGE_PROCESSING = "IMAGE_PROCESSING_ERROR";
    public static final String ERROR_GENERAL_PROCESSING = "GENERAL_PROCESSING_ERROR";
    public static final String ERROR_NO_CREATION_DATE = "NO_CREATION_DATE";
    public static final String ERROR_NO_MODIFICATION_DATE = "NO_MODIFICATION_DATE";

    /**
     * Public entry point that returns a response rather than throwing, because any Exception is
     * caught at the end. The checks run in order: base64 first, then the name, then decoding. Each
     * check stops at the first failure.
     */
    public static DocumentPropertiesResponse extractProperties(String base64, String fileName) {
        try {

            // Validate base64
            if (base64 == null || base64.trim().isEmpty()) {
                // An empty string is passed instead of base64 because calculateFileSize calls
                // length() and would throw on null; the empty string gives an error response with
                // size 0.
                return createErrorResponse(ERROR_INVALID_BASE64, "Base64 input is null or empty", "", "unknown");
            }
            if (fileName == null || fileName.trim().isEmpty()) {
                // The name is missing here, so "unknown" is recorded as the file name. The size is
                // still estimated from the valid-looking base64.
                return createErrorResponse(ERROR_INVALID_BASE64, "FileName is null or empty", base64, "unknown");
            }

            // The untrimmed string goes to the basic decoder, which rejects whitespace and line
            // breaks. Input with surrounding spaces or MIME-style wrapping passes the blank check
            // but ends up as INVALID_BASE64 here.
            InputStream inputStream = base64ToInputStream(base64);
            if (inputStream == null) {
                return createErrorResponse(ERROR_INVALID_BASE64, "Failed to decode base64 input", base64, fileName);
            }

            // Process the input based on file type
            DocumentPropertiesResponse response = extractPropertiesFromStream(inputStream, fileName, base64);

            // Log success
            logger.info("Document properties extracted successfully for file: {}", fileName);

            return response;
        } catch (Exception e) {
            // Reached only by exceptions that the inner handlers did not already turn into
            // responses.
            logger.error("Error extracting document properties for file: {}", fileName, e);
            return createErrorResponse(
                ERROR_GENERAL_PROCESSING,
                "General processing error: " + e.getMessage(),
                base64,
                fileName
            );
        }
    }

    /**
     * Chooses the parser from the extension alone; the bytes are never sniffed. A name ending in
     * .pdf that holds image data goes to PDFBox and comes back as PDF_PROCESSING_ERROR. The
     * lowercased, trimmed name is used only for matching; the original fileName is what lands in
     * the response.
     */
    private static DocumentPropertiesResponse extractPropertiesFromStream(
            InputStream inputStream,
            String fileName,
            String base64
    ) {

        // Convert to lowercase and trim whitespace
        String normalizedFileName = fileName.toLowerCase().trim();

        try {

            // Check for specific file types
            if (normalizedFileName.endsWith(".pdf")) {
                // Example: "Report.PDF " is normalized to "report.pdf", so it takes this branch,
                // and the response keeps "Report.PDF ".
                return extractPdfProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".xlsx") ||
                    normalizedFileName.endsWith(".docx") ||
                    normalizedFileName.endsWith(".pptx")) {
                return extractXmlDocumentProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".xls")) {
                return extractXlsProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".doc")) {
                return extractDocProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".ppt")) {
                return extractPptProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.matches(".*\\.(jpg|jpeg|png)")) {
                return extractImageProperties(inputStream, fileName, base64);
            } else {
                return createErrorResponse(
                        ERROR_UNSUPPORTED_FILE_TYPE,
                        "Unsupported file type: " + fileName,
                        base64,
                        fileName
                );
            }
        } catch (Exception e) {
            // Catches runtime exceptions that escape a parser, for example from
            // extractImageProperties, whose own handler covers only ImageProcessingException and
            // IOException.
            logger.error("Error processing file: {}", fileName, e);
            return createErrorResponse(
                    ERROR_GENERAL_PROCESSING,
                    "Error processing file: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractPdfProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        // Loader.loadPDF takes a byte array, so the whole decoded stream is read into memory.
        // Try-with-resources closes the document on both the success and the error path.
        try (PDDocument document = Loader.loadPDF(inputStream.readAllBytes())) {
            PDDocumentInformation info = document.getDocumentInformation();

            // The size is estimated from the base64 text length, not from the decoded bytes. All
            // branches use this same estimate.
            long fileSize = calculateFileSize(base64);

            Date creationDate = extractCreationDateFromPdfMetadata(info).orElse(null);
            // PDF dates come back as Calendar and are converted with getTime(). A missing date
            // stays null, and the response is still a success.
            Date lastModifiedDate = info.getModificationDate() != null ? info.getModificationDate().getTime() : null;

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (Exception e) {
            logger.error("Failed to process PDF: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_PDF_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractXmlDocumentProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        // Opens the OOXML package from the stream and reads its core properties, which expose
        // created and modified times as Optionals.
        try (OPCPackage pkg = OPCPackage.open(inputStream)) {
            PackageProperties props = pkg.getPackageProperties();

            long fileSize = calculateFileSize(base64);

            Date creationDate = null;
            Date lastModifiedDate = null;

            // An absent property leaves the date null instead of failing the parse.
            if (props.getCreatedProperty().isPresent()) {
                creationDate = props.getCreatedProperty().get();
            }

            if (props.getModifiedProperty().isPresent()) {
                lastModifiedDate = props.getModifiedProperty().get();
            }

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (Exception e) {
            logger.error("Failed to process XML document: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_OFFICE_DOCUMENT_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractXlsProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        // The constructor parses the whole OLE2 workbook, and malformed input throws into the
        // catch below. getSummaryInformation may be null when the file has no summary stream,
        // hence the guards.
        try (HSSFWorkbook workbook = new HSSFWorkbook(inputStream)) {
            long fileSize = calculateFileSize(base64);

            SummaryInformation summaryInfo = workbook.getSummaryInformation();
            Date creationDate = summaryInfo != null ? summaryInfo.getCreateDateTime() : null;
            // The last-save time of the summary information serves as the last-modified date. The
            // DOC and PPT parsers follow the same rule.
            Date lastModifiedDate = summaryInfo != null ? summaryInfo.getLastSaveDateTime() : null;

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (Exception e) {
            logger.error("Failed to process XLS: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_OFFICE_DOCUMENT_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractDocProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        // Parses a legacy Word document from the stream. The resource is closed when the block
        // exits.
        try (HWPFDocument document = new HWPFDocument(inputStream)) {
            long fileSize = calculateFileSize(base64);

            SummaryInformation summaryInfo = document.getSummaryInformation();
            Date creationDate = null;
            Date lastModifiedDate = null;

            // The nested checks give the same result as the ternaries in the XLS and PPT parsers:
            // a missing summary or date leaves null.
            if (summaryInfo != null) {
                if (summaryInfo.getCreateDateTime() != null) {
                    creationDate = summaryInfo.getCreateDateTime();
                }
                if (summaryInfo.getLastSaveDateTime() != null) {
                    lastModifiedDate = summaryInfo.getLastSaveDateTime();
                }
            }

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (Exception e) {
            logger.error("Failed to process DOC: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_OFFICE_DOCUMENT_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractPptProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        // Parses a legacy PowerPoint file. The summary-information handling is identical to the
        // XLS parser.
        try (HSLFSlideShow slideShow = new HSLFSlideShow(inputStream)) {
            long fileSize = calculateFileSize(base64);

            SummaryInformation summaryInfo = slideShow.getSummaryInformation();
            Date creationDate = summaryInfo != null ? summaryInfo.getCreateDateTime() : null;
            Date lastModifiedDate = summaryInfo != null ? summaryInfo.getLastSaveDateTime() : null;

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (Exception e) {
            logger.error("Failed to process PPT: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_OFFICE_DOCUMENT_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    private static DocumentPropertiesResponse extractImageProperties(
            InputStream inputStream,
            String fileName,
            String base64) {
        try {
            // The reader detects the image format from the stream content, not from the file
            // name's extension.
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);

            long fileSize = calculateFileSize(base64);

            Date creationDate = null;
            Date lastModifiedDate = null;

            // Takes the first EXIF sub-IFD directory only. The original capture time becomes the
            // creation date and the digitized time becomes the last-modified date, so a PNG
            // without EXIF gets neither from here.
            ExifSubIFDDirectory exifDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exifDirectory != null) {
                creationDate = exifDirectory.getDateOriginal();
                lastModifiedDate = exifDirectory.getDateDigitized();
            }

            // Fallback applies only to the creation date, using the file-system directory's
            // modified-date tag. The last-modified date is not given a fallback.
            if (creationDate == null) {
                FileSystemDirectory fileSystemDirectory = metadata.getFirstDirectoryOfType(FileSystemDirectory.class);
                if (fileSystemDirectory != null) {
                    creationDate = fileSystemDirectory.getDate(FileSystemDirectory.TAG_FILE_MODIFIED_DATE);
                }
            }

            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);

            return response;
        } catch (ImageProcessingException | IOException e) {
            logger.error("Failed to process image: {}", e.getMessage(), e);
            return createErrorResponse(
                    ERROR_IMAGE_PROCESSING,
                    "Error: " + e.getMessage(),
                    base64,
                    fileName
            );
        }
    }

    /**
     * Every error response still carries the estimated size and the file name, so base64 must be
     * non-null when this is called.
     */
    private static DocumentPropertiesResponse createErrorResponse(String errorCode, String message, String base64, String fileName) {
        DocumentPropertiesResponse response = DocumentPropertiesResponse.error(errorCode, message);
        response.setFileSize(calculateFileSize(base64));
        response.setFileName(fileName);
        return response;
    }

    /**
     * Returns null instead of throwing on malformed input; extractProperties checks for that null.
     */
    private static InputStream base64ToInputStream(String base64) {
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(base64);
            return new ByteArrayInputStream(decodedBytes);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid base64 string: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Every 4 base64 characters encode 3 bytes, so the length is scaled by 0.75 and truncated. For
     * example, "QUJD" gives 4 × 0.75 = 3, and a length of 6 gives 4.5, truncated to 4. Padding is
     * counted too: "QQ==" yields 3 although it decodes to 1 byte.
     */
    private static long calculateFileSize(String base64) {
        return (long) (base64.length() * 0.75);
    }

    /**
     * Wraps the nullable Calendar creation date as an Optional Date. info itself must be non-null,
     * since it is dereferenced directly.
     */
    private static Optional<Date> extractCreationDateFromPdfMetadata(PDDocumentInformation info) {
        if (info.getCreationDate() != null) {
            return Optional.of(info.getCreationDate().getTime());
        }
        return Optional.empty();
    }

}
