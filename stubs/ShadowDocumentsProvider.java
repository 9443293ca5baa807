// Host stand-in, not the platform: Robolectric hands ContentResolver's plain query straight to
// DocumentsProvider's legacy query, which refuses it; a device's ContentResolver hands it on as
// query arguments, as this shadow does.
package dev.horizon.android.stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject private DocumentsProvider realProvider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Drops selection, its arguments and sortOrder, which a device's ContentResolver packs
        // into the Bundle.
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
