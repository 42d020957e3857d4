/*
 * Maps a content URI to a file in Partage.dossier through the URI's last path segment, which is
 * already decoded: .../recu%201.txt opens recu 1.txt, and a URI with no segment resolves to the
 * folder itself. openFile opens the file read-only whatever mode is asked for. getType looks the
 * MIME type up from the lowercased extension. query, insert, update and delete change nothing.
 */
package welbetro.losthelven.sgl60

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Sert en lecture seule les fichiers du dossier de partage, sous
 * content://<paquet>.partage/<nom du fichier>.
 */
class FournisseurPartage : ContentProvider() {

  override fun onCreate() = true

  private fun fichier(uri: Uri) = File(Partage.dossier(context!!), uri.lastPathSegment ?: "")

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fichier(uri).extension.lowercase())

  override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                     selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?,
                      selectionArgs: Array<String>?): Int = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
