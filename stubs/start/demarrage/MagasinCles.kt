/*
 * Stand-in for the device's AndroidKeyStore (Robolectric has none): a JCA provider under that
 * name. Its KeyPairGenerator takes a KeyGenParameterSpec and makes an EC pair kept under the
 * spec's alias; its KeyStore answers containsAlias, getCertificate(alias).publicKey and
 * getKey(alias, null). The keys live in memory for the process.
 */
package demarrage

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class MagasinCles : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore, stand-in") {
  init {
    put("KeyPairGenerator.EC", GenerateurEc::class.java.name)
    put("KeyStore.AndroidKeyStore", Magasin::class.java.name)
  }

  companion object {
    val paires = ConcurrentHashMap<String, KeyPair>()
  }
}

class GenerateurEc : KeyPairGeneratorSpi() {
  private var spec: KeyGenParameterSpec? = null

  override fun initialize(keysize: Int, random: SecureRandom?) =
    throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")

  override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
    spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")
  }

  override fun generateKeyPair(): KeyPair {
    val s = spec ?: throw IllegalStateException("générateur non initialisé")
    // Le premier autre fournisseur qui sait faire des paires EC.
    val fournisseur = Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }
    val kpg = KeyPairGenerator.getInstance("EC", fournisseur)
    kpg.initialize(s.algorithmParameterSpec)
    // Only the spec's alias and algorithm parameters are used, and the pair lives in this
    // process's memory, unlike Android, which keeps keys across restarts and enforces the spec's
    // purposes and authentication rules.
    return kpg.generateKeyPair().also { MagasinCles.paires[s.keystoreAlias] = it }
  }
}

class Magasin : KeyStoreSpi() {
  private val paires = MagasinCles.paires

  override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  override fun engineContainsAlias(alias: String) = paires.containsKey(alias)
  override fun engineGetKey(alias: String, password: CharArray?): Key? = paires[alias]?.private
  override fun engineGetCertificate(alias: String): Certificate? = paires[alias]?.let { Certificat(it.public) }
  override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
  override fun engineAliases(): Enumeration<String> = Collections.enumeration(paires.keys)
  override fun engineSize() = paires.size
  override fun engineIsKeyEntry(alias: String) = paires.containsKey(alias)
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineDeleteEntry(alias: String) {
    paires.remove(alias)
  }
  override fun engineGetCertificateAlias(cert: Certificate) = paires.entries.firstOrNull { it.value.public == cert.publicKey }?.key
  /**
   * This always gives null, unlike Android, which returns the date the entry was made.
   */
  override fun engineGetCreationDate(alias: String): Date? = null
  /**
   * Importing a key always throws here, while Android's keystore accepts a key entry given with a
   * null password.
   */
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = nonPrisEnCharge()
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = nonPrisEnCharge()
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = nonPrisEnCharge()
  override fun engineStore(stream: OutputStream?, password: CharArray?) = nonPrisEnCharge()

  private fun nonPrisEnCharge(): Nothing = throw UnsupportedOperationException("AndroidKeyStore stand-in")
}

/** Le certificat de l'entrée : il porte sa clé publique. */
class Certificat(private val cle: PublicKey) : Certificate("X.509") {
  override fun getPublicKey() = cle
  override fun getEncoded(): ByteArray = cle.encoded
  override fun verify(key: PublicKey) = throw UnsupportedOperationException("AndroidKeyStore stand-in")
  override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("AndroidKeyStore stand-in")
  override fun toString() = "Certificat(${cle.algorithm})"
}
