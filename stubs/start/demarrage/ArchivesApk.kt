/*
 * Stand-in for the part of the device's package manager that reads an APK's signers, which
 * Robolectric cannot verify on a JVM: a shadow of ApplicationPackageManager (Robolectric's own,
 * plus this), registered in robolectric.properties. getPackageArchiveInfo parses the archive as
 * Robolectric does without GET_SIGNING_CERTIFICATES; when that flag is asked, it takes the signers
 * from the APK's v2/v3 signing block into signingInfo, and gives null for an unsigned archive.
 */
package demarrage

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseTypeImpl
import android.util.apk.ApkSignatureVerifier
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchivesApk : ShadowApplicationPackageManager() {

  @Implementation
  override fun getPackageArchiveInfo(chemin: String, drapeaux: Int): PackageInfo? {
    val info = super.getPackageArchiveInfo(chemin, drapeaux and PackageManager.GET_SIGNING_CERTIFICATES.inv())
    if (info == null || drapeaux and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
    val signataires = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(ParseTypeImpl.forDefaultParsing(),
      chemin, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2)
    if (signataires.isError) return null
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signataires.result.signatures) }
    return info
  }
}
