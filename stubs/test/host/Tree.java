// Stand-in for the phone's documents provider behind the system folder picker: serves a folder on
// disk as a document tree. Document ids are paths relative to the folder's parent, so the picked
// folder's id is its name.
package host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Tree extends DocumentsProvider {
    public static final String AUTHORITY = "host.tree";
    public static File folder;

    /** The tree URI the picker hands back for the folder. */
    public static Uri picked() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    static File file(String id) {
        return new File(folder.getParentFile(), id);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        // Returns no roots, where the phone's storage provider lists each storage root.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    void row(MatrixCursor rows, String id) {
        File f = file(id);
        // Files all get one generic MIME type and both flags, where the phone's provider guesses
        // types from extensions and gives create only to folders.
        rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                        : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE |
                        Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    static String[] columns(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        if (!file(id).exists()) throw new FileNotFoundException(id);
        MatrixCursor rows = new MatrixCursor(columns(projection));
        row(rows, id);
        return rows;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor rows = new MatrixCursor(columns(projection));
        String[] names = file(parent).list();
        if (names != null) for (String name : names) row(rows, parent + "/" + name);
        return rows;
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override public String createDocument(String parent, String mime, String name)
            throws FileNotFoundException {
        File f = new File(file(parent), name);
        try {
            // A name already in use fails here, where the phone's storage provider picks a unique
            // name by adding a number.
            if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdir() : !f.createNewFile())
                throw new FileNotFoundException(name + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parent + "/" + name;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
