/*
 * Drives HorizonDocumentsProvider through ContentResolver and DocumentsContract, the way a file
 * manager would, against the app's files directory. Document IDs are the root ID "horizon"
 * followed by slash-separated paths under filesDir, so "horizon/maps/a.txt" is files/maps/a.txt.
 * setUp gives every test a fresh provider over a tree holding maps/a.txt with "hello" and an empty
 * saves folder. The tests then cover roots, child listings, ancestry and paths, reads and writes,
 * and create, rename, copy, move and delete with their change notifications. The last test covers
 * the folder-tree import in HorizonActivity.copyFolderTree.
 */
package dev.horizon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class HorizonDocumentsProviderTest {
    /**
     * URIs built from this reach the provider only if it matches the authority the provider is
     * registered under.
     */
    private static final String AUTHORITY = "dev.horizon.android.documents";
    private HorizonDocumentsProvider provider;
    private Application app;
    private ContentResolver resolver;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Registers the provider, so resolver calls and the direct calls on this instance in the
        // tests hit the same object.
        provider = Robolectric.setupContentProvider(HorizonDocumentsProvider.class);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        files = app.getFilesDir();
        write(new File(files, "maps/a.txt"), "hello");
        // mkdir returns false if the folder already exists, so this also checks that each test
        // starts from a fresh tree.
        assertTrue(new File(files, "saves").mkdir());
    }

    private static void write(File file, String text) throws Exception {
        // The mkdirs result is ignored because the parent may already exist, as maps does for the
        // second file written there.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /**
     * Only the most recent notification is compared, so call this right after the operation under
     * test.
     */
    private void assertChildrenNotified(String parentId) {
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        assertEquals(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId), notified.get(notified.size() - 1).uri);
    }

    @Test
    public void browsesRootsChildrenAndPaths() throws Exception {
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals("horizon", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
            assertEquals("Horizon", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
            // Compared by equality, so any extra root flag, not just a missing one, fails the
            // test.
            assertEquals(Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD,
                roots.getInt(roots.getColumnIndexOrThrow(Root.COLUMN_FLAGS)));
        }
        // A name holding a quote and a backslash checks that display names come back unescaped.
        write(new File(files, "maps/\"q\\\".txt"), "");
        Map<String, String> rows = new HashMap<>();
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, "horizon"), null, null, null, null)) {
            while (children.moveToNext()) rows.put(children.getString(1), children.getString(2));
            assertEquals(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "horizon"), children.getNotificationUri());
        }
        // Only the two folders appear; the file with the odd name sits inside maps, one level
        // down.
        assertEquals(Map.of("maps", Document.MIME_TYPE_DIR, "saves", Document.MIME_TYPE_DIR), rows);
        String[] projection = {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE};
        rows.clear();
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, "horizon/maps"), projection, null, null, null)) {
            while (children.moveToNext()) rows.put(children.getString(0), children.getString(1));
        }
        // Sizes come back as text: "hello" is 5 bytes and the new empty file is 0.
        assertEquals(Map.of("a.txt", "5", "\"q\\\".txt", "0"), rows);

        assertTrue(DocumentsContract.isChildDocument(resolver, document("horizon"), document("horizon/maps/a.txt")));
        // saves is a sibling branch, so the answer is false even though both documents sit under
        // the same root.
        assertFalse(DocumentsContract.isChildDocument(resolver, document("horizon/saves"), document("horizon/maps/a.txt")));
        // The path lookup below runs with MANAGE_DOCUMENTS granted; the earlier queries succeeded
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS);
        DocumentsContract.Path path = DocumentsContract.findDocumentPath(resolver, document("horizon/maps/a.txt"));
        assertEquals("horizon", path.getRootId());
        // The path lists every ancestor ID from the root down to the document itself, inclusive.
        assertEquals(List.of("horizon", "horizon/maps", "horizon/maps/a.txt"), path.getPath());
        // Called directly on the provider so the FileNotFoundException arrives unwrapped, both for
        // an unknown root prefix and for a missing file.
        assertThrows(FileNotFoundException.class, () -> provider.queryDocument("elsewhere/maps", null));
        assertThrows(FileNotFoundException.class, () -> provider.queryDocument("horizon/missing", null));
    }

    @Test
    public void writesAndReadsDocument() throws Exception {
        // Writing "hi" over "hello" must read back exactly "hi", so the stream truncates; writing
        // in place would leave "hillo".
        try (OutputStream out = resolver.openOutputStream(document("horizon/maps/a.txt"))) {
            out.write("hi".getBytes());
        }
        try (InputStream in = resolver.openInputStream(document("horizon/maps/a.txt"))) {
            assertEquals("hi", new String(in.readAllBytes()));
        }
    }

    @Test
    public void createsRenamesCopiesMovesAndDeletes() throws Exception {
        Uri saves = document("horizon/saves");
        // The new ID is the parent ID plus "/" plus the display name, and the parent's child
        // listing is notified.
        Uri slot = DocumentsContract.createDocument(resolver, saves, "text/plain", "slot");
        assertEquals(document("horizon/saves/slot"), slot);
        assertChildrenNotified("horizon/saves");
        // A second "slot" gets the " (1)" suffix instead of replacing the first one.
        assertEquals(document("horizon/saves/slot (1)"), DocumentsContract.createDocument(resolver, saves, "text/plain", "slot"));
        DocumentsContract.createDocument(resolver, saves, Document.MIME_TYPE_DIR, "old");
        assertTrue(new File(files, "saves/old").isDirectory());

        // The old slot URI stops being valid; later steps use the returned URI.
        Uri renamed = DocumentsContract.renameDocument(resolver, slot, "slot 2");
        assertEquals(document("horizon/saves/slot 2"), renamed);
        assertChildrenNotified("horizon/saves");
        // Copying a folder is recursive, so maps and its a.txt with "hello" land under saves.
        Uri copy = DocumentsContract.copyDocument(resolver, document("horizon/maps"), saves);
        assertEquals(document("horizon/saves/maps"), copy);
        assertEquals("hello", Files.readString(new File(files, "saves/maps/a.txt").toPath()));
        assertEquals(document("horizon/maps/slot 2"),
            DocumentsContract.moveDocument(resolver, renamed, saves, document("horizon/maps")));
        assertTrue(new File(files, "maps/slot 2").isFile());
        // Deletes the copied folder together with its contents.
        assertTrue(DocumentsContract.deleteDocument(resolver, copy));
        assertChildrenNotified("horizon/saves");
        assertTrue(DocumentsContract.removeDocument(resolver, document("horizon/saves/old"), saves));
        // slot was renamed and then moved away, the copy was deleted and old was removed, so only
        // "slot (1)" is left.
        assertEquals(List.of("slot (1)"), List.of(new File(files, "saves").list()));
        // A second delete of the same document fails, and so does deleting the root ID itself.
        assertThrows(FileNotFoundException.class, () -> provider.deleteDocument("horizon/saves/old"));
        assertThrows(FileNotFoundException.class, () -> provider.deleteDocument("horizon"));
    }

    @Test
    public void importsFolderTreeWithSanitizedNames() throws Exception {
        // ':' and '?' are the characters the import must rewrite to '_' in folder and file names.
        write(new File(files, "world:1/level.dat"), "hello");
        write(new File(files, "world:1/sub/b?.txt"), "deep");
        String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "horizon/world:1").toString();
        File imports = new File(app.getCacheDir(), "imports");
        // copyFolderTree takes the tree URI as a string and a destination path, and returns the
        // name of the top folder it created.
        assertEquals("world_1", HorizonActivity.copyFolderTree(app, tree, imports.getPath()));
        assertEquals("hello", Files.readString(new File(imports, "world_1/level.dat").toPath()));
        assertEquals("deep", Files.readString(new File(imports, "world_1/sub/b_.txt").toPath()));
        // Importing again into the same folder picks the next free name instead of merging into
        // world_1.
        assertEquals("world_1 (1)", HorizonActivity.copyFolderTree(app, tree, imports.getPath()));
    }
}
