// Stands in for the phone's documents provider (the system picker's storage): it serves files and
// folders of this machine as the content URIs a picker hands back, so a run answers a picker as a
// person would. Document ids are absolute paths.
package io.github.soltavan.vcsrecomp.stub;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Creating or deleting a document falls to DocumentsProvider's default, which throws
 * UnsupportedOperationException, whereas the system's storage provider carries these out.
 */
public class LocalDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "io.github.soltavan.vcsrecomp.stub.documents";

    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS };
    private static final String[] DOC_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS };

    /** What a picker hands back for one picked file. */
    public static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    /** What the folder picker hands back for one granted folder. */
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override public void attachInfo(Context context, ProviderInfo info) {
        // The system declares its documents providers so; DocumentsProvider insists on it.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        super.attachInfo(context, info);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        c.newRow().add(Root.COLUMN_ROOT_ID, "local").add(Root.COLUMN_DOCUMENT_ID, "/")
                .add(Root.COLUMN_TITLE, "This machine")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        return c;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        File f = new File(documentId);
        if (!f.exists()) throw new FileNotFoundException(documentId);
        row(c, f);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                                String sortOrder) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        File[] children = new File(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentDocumentId);
        for (File f : children) row(c, f);
        return c;
    }

    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        // The tree picker's grant covers everything below the granted folder.
        return documentId.startsWith(parentDocumentId.endsWith("/")
                ? parentDocumentId : parentDocumentId + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
                                                       CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId),
                ParcelFileDescriptor.parseMode(mode));
    }

    private static void row(MatrixCursor c, File f) {
        boolean dir = f.isDirectory();
        // Every file gets the MIME type application/octet-stream and only FLAG_SUPPORTS_WRITE in
        // this stub, unlike Android's external storage provider, which guesses the type from the
        // file's extension and also offers delete and rename.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_SIZE, dir ? null : f.length())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR
                        : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE);
    }
}
