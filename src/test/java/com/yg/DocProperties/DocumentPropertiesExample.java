/*
 * Command-line demo that reads each path argument whole, Base64-encodes it, and passes it to the
 * extractor with the bare file name. It prints one summary line per file.
 */
package com.yg.DocProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class DocumentPropertiesExample {
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            // Only the last path element is passed; the tests show its extension picks the parser.
            String fileName = Path.of(arg).getFileName().toString();
            String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(arg)));
            DocumentPropertiesResponse response = DocumentPropertiesExtractor.extractProperties(base64, fileName);
            // A failed result still prints its dates and size, which are then null and 0.
            String result = response.isSuccess()
                    ? "success"
                    : response.getErrorCode() + " (" + response.getErrorMessage() + ")";
            System.out.println(fileName + ": " + result
                    + ", created " + response.getCreationDate()
                    + ", modified " + response.getLastModifiedDate()
                    + ", size " + response.getFileSize());
        }
    }
}
