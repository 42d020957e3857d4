/*
 * Hosts the Flutter engine and connects Dart to native code through named MethodChannels.
 * configureFlutterEngine registers every channel once: most handlers pass the method name, a
 * non-null argument map and sometimes the result to a helper object, and turn any thrown exception
 * into an error whose code is the channel's short name. The activity itself answers the key
 * channel, using one EC key pair held in AndroidKeyStore under alias, and the clock channel, which
 * it fed by a broadcast receiver. Partage is cleaned once at setup and notified on every resume.
 */
package welbetro.losthelven.sgl60

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.TimeZone

class MainActivity : FlutterActivity() {

    /**
     * Single keystore entry for key generation, export and signing; a different alias would
     * silently create a new key pair whose public key no longer matches earlier signatures.
     */
    private val alias = "sgl_pos_v1"

    /** Récepteur de l'horloge, désinscrit à la destruction de l'activité. */
    private var recepteurHorloge: BroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Protection kiosque au démarrage ; un échec est ignoré.
        try {
            // Runs before any channel is registered, so a failure here cannot be reported to Dart.
            Kiosque.proteger(applicationContext)
        } catch (e: Exception) {}

        // Canal clé / signature (AndroidKeyStore).
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/cle_pos")
            .setMethodCallHandler { call, result ->
                try {
                    // Any exception from key generation or signing becomes error code "keystore",
                    // carrying its message or, if that is null, the exception's class name.
                    when (call.method) {
                        "clePublique" -> result.success(clePublique())
                        "signer" -> {
                            // An absent "message" argument ends the handler early with an
                            // "argument" error, so signer never receives null.
                            val message = call.argument<String>("message")
                                ?: return@setMethodCallHandler result.error(
                                    "argument", "message manquant", null)
                            result.success(signer(message))
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("keystore", e.message ?: e.javaClass.simpleName, null)
                }
            }

        // Canal imprimante : délégué à ImprimantesSdk.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/imprimante")
            .setMethodCallHandler { call, result ->
                try {
                    // Null or non-map arguments become an empty map; result is handed over, so the
                    // reply comes from ImprimantesSdk, not from here.
                    ImprimantesSdk.gerer(applicationContext, call.method,
                        call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
                } catch (e: Exception) {
                    result.error("imprimante", e.message ?: e.javaClass.simpleName, null)
                }
            }

        // Horloge : alerte l'app si la date/l'heure ou le fuseau changent.
        val horloge = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/horloge")
        // Captured by the receiver and updated there, so each comparison uses the last zone
        // reported to Dart.
        var fuseauEnCours = TimeZone.getDefault().id
        val filtre = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        val recepteur = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_TIME_CHANGED ->
                        horloge.invokeMethod("changePar", "heure")
                    // Only a real zone change is forwarded: a repeated broadcast for Europe/Paris
                    // is dropped, while Europe/Paris to America/Cayenne sends "fuseau" once and
                    // stores the new id. Time changes are forwarded every time.
                    Intent.ACTION_TIMEZONE_CHANGED -> {
                        val neuf = TimeZone.getDefault().id
                        if (neuf != fuseauEnCours) {
                            fuseauEnCours = neuf
                            horloge.invokeMethod("changePar", "fuseau")
                        }
                    }
                }
            }
        }
        // The RECEIVER_NOT_EXPORTED overload is used only from API 33 upward; older versions fall
        // back to the flagless call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recepteur, filtre, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(recepteur, filtre)
        }
        recepteurHorloge = recepteur
        // Horloge monotone + compteur de démarrages (-1 si indisponible).
        horloge.setMethodCallHandler { call, result ->
            if (call.method == "mono") {
                // A failed BOOT_COUNT read yields -1, so the reply map always has both keys.
                val demarrages = try {
                    Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT)
                } catch (e: Exception) { -1 }
                // elapsedRealtime counts milliseconds since boot, including sleep, and ignores
                // wall-clock changes; paired with the boot count, two readings can be compared
                // only if demarrages is equal.
                result.success(mapOf(
                    "mono_ms" to SystemClock.elapsedRealtime(),
                    "demarrages" to demarrages,
                ))
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/kiosque")
            .setMethodCallHandler { call, result ->
                try {
                    // Unlike ImprimantesSdk, these helpers receive the activity itself rather than
                    // the application context.
                    Kiosque.gerer(this, call.method,
                        call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
                } catch (e: Exception) {
                    result.error("kiosque", e.message ?: e.javaClass.simpleName, null)
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/partage")
            .setMethodCallHandler { call, result ->
                try {
                    Partage.gerer(this, call.method,
                        call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
                } catch (e: Exception) {
                    result.error("partage", e.message ?: e.javaClass.simpleName, null)
                }
            }
        // Called once per engine setup, after the Partage channel already has its handler.
        Partage.nettoyer(this)

        // Assistance : ServiceAppel signale le raccrochage au Dart.
        val assistance = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/assistance")
        // Static hook that each setup overwrites with a lambda bound to this engine's assistance
        // channel.
        ServiceAppel.surRaccrocher = {
            assistance.invokeMethod("raccrocher", null)
        }
        assistance.setMethodCallHandler { call, result ->
            try {
                Assistance.gerer(this, call.method,
                    call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
            } catch (e: Exception) {
                result.error("assistance", e.message ?: e.javaClass.simpleName, null)
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/retour")
            .setMethodCallHandler { call, result ->
                try {
                    // Retour.gerer returns its value synchronously and this handler replies with
                    // it, unlike the delegates that answer result themselves.
                    result.success(Retour.gerer(this, call.method,
                        call.arguments as? Map<*, *> ?: emptyMap<String, Any>()))
                } catch (e: Exception) {
                    result.error("retour", e.message ?: e.javaClass.simpleName, null)
                }
            }

        // The created object is not kept here; it receives the messenger directly instead of a
        // prepared channel.
        ReseauTelephone(this, flutterEngine.dartExecutor.binaryMessenger)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sgl/maj")
            .setMethodCallHandler { call, result ->
                try {
                    MiseAJour.gerer(this, call.method,
                        call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
                } catch (e: Exception) {
                    result.error("maj", e.message ?: e.javaClass.simpleName, null)
                }
            }
    }

    override fun onDestroy() {
        recepteurHorloge?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after creation.
        Partage.auRetour(this)
    }

    /**
     * A new KeyStore object is loaded on each call; load(null) must run before any lookup.
     */
    private fun magasin(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Safe to call repeatedly: generation happens only when alias is absent, producing a P-256
     * signing-only key restricted to SHA-256 that stays inside the keystore.
     */
    private fun assurerCle() {
        val ks = magasin()
        if (ks.containsAlias(alias)) return
        val kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    /**
     * Reads the public key through the certificate AndroidKeyStore attaches to the entry; encoded
     * gives X.509 SubjectPublicKeyInfo bytes, sent as single-line Base64.
     */
    private fun clePublique(): String {
        assurerCle()
        val cert = magasin().getCertificate(alias)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * A verifier must hash the same UTF-8 bytes; the ECDSA signature is DER-encoded, so its length
     * varies by a few bytes between calls.
     */
    private fun signer(message: String): String {
        assurerCle()
        val cle = magasin().getKey(alias, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(cle)
        sig.update(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
