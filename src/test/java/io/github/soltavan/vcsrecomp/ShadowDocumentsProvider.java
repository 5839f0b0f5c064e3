package io.github.soltavan.vcsrecomp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric hands a five-argument query straight to the provider, where DocumentsProvider
 * refuses that old form; a phone's ContentResolver passes it on as a query Bundle. This does the
 * same, so the documents stand-in answers the app's queries as a phone's provider would.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject private DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        return real.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
