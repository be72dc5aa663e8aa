/*
 * STAND-IN (stubs/): the system's document storage, which is not here under Robolectric.
 * A plain provider that serves one folder of this machine under the system storage provider's
 * authority and speaks the DocumentsContract protocol (document and children queries, files,
 * the createDocument and deleteDocument calls), so that the tree URIs which the directory
 * picker hands out work with DocumentFile (canWrite, findFile, createFile), with
 * DocumentsContract.deleteDocument and with the streams of ContentResolver. It extends
 * ContentProvider rather than DocumentsProvider because Robolectric's resolver asks providers
 * in the pre-Android-O query form, which DocumentsProvider refuses. register() installs it as
 * the system would; pickTree() and pickFile() return what the system's picker returns, with
 * the grant that it gives.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static File folder;

    /** Serves `dir` (created if missing) from now on. */
    public static void register(File dir) {
        folder = dir;
        folder.mkdirs();
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    }

    /** The result of ACTION_OPEN_DOCUMENT_TREE when the user picks the served folder. */
    public static Intent pickTree(Context context) {
        return grant(context, DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID));
    }

    /** The result of ACTION_OPEN_DOCUMENT when the user picks the file `name` of the served folder. */
    public static Intent pickFile(Context context, String name) {
        return grant(context, DocumentsContract.buildDocumentUri(AUTHORITY, ROOT_ID + "/" + name));
    }

    private static Intent grant(Context context, Uri uri) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        context.grantUriPermission(context.getPackageName(), uri, flags);
        return new Intent().setData(uri).addFlags(flags);
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (documentId.equals(ROOT_ID)) {
            return folder;
        }
        if (!documentId.startsWith(ROOT_ID + "/") || documentId.contains("..")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(folder, documentId.substring(ROOT_ID.length() + 1));
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean dir = file.isDirectory();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                        | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document URI, or a tree's children URI (…/document/{id}/children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        try {
            File file = file(documentId);
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    addRow(cursor, documentId + "/" + child.getName(), child);
                }
            } else if (file.exists()) {
                addRow(cursor, documentId, file);
            }
        } catch (FileNotFoundException e) {
            // an unknown document has no row
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String documentId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File file = new File(file(documentId), name);
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile()) {
                    throw new IllegalStateException("exists: " + file);
                }
                String treeId = DocumentsContract.getTreeDocumentId(uri);
                String childId = documentId + "/" + name;
                out.putParcelable("uri", treeId != null
                        ? DocumentsContract.buildDocumentUriUsingTree(uri, childId)
                        : DocumentsContract.buildDocumentUri(AUTHORITY, childId));
            } else if (method.equals("android:deleteDocument")) {
                if (!file(documentId).delete()) {
                    throw new IllegalStateException("not deleted: " + documentId);
                }
            } else {
                throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
