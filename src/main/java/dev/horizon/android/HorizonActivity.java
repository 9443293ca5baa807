/*
 * Hosts the native Horizon runtime as a NativeActivity and gives it Java helpers that need Android
 * APIs. The static initializer loads horizon_android, which binds nativeDocumentResult; through
 * it, picker results for two request codes reach native code as a URI string. copyFolderTree
 * copies a storage-access folder tree into a new directory under a destination folder, walking it
 * recursively with copyFolderChildren. installApk hands an APK file path to the system package
 * installer.
 */
package dev.horizon.android;

import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HorizonActivity extends NativeActivity {
    /**
     * Implemented in horizon_android, so it can only be called after the static block below has
     * loaded that library.
     */
    private native void nativeDocumentResult(int requestCode, int resultCode, String uri);
    static {
        System.loadLibrary("horizon_android");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code only reach the superclass call above and are not
        // forwarded to native code.
        if (requestCode != 0x1005 && requestCode != 0x1006) return;
        // The URI is null when the result carries no intent or no data, so native code must accept
        // a null string here.
        String uri = data == null || data.getData() == null ? null : data.getData().toString();
        nativeDocumentResult(requestCode, resultCode, uri);
    }

    /**
     * Returns only the name of the created folder, not its path, so callers resolve it against
     * destDir themselves; resolver and file errors propagate as exceptions.
     */
    public static String copyFolderTree(Context context, String treeUriString, String destDir) throws Exception {
        Uri treeUri = Uri.parse(treeUriString);
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        // Fallback used when the provider reports no display name or only a blank one.
        String folderName = "imported_folder";
        
        try (Cursor c = context.getContentResolver().query(docUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    folderName = name.trim();
                }
            }
        }

        // Characters that are not allowed in file names on common file systems become underscores,
        // so "a:b" becomes "a_b".
        folderName = folderName.replaceAll("[/\\\\:*?\"<>|]", "_");

        // Pick a folder name that does not exist yet
        File rootDir = new File(destDir, folderName);
        int i = 1;
        // If "Photos" exists, "Photos (1)" and then "Photos (2)" are tried until a free name turns
        // up, so an earlier import is never merged into.
        while (rootDir.exists()) {
            rootDir = new File(destDir, folderName + " (" + i + ")");
            i++;
        }
        
        // mkdirs also returns false when the directory appeared in the meantime, so this only
        // fails if it still does not exist.
        if (!rootDir.mkdirs() && !rootDir.exists()) {
            throw new IOException("Failed to create folder: " + rootDir.getAbsolutePath());
        }

        copyFolderChildren(context.getContentResolver(), treeUri, docUri, rootDir);
        return rootDir.getName();
    }

    /**
     * Copies every child of docUri into destDirFile and recurses into subfolders; all child URIs
     * are built from the same treeUri so that the tree permission covers them.
     */
    private static void copyFolderChildren(ContentResolver cr, Uri treeUri, Uri docUri, File destDirFile) throws Exception {
        String docId = DocumentsContract.getDocumentId(docUri);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] projection = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        
        try (Cursor c = cr.query(childrenUri, projection, null, null, null)) {
            // A provider may return no cursor, in which case this folder is left empty.
            if (c == null) return;
            while (c.moveToNext()) {
                String childDocId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Entries without a name are skipped because no file name could be given to them.
                if (name == null || name.isEmpty()) continue;
                
                // "." and ".." would name this folder or its parent, so they become "_" as well.
                String safeName = name.replaceAll("[/\\\\:*?\"<>|]", "_").replaceAll("^\\.\\.?$", "_");
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId);
                
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    File subDir = new File(destDirFile, safeName);
                    // An existing subfolder of the same name is reused, and the recursive copy
                    // writes into it.
                    if (!subDir.exists()) subDir.mkdirs();
                    copyFolderChildren(cr, treeUri, childUri, subDir);
                } else {
                    // FileOutputStream truncates any existing file of that name, so a duplicate
                    // name in one folder keeps only the last copy.
                    File destFile = new File(destDirFile, safeName);
                    try (InputStream in = cr.openInputStream(childUri);
                         FileOutputStream out = new FileOutputStream(destFile)) {
                        // A null stream still leaves an empty file behind, because the output file
                        // was opened first.
                        if (in != null) {
                            byte[] buf = new byte[65536];
                            int r;
                            while ((r = in.read(buf)) != -1) {
                                out.write(buf, 0, r);
                            }
                            out.flush();
                        }
                    }
                }
            }
        }
    }

    public static void installApk(Context context, String path) {
        File file = new File(path);
        // A missing file returns silently, without logging or throwing.
        if (!file.exists()) return;

        // Allow passing a file:// URI to the installer on newer Android versions
        try {
            java.lang.reflect.Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Throwable ignored) {}

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Launch failures, such as no activity handling the intent, are logged instead of thrown.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.e("HorizonActivity", "Failed to launch package installer", t);
        }
    }
}
