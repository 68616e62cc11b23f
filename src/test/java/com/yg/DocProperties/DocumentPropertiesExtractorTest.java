/*
 * Builds or loads sample documents, Base64-encodes them and checks that the extractor returns two
 * fixed dates for PDF, Office Open XML, legacy Office and JPEG input. It also checks which error
 * code each kind of bad input gets. The PDF, docx, xls and ppt samples are generated in memory
 * with the dates set; the doc and jpg come from classpath resources that must carry the same two
 * instants.
 */
package com.yg.DocProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.POIDocument;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class DocumentPropertiesExtractorTest {
    /**
     * Fixed UTC instants with whole seconds; every sample that has dates must round-trip exactly
     * to these for Date.equals to pass.
     */
    private static final Date CREATED = Date.from(Instant.parse("2021-03-04T10:20:30Z"));
    private static final Date MODIFIED = Date.from(Instant.parse("2022-05-06T11:22:33Z"));

    private static DocumentPropertiesResponse extract(byte[] bytes, String fileName) {
        return DocumentPropertiesExtractor.extractProperties(Base64.getEncoder().encodeToString(bytes), fileName);
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = DocumentPropertiesExtractorTest.class.getResourceAsStream("/" + name)) {
            // getResourceAsStream returns null for an absent resource, so a missing sample fails
            // here with a NullPointerException rather than an assertion.
            return in.readAllBytes();
        }
    }

    private static void assertDates(DocumentPropertiesResponse response) {
        // The supplier builds the message only on failure, showing the extractor's own error text.
        assertTrue(response.isSuccess(), response::getErrorMessage);
        assertEquals(CREATED, response.getCreationDate());
        assertEquals(MODIFIED, response.getLastModifiedDate());
    }

    private static Calendar calendar(Date date) {
        // setTime keeps the same instant in any default time zone, so PDFBox stores CREATED and
        // MODIFIED unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Test
    void pdfDatesComeFromDocumentInformation() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.getDocumentInformation().setCreationDate(calendar(CREATED));
            document.getDocumentInformation().setModificationDate(calendar(MODIFIED));
            document.save(out);
        }
        DocumentPropertiesResponse response = extract(out.toByteArray(), "report.pdf");
        assertDates(response);
        assertEquals("report.pdf", response.getFileName());
    }

    @Test
    void officeOpenXmlDatesComeFromCoreProperties() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            POIXMLProperties.CoreProperties core = document.getProperties().getCoreProperties();
            // These core-property setters take Optional values rather than a plain Date.
            core.setCreated(Optional.of(CREATED));
            core.setModified(Optional.of(MODIFIED));
            document.write(out);
        }
        assertDates(extract(out.toByteArray(), "letter.docx"));
    }

    @Test
    void docDatesComeFromSummaryInformation() throws Exception {
        assertDates(extract(resource("sample.doc"), "sample.doc"));
    }

    private static byte[] withSummaryDates(POIDocument document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try (document) closes the passed-in document after writing, so callers hand over a fresh
        // instance they don't reuse.
        try (document) {
            // Creates the summary and document summary streams if absent, so the following
            // getSummaryInformation call has an object to set dates on.
            document.createInformationProperties();
            document.getSummaryInformation().setCreateDateTime(CREATED);
            document.getSummaryInformation().setLastSaveDateTime(MODIFIED);
            document.write(out);
        }
        return out.toByteArray();
    }

    @Test
    void xlsAndPptDatesComeFromSummaryInformation() throws Exception {
        assertDates(extract(withSummaryDates(new HSSFWorkbook()), "sheet.xls"));
        assertDates(extract(withSummaryDates(new HSLFSlideShow()), "slides.ppt"));

        // A workbook written without createInformationProperties covers the case with no summary
        // dates, where extraction must still succeed and leave the creation date null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            workbook.write(out);
        }
        DocumentPropertiesResponse withoutSummary = extract(out.toByteArray(), "bare.xls");
        assertTrue(withoutSummary.isSuccess(), withoutSummary::getErrorMessage);
        assertNull(withoutSummary.getCreationDate());
    }

    @Test
    void imageDatesComeFromExifAndExtensionIgnoresCase() throws Exception {
        // The upper-case name PHOTO.JPG checks that the extension match ignores case.
        assertDates(extract(resource("sample.jpg"), "PHOTO.JPG"));
    }

    @Test
    void errorsCarryTheirCodes() {
        // The same bytes are used for every file type, so only the extension decides which error
        // code comes back.
        byte[] corrupt = "not a real file".getBytes();
        assertEquals("INVALID_BASE64", DocumentPropertiesExtractor.extractProperties(null, "a.pdf").getErrorCode());
        assertEquals("INVALID_BASE64", DocumentPropertiesExtractor.extractProperties(" ", "a.pdf").getErrorCode());
        // Even a decodable payload is rejected as INVALID_BASE64 when the file name is empty.
        assertEquals("INVALID_BASE64", DocumentPropertiesExtractor.extractProperties("QUJD", "").getErrorCode());
        assertEquals("INVALID_BASE64", DocumentPropertiesExtractor.extractProperties("%%%", "a.pdf").getErrorCode());
        // txt is not a handled extension, so its code differs from the parse errors below.
        assertEquals("UNSUPPORTED_FILE_TYPE", extract(corrupt, "notes.txt").getErrorCode());
        assertEquals("PDF_PROCESSING_ERROR", extract(corrupt, "bad.pdf").getErrorCode());
        assertEquals("OFFICE_DOCUMENT_PROCESSING_ERROR", extract(corrupt, "bad.docx").getErrorCode());
        assertEquals("IMAGE_PROCESSING_ERROR", extract(corrupt, "bad.png").getErrorCode());
    }
}
