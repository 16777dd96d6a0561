package ixvilor.movil.simprega;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads come from app-private storage through openFileInput, but the write methods target the
 * public Downloads directory, so getFileValue does not read back what setFileValue or
 * appendFileValue wrote.
 */
public class AndroidFileFunctions {

    /**
     * Get the contents of a local private file.
     *
     * @param fileName
     * @param context
     * @return the contents if the file can be read, or null if it
     * cannot be retrieved
     */

    public static String getFileValue(String fileName, Context context) {
        // Stays null and is returned when the file cannot be opened or read; an existing empty
        // file yields "" instead.
        String outputString = null;
        try {
            StringBuffer outStringBuf = new StringBuffer();
            // Open file
            FileInputStream fIn;
            fIn = context.openFileInput(fileName);

            InputStreamReader isr = new InputStreamReader(fIn);

            // Clean up: the reader and its file stream are closed even when a read fails
            try (BufferedReader inBuff = new BufferedReader(isr)) {
                String inputLine;
                /*
                 * Read the input line by line and append it to the output
                 * string buffer
                 */
                while ((inputLine = inBuff.readLine()) != null) {
                    // Add EOL character since it was taken out
                    outStringBuf.append(inputLine);
                    // readLine strips line terminators, so every line gets "\n" back, including
                    // the last: "a\nb" on disk returns as "a\nb\n".
                    outStringBuf.append("\n");
                }
            }

            return outStringBuf.toString();
        } catch (IOException e) {
        }
        return outputString;
    }


    /**
     * Appends the given value to the given file in the public Downloads
     * directory.
     *
     * @param fileName
     * @param value
     * @param context
     * @return true on success, false on failure
     */

    public static boolean appendFileValue(String fileName, String value,
                                       Context context) {
        return writeToFile(fileName, value, context, Context.MODE_APPEND);
    }


    /**
     * Sets the given value to the given file in the public Downloads
     * directory.
     *
     * @param fileName
     * @param value
     * @param context
     * @return true on success, false on failure
     */

    public static boolean setFileValue(String fileName, String value,
                                    Context context) {
        // Mode 1 takes the overwrite branch in writeToFile, so the file is truncated, not appended
        // to.
        return writeToFile(fileName, value, context, 1);
    }


    /**
     * Writes (either overwrites or appends) the given value to the given
     * file in the public Downloads directory.
     *
     * @param fileName
     * @param value
     * @param context
     * @param writeOrAppendMode one of 1, 2 (for overwriting)
     *                          or Context.MODE_APPEND
     * @return true on success, false on failure
     */

    public static boolean writeToFile(String fileName, String value,
                                   Context context, int writeOrAppendMode) {
        boolean success = false;

        /* Checks if external storage is available for read and write */
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable, mExternalStorageAvailable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Only MEDIA_MOUNTED allows the write; read-only or absent media make the method return
        // false without throwing.
        if ((mExternalStorageAvailable) && (mExternalStorageWriteable)) {
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File file = new File(path, fileName);
                    // as defined in
                    // Android.Context.MODE_WORLD_READABLE (but deprecated)
            if ((writeOrAppendMode == 1)
                    // as defined in
                    // Android.Context.MODE_WORLD_WRITEABLE (but deprecated)
                    || (writeOrAppendMode == 2)
                    || (writeOrAppendMode == Context.MODE_APPEND)){
                // Only MODE_APPEND opens in append mode; 1 and 2 truncate. Any other mode
                // skips the write and returns false. The stream is closed even when the write fails.
                try (FileOutputStream fos = new FileOutputStream(file, writeOrAppendMode == Context.MODE_APPEND)) {
                    fos.write(value.getBytes());
                } catch (IOException e) {
                    return success;
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Deletes from app-private storage, so files written by writeToFile in Downloads are not
     * touched.
     */
    public static void deleteFile(String fileName, Context context){
        context.deleteFile(fileName);
    }
}
