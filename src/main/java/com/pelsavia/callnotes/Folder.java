package com.pelsavia.callnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The additional verified copy in the folder picked in Main, under its <day> folder. */
public class Folder {
    static void mirror(Context ctx, Uri tree, String day, String recording, File audio,
            String metadataName, File metadataFile) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String top = DocumentsContract.getTreeDocumentId(tree);
        Uri folder = child(resolver, tree, top, day);
        if (folder == null) folder = DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, top), Document.MIME_TYPE_DIR, day);
        if (folder == null) throw new IOException("Folder " + day + " could not be created");
        copy(resolver, tree, folder, recording, audio, "audio/amr");
        copy(resolver, tree, folder, metadataName, metadataFile, "application/json");
    }

    static Uri child(ContentResolver resolver, Uri tree, String parent, String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor rows = resolver.query(children, new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME}, (Bundle) null, null)) {
            while (rows != null && rows.moveToNext())
                if (name.equals(rows.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(tree, rows.getString(0));
        }
        return null;
    }

    /** A copy with the same MD5 is kept; otherwise the file is written and read back. */
    static void copy(ContentResolver resolver, Uri tree, Uri folder, String name, File source,
            String mime) throws Exception {
        String md5 = Drive.md5(new FileInputStream(source));
        Uri target = child(resolver, tree, DocumentsContract.getDocumentId(folder), name);
        if (target != null && md5.equals(Drive.md5(resolver.openInputStream(target)))) return;
        if (target == null) target = DocumentsContract.createDocument(resolver, folder, mime, name);
        if (target == null) throw new IOException(name + " could not be created");
        try (OutputStream out = resolver.openOutputStream(target, "wt");
             InputStream in = new FileInputStream(source)) {
            Library.pipe(in, out);
        }
        if (!md5.equals(Drive.md5(resolver.openInputStream(target))))
            throw new IOException("Folder copy checksum mismatch");
    }
}
