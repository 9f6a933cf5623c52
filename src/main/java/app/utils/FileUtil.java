/*
 * Static helpers for reading, counting, picking, deleting and trimming files, and for formatting
 * byte sizes. Some read helpers pass IOException on to the caller, while others swallow it and
 * return an empty string or zero, so each caller must know which style it is using. Trimming
 * starts in sanitizeFile, which counts newline bytes with getLineCount and then has
 * removeFirstLinesFromFile rewrite the file in place, keeping its later lines plus a marker line.
 * The file picker stores the last chosen folder in the Pref singleton, so each dialog opens where
 * the previous one ended.
 */
package app.utils;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

/**
 * <h1>File utilities</h1>
 */
public class FileUtil {

    /**
     * Reads the whole file into memory, so a large file costs its full size plus about a third
     * more for the Base64 text. A read failure is printed and leaves encoded null, which makes the
     * method return an empty string rather than throw.
     */
    public static final String fileToBase64String(File fl) {

        byte[] bytes = null;
        byte[] encoded = null;
        try {
            bytes = FileUtils.readFileToByteArray(fl);
            encoded = Base64.getEncoder().encode(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (encoded == null) return "";
        // Base64 output is pure ASCII, so decoding it as US-ASCII maps each byte to exactly one
        // character.
        return new String(encoded, StandardCharsets.US_ASCII);
    }

    /**
     * Read text file to String.
     * @param path - the file path (e.g. "c:/myTextFile.txt").
     * @return content - Text file, as a String.
     * @throws IOException - Error reading the file.
     */
    public static String readFile(String path, Charset encoding) throws IOException {

        // The whole file is read at once, and the charset is applied only afterwards; bytes that
        // are invalid in that charset are replaced rather than raising an error.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }


    /**
     * <h2>Get file contents as String</h2>
     * Read file as String
     *
     * @param inputStream Input stream
     * @return String
     */
    public static String readFromInputStream(InputStream inputStream) {

        // Decodes with the platform default charset and closes the given stream when done. Every
        // line, including the last, gets a trailing newline, so input without a final newline
        // gains one; an IOException part-way through discards what was read and returns an empty
        // string.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            StringBuilder resultStringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                resultStringBuilder.append(line).append("\n");
            }
            return resultStringBuilder.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * <h2>Number of lines in text file</h2>
     * Get number of non-empty lines in text file
     *
     * @param inputStream Input stream
     * @return int
     */
    public static int countLinesFromInputStream(InputStream inputStream) {

        // Only lines with at least one character are counted, so a line of spaces still counts.
        // The stream is closed afterwards, and a read error returns 0, which looks the same as
        // empty input.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            int lineCount = 0;
            while ((line = br.readLine()) != null) {
                if (!line.isEmpty()) {
                    lineCount++;
                }
            }
            return lineCount;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Shows a blocking open-file dialog limited to one extension filter and returns the chosen
     * file, or null if the user cancels.
     */
    public static File requestFile(Stage ref, String title, String filesTitle, String filesExtensions) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(filesTitle, filesExtensions));

        String lastUsedPath = Pref.get().getLastPathFile();
        // The stored folder becomes the start directory only when it is non-empty and still
        // exists, so a deleted or never-set folder falls back to the chooser's default.
        if (!lastUsedPath.isEmpty()) {
            File path = new File(lastUsedPath);
            if (path.exists()) {
                fileChooser.setInitialDirectory(new File(lastUsedPath));
            }
        }

        File chosenFile = fileChooser.showOpenDialog(ref);
        // Saves the chosen file's folder for the next dialog; a cancel leaves the stored path
        // unchanged.
        if (chosenFile != null && chosenFile.getParent() != null) {
            Pref.get().setLastPathFile(chosenFile.getParent());
        }
        return chosenFile;
    }

    /**
     * The boolean returned by delete is not checked, so callers get no signal when removal fails.
     */
    public static void removeFile(File file) {

        if (file.exists()) {
            file.delete();
        }
    }

    public static void removeDir(File tempFileLocation) {

        tempFileLocation.getParent();
    }

    /**
     * Picks the largest 1024-based unit the value reaches by taking log base 1024, then formats
     * with at most one decimal and grouping separators. For example, 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1 and the result is "1.5 KB". Zero or a
     * negative value returns a plain "0" with no unit, which also keeps log10 away from
     * non-positive input.
     */
    public static String getReadableSize(long bytes) {

        if (bytes <= 0) {
            return "0";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void sanitizeFile(String filename) {

        try {
            int numberOfLines = getLineCount(filename);
            // Integer division rounds down, for example 7 counted lines give 3.
            int halfNumberOfLines = numberOfLines / 2;
            removeFirstLinesFromFile(halfNumberOfLines, filename);
        } catch (Exception e) {}
    }

    public static void removeFirstLinesFromFile(int linecount, String filename) {

        try {
            int counter = 0;
            File path = new File(filename);
            Scanner scanner = new Scanner(path);
            ArrayList<String> lines = new ArrayList<>();
            scanner.nextLine();
            while (scanner.hasNextLine()) {
                counter++;
                String line = scanner.nextLine();
                if (counter > linecount) {
                    lines.add(line);
                }
            }
            lines.add("*** Log file has been sanitized... ***");
            scanner.close();
            // The scanner is closed before the writer opens the same path, and the writer
            // truncates the file, so the kept lines must already be held in memory.
            FileWriter writer = new FileWriter(path);
            for (String line : lines) {
                writer.write(line + "\n");
            }
            writer.close();
            lines.clear();
        } catch (Exception e) {
            Logger.get().logError("File Input/Output", "Cannot reduce text file in half");
        }
    }

    /**
     * Counts newline bytes in raw 1024-byte chunks without decoding any text. A file with content
     * but no newline reports 1, text after the last newline adds no extra count, and an empty file
     * returns 0.
     */
    public static int getLineCount(String filename) throws IOException {

        int BUF_SIZE = 1024;
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[BUF_SIZE];
            int count = 0;
            int readChars = 0;
            boolean empty = true;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                // A full buffer is scanned in one pass; a short read switches to the inner loop,
                // which scans each chunk and keeps reading until end of stream.
                if (readChars == BUF_SIZE) {
                    for (int i = 0; i < BUF_SIZE;) {
                        if (c[i++] == '\n') {
                            ++count;
                        }
                    }
                } else {
                    while (readChars != -1) {
                        System.out.println(readChars);
                        for (int i = 0; i < readChars; i++) {
                            if (c[i] == '\n') {
                                ++count;
                            }
                        }
                        readChars = is.read(c);
                    }
                }
            }
            // For example, a 5-byte file with no newline returns 1, and "a\nb" also returns 1.
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            // Closing in finally releases the file handle even when a read throws.
            is.close();
        }
    }
}
