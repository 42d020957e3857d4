/*
 * Drives the bluetooth_printer_connect channel through Hote under Robolectric. hote.versDart
 * collects what reaches Dart, written as channel, method and JSON arguments, so a connect callback
 * appears as a connect line with status OK or ERROR. attendreQue is used to wait for the lines
 * that the service's threads trigger later.
 */
package com.example.bluetooth_printer_connect

import android.bluetooth.BluetoothAdapter
import demarrage.Hote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PluginTest {
  private val hote = Hote()
  /**
   * Matches what CallBackContext delivers for an OK connect result: the connect method with status
   * OK and a null message.
   */
  private val connecte = "bluetooth_printer_connect connect {\"message\":null,\"status\":\"OK\"}"

  private fun bt(methode: String, args: Any? = null) = hote.appeler("bluetooth_printer_connect", methode, args)

  private fun connecter() {
    hote.lancer()
    // connect answers true at once; the OK comes later from the connect thread, which is why the
    // test waits on versDart.
    assertEquals(true, bt("connect", mapOf("macAddress" to "00:11:22:33:44:55")).valeur)
    assertTrue(hote.attendreQue { hote.versDart.isNotEmpty() })
    assertEquals(listOf(connecte), hote.versDart)
  }

  @Test
  fun adaptateurEtAppareilsAppaires() {
    hote.lancer()
    assertEquals(true, bt("isAvailable").valeur)
    assertEquals(true, bt("isOn").valeur)
    assertEquals(BluetoothAdapter.STATE_ON, bt("state").valeur)
    assertEquals("Imprimante;00:11:22:33:44:55,", bt("list").valeur)
    assertTrue(bt("inconnue").nonImplemente)
  }

  @Test
  fun connexionEcritureEtPerteDeLaLiaison() {
    connecter()
    assertEquals(true, bt("isConnected").valeur)
    // The bytes written through the plugin are read back from this socket's output sink, so the
    // check relies on it being the socket the connection uses.
    val socket = hote.imprimanteBluetooth.createRfcommSocketToServiceRecord(UUID.randomUUID())
    assertEquals("true", bt("write", mapOf("text" to "Bonjour".toByteArray())).valeur)
    val lu = ByteArray(7)
    shadowOf(socket).outputStreamSink.read(lu)
    assertEquals("Bonjour", String(lu))

    // Closing the feeder ends the input stream, so ConnectedThread sees -1 and fail() reports the
    // loss. The ERROR can only arrive because CallBackContext left the callback open after the OK,
    // which requires keepCallback.
    shadowOf(socket).inputStreamFeeder.close()
    assertTrue(hote.attendreQue { hote.versDart.size == 2 })
    assertEquals("bluetooth_printer_connect connect {\"message\":\"Device connection was lost\",\"status\":\"ERROR\"}",
      hote.versDart[1])
    assertEquals(false, bt("isConnected").valeur)

    // Une nouvelle connexion va à l'adresse demandée, sur une nouvelle socket.
    ShadowBluetoothDevice.reset()
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB")).setName("Imprimante 2")
    assertEquals(true, bt("connect", mapOf("macAddress" to "66:77:88:99:AA:BB")).valeur)
    assertTrue(hote.attendreQue { hote.versDart.size == 3 })
    assertEquals(connecte, hote.versDart[2])
    // The name that connected() sends as MESSAGE_DEVICE_NAME is expected in the log under tag
    // BluetoothSerial.
    assertTrue(ShadowLog.getLogsForTag("BluetoothSerial").any { it.msg == "Imprimante 2" })
  }

  @Test
  fun deconnexionDemarrageArretDestruction() {
    connecter()
    // The final check expects no lost-connection line, which holds when the threads are cancelled
    // through cancelThreads(), because fail() ignores a thread that is no longer in its field.
    assertEquals(true, bt("disconnect").valeur)
    assertEquals(false, bt("isConnected").valeur)
    for (m in listOf("start", "stop")) {
      val r = bt(m)
      assertTrue(m, r.recue && r.erreur == null && !r.nonImplemente)
    }
    assertEquals(true, bt("destroy").valeur)
    // Une déconnexion voulue n'est pas une perte de liaison.
    assertEquals(listOf(connecte), hote.versDart)
  }

  @Test
  fun mobilotWriteImprimeParLeSdk() {
    hote.lancer()
    val r = bt("mobilotWrite", mapOf("type" to "normal", "text" to "Ticket"))
    assertTrue(r.recue && r.erreur == null)
    assertEquals(listOf("texte \"Ticket\" 24 2 5 3 true false"), hote.imprimante.imprime)
  }

  @Test
  fun sansAdaptateurToutSaufIsAvailableEchoue() {
    // Without Bluetooth support the adapter is null, and every method except isAvailable must fail
    // with bluetooth_unavailable, with nothing reaching Dart.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    hote.lancer()
    assertEquals(false, bt("isAvailable").valeur)
    for (m in listOf("isOn", "state", "list", "connect", "isConnected", "write", "start", "stop", "disconnect",
        "destroy", "mobilotWrite")) {
      assertEquals(m, "bluetooth_unavailable", bt(m).erreur)
    }
    assertFalse(hote.versDart.isNotEmpty())
  }
}
