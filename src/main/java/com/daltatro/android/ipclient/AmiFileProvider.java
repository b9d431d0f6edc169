package com.daltatro.android.ipclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;

/**
 * FileProvider implementation for a fixed list of shared files;
 * controls file access by hashed path, so other files may never be got via this provider
 */

public class AmiFileProvider extends ContentProvider {

    /**
     * Parallel arrays indexed by file number: the name, root, subdir and MIME type of entry i sit
     * at the same index, and shared_files_count must match their length.
     */
    public static final String[] shared_files_name = {"log.log","log.log.1",};
    public static final int shared_files_count=2;
    public static final int root_files_path=1;
    public static final int root_external_path=2;
    public static final int[] shared_files_root={root_external_path,root_external_path,};
    public static final String providerAuthority = BuildConfig.APPLICATION_ID+".provider";
    public static final String[] shared_files_subdir = {"/","/",};
    public static final String[] shared_files_mime = {"text/plain","text/plain",};

    /**
     * Builds dir + subdir + name. When external storage is not mounted, the external root falls
     * back to the internal files dir, so the file's path and hash change with storage state. A
     * number at or above the count throws IllegalArgumentException, and a negative one fails on
     * array access.
     */
    public static String getSharedFilePath(Context context, int number) {
        if(number>=shared_files_count)throw new IllegalArgumentException("Wrong shared file number");
        File dir;
        switch(shared_files_root[number]) {
            case root_external_path:
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) dir= context.getExternalFilesDir(null);
                else dir= context.getFilesDir();
                break;
            case root_files_path:
                dir=context.getFilesDir();
                break;
            default:
                throw new IllegalArgumentException("Wrong shared file root");
        }
        return dir.getAbsolutePath()+shared_files_subdir[number]+shared_files_name[number];
    }

    /**
     * Each byte is formatted as two uppercase hex digits and the result is lowercased, giving 32
     * characters; getBytes uses the platform default charset.
     */
    public static String md5Hash(final String string) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("md5");
            md.update(string.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte by : bytes) {
                sb.append(String.format("%02X", by));
            }
            return sb.toString().toLowerCase();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("MD5 hash instance not found");
        }
    }

    public static String getSharedFileHash(Context context, int number)
    {
        // The hash mixes path, MIME type, application id and the local date in yyyy-MM-dd form, so
        // a URI built one day stops resolving the next.
        LocalDate now = LocalDate.now();
        return md5Hash(getSharedFilePath(context,number)+shared_files_mime[number]+BuildConfig.APPLICATION_ID+now.toString());
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Registration must use providerAuthority, be unexported and allow URI permission grants,
        // or attaching fails with SecurityException.
        if (!info.authority.equals(providerAuthority))
            throw new SecurityException("Wrong provider authority" + info.authority);
        if (info.exported)
            throw new SecurityException("Provider must not be exported");
        if (!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
    }

    public static Uri getUriForFile(Context context, File file, String displayName) {
        String path;
        try {
            // The canonical path is compared with each configured path; a file outside the list
            // throws instead of getting a URI.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        for (int i=0;i<shared_files_count;i++) {
            if (getSharedFilePath(context,i).equals(path)) {
                // A null or empty displayName falls back to the stored name, giving for example
                // hash/log.log.1.
                String displayNameFin = ((displayName == null) || (displayName.isEmpty())) ? shared_files_name[i] : displayName;
                String encodedPath = Uri.encode(getSharedFileHash(context, i)) + "/" + Uri.encode(displayNameFin);
                return new Uri.Builder().scheme("content").authority(providerAuthority).encodedPath(encodedPath).build();
            }
        }
        throw new IllegalArgumentException("Failed to find shared file " + path);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context,file,null);
    }

    public static int getFileNumForUri(Context context, Uri uri) {
        String encodedPath = uri.getEncodedPath();
        String hash;
        if(encodedPath!=null) {
            // The hash is the text between the leading slash and the next slash, so
            // "/ab12/log.log" yields "ab12"; the display name after it is not checked.
            if(null!=(hash= Uri.decode(encodedPath.substring(1, encodedPath.indexOf('/', 1)))))
                for (int i=0;i<shared_files_count;i++)
                {
                    if (getSharedFileHash(context,i).equals(hash))
                        return i;
                }
        }
        throw new IllegalArgumentException("Failed to find shared file for uri "+uri);
    }

    public static File getFileForUri(Context context, Uri uri) {
        return new File(getSharedFilePath(context,getFileNumForUri(context, uri)));
    }

    public static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file;

        file=getFileForUri(getContext(),uri);

        if (projection == null) {
            projection = COLUMNS;
        }

        // Two passes: the first counts recognised columns to size the arrays, and the second fills
        // them in projection order. Unknown columns are dropped, and a projection with none
        // returns null.
        int colouts = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col) || OpenableColumns.SIZE.equals(col)) {
                colouts++;
            }
        }
        if(colouts==0)return null;

        String[] cols = new String[colouts];
        Object[] values = new Object[colouts];
        colouts = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[colouts] = OpenableColumns.DISPLAY_NAME;
                // Reports the file's own name, not the display name carried in the URI.
                values[colouts++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[colouts] = OpenableColumns.SIZE;
                values[colouts++] = file.length();
            }
        }

        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return shared_files_mime[getFileNumForUri(getContext(),uri)];
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r", is parsed into open flags; the file is opened only after
        // the URI resolves to a listed entry.
        return ParcelFileDescriptor.open(getFileForUri(getContext(),uri),ParcelFileDescriptor.parseMode(mode));
    }
}
