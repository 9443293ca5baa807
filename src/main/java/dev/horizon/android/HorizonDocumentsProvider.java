/*
 * Exposes natively managed files to the system document picker as a DocumentsProvider whose
 * operations are all answered by the horizon_android library. Each request goes through call,
 * which passes the app's files directory, an operation name, a document ID and an extra string to
 * nativeCall. query turns the JSON array of row objects from read operations into a cursor.
 * Modifying operations go through changed, which also notifies observers of the roots and of the
 * affected folders so open listings refresh. File contents are opened separately by nativeOpen,
 * which returns a raw descriptor.
 */
package dev.horizon.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HorizonDocumentsProvider extends DocumentsProvider {
    /**
     * Default root projection when the caller passes null; each column name is also the JSON key
     * read from the native rows.
     */
    private static final String[] ROOT_COLUMNS = {
        DocumentsContract.Root.COLUMN_ROOT_ID,
        DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        DocumentsContract.Root.COLUMN_TITLE,
        DocumentsContract.Root.COLUMN_FLAGS,
        DocumentsContract.Root.COLUMN_MIME_TYPES,
        DocumentsContract.Root.COLUMN_ICON
    };
    /**
     * Default document projection used the same way for document and child queries.
     */
    private static final String[] DOCUMENT_COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED
    };

    @Override
    public boolean onCreate() {
        // The library must be loaded here, before any query reaches the native methods below.
        System.loadLibrary("horizon_android");
        return true;
    }

    private static native String nativeCall(String dataDir, String operation, String documentId, String extra)
        throws FileNotFoundException;
    private static native int nativeOpen(String dataDir, String documentId, String mode)
        throws FileNotFoundException;

    private String call(String operation, String documentId, String extra) throws FileNotFoundException {
        // Every native call receives the app's files directory as its data root, so the native
        // side resolves document IDs relative to it.
        return nativeCall(getContext().getFilesDir().getAbsolutePath(), operation, documentId, extra);
    }

    // Builds a cursor from the JSON array of row objects returned by the native side
    private Cursor query(String operation, String documentId, String[] projection, String[] fallback)
        throws FileNotFoundException {
        // Columns come from the caller's projection when given, else from the fallback, and each
        // one is filled by the same-named key of every row.
        MatrixCursor out = new MatrixCursor(projection != null ? projection : fallback);
        try {
            JSONArray rows = new JSONArray(call(operation, documentId, ""));
            for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                JSONObject row = rows.getJSONObject(rowIndex);
                Object[] values = new Object[out.getColumnCount()];
                for (int column = 0; column < values.length; column++) {
                    String key = out.getColumnName(column);
                    // A key missing from a row gives null, so rows may omit columns.
                    Object value = row.opt(key);
                    if (DocumentsContract.Root.COLUMN_ICON.equals(key)) {
                        // The icon column always gets the application's own icon resource,
                        // whatever the native row holds.
                        value = getContext().getApplicationInfo().icon;
                    }
                    // JSON null becomes a real null so the cursor reports the column as null
                    // rather than as an object.
                    values[column] = value == JSONObject.NULL ? null : value;
                }
                out.addRow(values);
            }
            return out;
        } catch (JSONException error) {
            // The half-built cursor is closed before the error is reported as a missing document.
            out.close();
            throw new FileNotFoundException("Invalid Horizon document response");
        }
    }

    // Runs a modifying operation, notifies observers and returns the resulting document ID
    private String changed(String operation, String documentId, String extra) throws FileNotFoundException {
        String response = call(operation, documentId, extra);
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(
            DocumentsContract.buildRootsUri(getContext().getPackageName() + ".documents"),
            null
        );
        // For "horizon/a/b.txt" the parent is "horizon/a"; an ID without a slash falls back to
        // "horizon".
        int separator = documentId.lastIndexOf('/');
        String parentDocumentId = separator >= 0 ? documentId.substring(0, separator) : "horizon";
        // For create and mkdir the ID passed in is already the parent folder, so that folder is
        // the one notified.
        if ("create".equals(operation) || "mkdir".equals(operation)) parentDocumentId = documentId;
        resolver.notifyChange(
            DocumentsContract.buildChildDocumentsUri(
                getContext().getPackageName() + ".documents",
                parentDocumentId
            ),
            null
        );
        // Copy and move also add a document to the target folder given as extra.
        if ("copy".equals(operation) || "move".equals(operation)) {
            resolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(getContext().getPackageName() + ".documents", extra),
                null
            );
        }
        try {
            // Wrapping the response in brackets lets a single JSON value parse as an array, so
            // "\"horizon/a/new.txt\"" becomes the ID horizon/a/new.txt.
            JSONArray rows = new JSONArray("[" + response + "]");
            return rows.optString(0, null);
        } catch (JSONException error) {
            throw new FileNotFoundException("Invalid document ID");
        }
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        return query("roots", "", projection, ROOT_COLUMNS);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        return query("document", documentId, projection, DOCUMENT_COLUMNS);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
        throws FileNotFoundException {
        Cursor out = query("children", parentDocumentId, projection, DOCUMENT_COLUMNS);
        // Uses the same children URI that changed notifies, so this listing refreshes after a
        // modification in the folder.
        out.setNotificationUri(
            getContext().getContentResolver(),
            DocumentsContract.buildChildDocumentsUri(
                getContext().getPackageName() + ".documents",
                parentDocumentId
            )
        );
        return out;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            // Only the exact text "true" counts as a child; any other answer or a native
            // FileNotFoundException yields false.
            return "true".equals(call("child", parentDocumentId, documentId));
        } catch (FileNotFoundException ignored) {
            return false;
        }
    }

    @Override
    public DocumentsContract.Path findDocumentPath(String parentDocumentId, String documentId) throws FileNotFoundException {
        try {
            // A null parent becomes an empty extra string; the native side returns the IDs along
            // the path as a JSON string array.
            JSONArray rows = new JSONArray(call("path", documentId, parentDocumentId == null ? "" : parentDocumentId));
            ArrayList<String> path = new ArrayList<>();
            for (int index = 0; index < rows.length(); index++) {
                path.add(rows.getString(index));
            }
            // The root ID "horizon" is set only for a path from the root; a path relative to a
            // given parent carries no root ID.
            return new DocumentsContract.Path(parentDocumentId == null ? "horizon" : null, path);
        } catch (JSONException error) {
            throw new FileNotFoundException("Invalid document path");
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
        throws FileNotFoundException {
        // Cancellation is checked once, before the native open starts.
        if (signal != null) signal.throwIfCanceled();
        int descriptor = nativeOpen(getContext().getFilesDir().getAbsolutePath(), documentId, mode);
        // adoptFd takes ownership of the native descriptor, so closing the returned
        // ParcelFileDescriptor closes it.
        return ParcelFileDescriptor.adoptFd(descriptor);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
        throws FileNotFoundException {
        // Only the folder MIME type selects mkdir; any other type creates a file, and the type
        // itself is not passed on.
        String operation = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)
            ? "mkdir"
            : "create";
        // The display name travels as the extra string, and changed returns the new document's ID.
        return changed(operation, parentDocumentId, displayName);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        return changed("rename", documentId, displayName);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        changed("delete", documentId, "");
    }

    @Override
    public String copyDocument(String sourceDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        // The target folder is the extra string, which changed also notifies as a second affected
        // folder.
        return changed("copy", sourceDocumentId, targetParentDocumentId);
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId)
        throws FileNotFoundException {
        // Only the source and target IDs are passed to the native move.
        return changed("move", sourceDocumentId, targetParentDocumentId);
    }

    @Override
    public void removeDocument(String documentId, String parentDocumentId) throws FileNotFoundException {
        // Handled as a full delete, so observers get the same notifications as for deleteDocument.
        deleteDocument(documentId);
    }
}
