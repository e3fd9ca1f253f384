/*
 * Writes a whole string to a file given by path, using the platform's default charset and
 * truncating any existing file. Try-with-resources closes the writer even when the write fails.
 * The IOException is logged, not thrown.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileUtils {

    /**
     * Writes the content to the file at path, replacing the file; a failure is only logged.
     */
    public static void createSimpleLogFile(Context context, String path, String content) {
        try (Writer writer = new FileWriter(path)) {
            writer.write(content);
        } catch (IOException e) {
            Log.w("FileUtils", "Can't write " + path, e);
        }
    }
}
