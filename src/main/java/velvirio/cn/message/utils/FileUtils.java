/*
 * Static helpers for files: judging a document kind from the MIME type of a file name, writing and
 * reading line-based CSV files, formatting and parsing readable sizes, MD5 hashing and byte
 * copying. The stream methods close what they open in a finally block through closeIO, and they
 * also close a stream the caller passes in. I/O failures are logged and reported as false, null or
 * 0 rather than thrown.
 */
package velvirio.cn.message.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import velvirio.cn.sc_base.StringUtils;

public class FileUtils {
    public static final String TAG = FileUtils.class.getCanonicalName();

    /**
     * These are binary multiples for the size formatter and parser, so 1 KB here means 1024 bytes.
     */
    public static final long ONE_K = 1024L;
    public static final long ONE_M = 1024L * ONE_K;
    public static final long ONE_G = 1024L * ONE_M;

    /**
     * Each set holds complete MIME types, and each is*File check needs an exact match against one
     * of them.
     */
    private static final HashSet<String> PREFIX_VIDEO = new HashSet<>();
    private static final HashSet<String> PREFIX_IMAGE = new HashSet<>();
    private static final HashSet<String> PREFIX_PDF = new HashSet<>();
    private static final HashSet<String> PREFIX_MS_WORD = new HashSet<>();
    private static final HashSet<String> PREFIX_MS_EXCEL = new HashSet<>();
    private static final HashSet<String> PREFIX_MS_PPT = new HashSet<>();

    static {
        PREFIX_VIDEO.add("video/mp4");

        PREFIX_IMAGE.add("image/jpeg");
        PREFIX_IMAGE.add("image/png");

        PREFIX_PDF.add("application/pdf");

        PREFIX_MS_WORD.add("application/msword");
        PREFIX_MS_WORD.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");

        PREFIX_MS_EXCEL.add("application/vnd.ms-excel");
        PREFIX_MS_EXCEL.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        PREFIX_MS_PPT.add("application/vnd.ms-powerpoint");
        PREFIX_MS_PPT.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    /**
     * Looks the type up from the name in the path through the platform file name map, and never
     * opens the file. A name with no known type can give null, which each is*File check treats as
     * no match.
     */
    public static String getMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(path);
    }

    public static boolean isVideoFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_VIDEO.contains(mimeType)) {
            return false;
        }

        return true;
    }

    /**
     * Only image/jpeg and image/png count, so a name whose type is image/gif returns false.
     */
    public static boolean isImageFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_IMAGE.contains(mimeType)) {
            return false;
        }

        return true;
    }

    public static boolean isPdfFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_PDF.contains(mimeType)) {
            return false;
        }

        return true;
    }

    /**
     * Both the legacy binary type and the Open XML type are accepted. The Excel and PowerPoint
     * checks below follow the same pattern.
     */
    public static boolean isWordFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_MS_WORD.contains(mimeType)) {
            return false;
        }

        return true;
    }

    public static boolean isExcelFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_MS_EXCEL.contains(mimeType)) {
            return false;
        }

        return true;
    }

    public static boolean isPptFile(String fileName) {
        String mimeType = getMimeType(fileName);
        if (TextUtils.isEmpty(mimeType)
                || !PREFIX_MS_PPT.contains(mimeType)) {
            return false;
        }

        return true;
    }

    /**
     * Writes each row as it is, followed by CRLF, with no quoting or escaping, so rows must
     * already be formatted CSV lines. An existing file is truncated, and missing parent folders
     * are created first. Returns false for a directory target or when folder creation or writing
     * fails, and a partly written file can remain.
     */
    public static boolean exportCsv(File csvFile, List<String> rows) {
        if (csvFile.isDirectory()) {
            return false;
        }

        if (!csvFile.getParentFile().exists()) {
            if (!csvFile.getParentFile().mkdirs()) {
                return false;
            }
        }

        FileOutputStream os = null;
        BufferedWriter writer = null;
        try {
            os = new FileOutputStream(csvFile);
            writer = new BufferedWriter(new OutputStreamWriter(os));

            for (String row : rows) {
                writer.append(row).append("\r\n");
            }

            writer.flush();
            os.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            return false;
        } finally {
            // Closes the writer before the underlying stream so any buffered text goes into a
            // stream that is still open.
            closeIO(writer);
            closeIO(os);
        }

        return true;
    }

    /**
     * Returns the lines of the file with their terminators removed, one string per line and not
     * split into fields, so a file from exportCsv gives its rows back. Gives null for a missing
     * file, a directory or a read error, and an empty list for an empty file.
     */
    public static List<String> importCsv(File csvFile) {
        if (!csvFile.exists() || csvFile.isDirectory()) {
            return null;
        }

        FileInputStream is = null;
        BufferedReader reader = null;
        List<String> rows = null;
        try {
            is = new FileInputStream(csvFile);
            reader = new BufferedReader(new InputStreamReader(is));

            rows = new ArrayList<>();
            while (true) {
                String row = reader.readLine();
                if (row == null) {
                    break;
                }

                rows.add(row);
            }

            return rows;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            return null;
        } finally {
            closeIO(reader);
            closeIO(is);
        }
    }

    /**
     * A null file reports "0B". A missing file also gives 0B, because File.length() returns 0 for
     * it.
     */
    public static String getFileSize(File file) {
        if (file == null) {
            return "0B";
        }

        return getSizeByLength(file.length());
    }

    /**
     * Picks the largest binary unit not above the length and prints two decimals. For example,
     * 1536 is below ONE_M, so it becomes 1536 / 1024.0 = 1.5 and prints "1.50KB", while 500 prints
     * "500B". Locale.CHINA keeps '.' as the decimal separator, which convertSize2Length parses.
     */
    public static String getSizeByLength(long length) {
        if (length < ONE_K) {
            return String.format(Locale.CHINA, "%dB", length);
        } else if (length < ONE_M) {
            return String.format(Locale.CHINA, "%.2fKB", length / (ONE_K + 0.0));
        } else if (length < ONE_G) {
            return String.format(Locale.CHINA, "%.2fMB", length / (ONE_M + 0.0));
        } else {
            return String.format(Locale.CHINA, "%.2fGB", length / (ONE_G + 0.0));
        }
    }

    /**
     * Reverses getSizeByLength. The text before the first letter is the number, and the rest is
     * the unit, matched case-insensitively as empty, b, k/kb, m/mb or g/gb. For "1.5MB" the number
     * is 1.5 and the unit is mb, giving round(1.5 * 1048576) = 1572864, and "1.50KB" gives back
     * 1536. Empty input, a leading letter or an unknown unit gives 0.
     */
    public static long convertSize2Length(String sizeString) {
        if (TextUtils.isEmpty(sizeString)) {
            return 0L;
        }

        String[] sizeSet = sizeString.split("[a-z|A-Z]");
        if (!TextUtils.isEmpty(sizeSet[0])) {
            double size = 0.0;
            try {
                // An unparseable number is logged and leaves size at 0, so the result is 0
                // whatever the unit.
                size = Double.valueOf(sizeSet[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String unit = sizeString.substring(sizeSet[0].length());
            if (TextUtils.equals("", unit.toLowerCase()) || TextUtils.equals("b", unit.toLowerCase())) {
                return Math.round(size);
            } else if (TextUtils.equals("k", unit.toLowerCase()) || TextUtils.equals("kb", unit.toLowerCase())) {
                return Math.round(size * ONE_K);
            } else if (TextUtils.equals("m", unit.toLowerCase()) || TextUtils.equals("mb", unit.toLowerCase())) {
                return Math.round(size * ONE_M);
            } else if (TextUtils.equals("g", unit.toLowerCase()) || TextUtils.equals("gb", unit.toLowerCase())) {
                return Math.round(size * ONE_G);
            }
        }

        return 0L;
    }

    /**
     * The InputStream overload closes the stream opened here.
     */
    public static String md5Hex(File file) {
        if (!file.exists()) {
            return null;
        }

        try {
            return md5Hex(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());

            return null;
        }
    }

    /**
     * Reads in 8 KiB chunks and passes only the bytes actually read to the digest. It closes the
     * given stream in every case, so the caller must not use it afterwards, and it returns null on
     * a read failure.
     */
    public static String md5Hex(InputStream inputStream) {
        byte[] buffer = new byte[(int) (8 * ONE_K)];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }

                md5.update(buffer, 0, length);
            }

            return StringUtils.toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());

            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            return null;
        } finally {
            closeIO(inputStream);
        }
    }

    /**
     * Overwrites dstFile if it exists and does not create its parent folders. Copies in 128 KiB
     * chunks and returns false if the source is missing or any open, read or write fails, which
     * can leave a partial destination.
     */
    public static boolean copyFile(File srcFile, File dstFile) {
        if (!srcFile.exists()) {
            return false;
        }

        FileInputStream srcInputStream = null;
        FileOutputStream dstOutputStream = null;
        try {
            srcInputStream = new FileInputStream(srcFile);
            dstOutputStream = new FileOutputStream(dstFile);

            byte[] buffer = new byte[(int) (128 * ONE_K)];
            while (true) {
                int length = srcInputStream.read(buffer);
                if (length == -1) {
                    break;
                }

                dstOutputStream.write(buffer, 0, length);
            }
            dstOutputStream.flush();

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            return false;
        } finally {
            closeIO(srcInputStream);
            closeIO(dstOutputStream);
        }
    }

    /**
     * Runs the same copy loop as the file overload but takes ownership of srcInputStream, which is
     * closed on success and failure alike.
     */
    public static boolean copyFile(InputStream srcInputStream, File dstFile) {
        if (srcInputStream == null) {
            return false;
        }

        FileOutputStream dstOutputStream = null;
        try {
            dstOutputStream = new FileOutputStream(dstFile);

            byte[] buffer = new byte[(int) (128 * ONE_K)];
            while (true) {
                int length = srcInputStream.read(buffer);
                if (length == -1) {
                    break;
                }

                dstOutputStream.write(buffer, 0, length);
            }
            dstOutputStream.flush();

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            return false;
        } finally {
            closeIO(srcInputStream);
            closeIO(dstOutputStream);
        }
    }

    /**
     * Closes without complaint on null and logs and swallows an IOException, so a finally block
     * can close several streams and one failure does not skip the rest.
     */
    public static final void closeIO(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
