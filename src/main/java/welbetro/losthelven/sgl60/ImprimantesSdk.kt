/*
 * Routes texte and logo to a new PrintMobilot on each call and replies null without any print
 * status; a missing or non-text type or texte makes the cast throw before any reply.
 */
package welbetro.losthelven.sgl60

import android.content.Context
import com.example.bluetooth_printer_connect.PrintMobilot
import io.flutter.plugin.common.MethodChannel

/**
 * Impression sur l'imprimante de l'appareil, par le SDK (PrintMobilot).
 */
internal object ImprimantesSdk {

  fun gerer(ctx: Context, methode: String, args: Map<*, *>, res: MethodChannel.Result) {
    when (methode) {
      "texte" -> {
        PrintMobilot().printText(args["type"] as String, args["texte"] as String)
        res.success(null)
      }
      "logo" -> {
        PrintMobilot().printLogo(ctx)
        res.success(null)
      }
      else -> res.notImplemented()
    }
  }
}
