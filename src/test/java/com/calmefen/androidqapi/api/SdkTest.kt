/*
 * Runs under Robolectric against a Hote prepared by installer(). The tests check that CalmefenAPI
 * binds its services and rebinds them, and that CsSam and CsPrinter forward calls to the reader
 * and printer objects held by the Hote, then return null or false once unbound. They also check
 * the little-endian writers of DataFormatConversion. hote.attendre() follows each bind so the
 * connection callbacks have run before any service is read.
 */
package com.calmefen.androidqapi.api

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import com.calmefen.androidqapi.api.Utils.DataFormatConversion
import com.calmefen.androidqapi.api.Utils.PrinterServiceUtil
import com.calmefen.androidqapi.api.Utils.SamServiceUtil
import com.calmefen.androidqapi.api.Utils.Utils
import demarrage.Hote
import demarrage.LecteurSam
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkTest {
  private val hote = Hote().apply { installer() }

  /**
   * Builds bytes from ints, each cut to its low 8 bits by toByte, so 0x80 becomes -128 and bytes
   * can be written in hex.
   */
  private fun octets(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

  @Test
  fun calmefenApiLieLesServicesEtLeServiceDistantSansGms() {
    CalmefenAPI(hote.app)
    hote.attendre()
    assertSame(hote.lecteur, SamServiceUtil.getSamService())
    assertSame(hote.imprimante, PrinterServiceUtil.getPrinterService())
    assertEquals(3, shadowOf(hote.app).boundServiceConnections.size)

    // Les liaisons précédentes (ici aussi celles d'un test d'avant) sont rendues avant d'être remplacées.
    fun liaisons() = shadowOf(hote.app).run { boundServiceConnections.size to unboundServiceConnections.size }
    val rendues = liaisons().second
    CalmefenAPI(hote.app)
    assertEquals(3 to rendues + 3, liaisons())
    // Once the GMS package is installed, only two more connections are released while three stay
    // bound, so the remote connection is expected to be neither released nor bound again.
    shadowOf(hote.app.packageManager).installPackage(PackageInfo().apply { packageName = Utils.GMS_PACKAGE })
    CalmefenAPI(hote.app)
    assertEquals(3 to rendues + 5, liaisons())
  }

  @Test
  fun csSamParLeLecteurPuisSansService() {
    val sam = CsSam(hote.app)
    hote.attendre()
    sam.open(0)
    assertArrayEquals(octets(0x80, 4, 0, 0, 0, 0, 2, 0, 0, 0) + LecteurSam.ATR, sam.IccPowerOn(0))
    val apdu = octets(0x00, 0x84, 0x00, 0x00, 0x08)
    assertArrayEquals(octets(0x80, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0x90, 0x00), sam.sendApdu(0, apdu))
    assertArrayEquals(octets(0x6F, 5, 0, 0, 0, 0, 0, 0, 0, 0) + apdu, hote.lecteur.dernier)
    // The speed must reach the reader object as vitesses[0] = 3 for slot 0.
    assertTrue(sam.setSpeed(0, 3))
    assertEquals(3, hote.lecteur.vitesses[0])
    assertArrayEquals(octets(0x81, 0, 0, 0, 0, 0, 0, 1, 0, 0), sam.IccPowerOff(0))
    // Carte hors tension : l'APDU échoue.
    assertTrue(sam.write(0, octets(0x6F, 0, 0, 0, 0, 0, 7, 0, 0, 0)))
    assertArrayEquals(octets(0x80, 0, 0, 0, 0, 0, 7, 0x42, 0, 0), sam.read(0))
    sam.close(0)
    assertFalse(0 in hote.lecteur.ouverts)

    val rendues = shadowOf(hote.app).unboundServiceConnections.size
    // destroy() must release exactly one connection and leave getSamService null; every call after
    // that returns null or false.
    sam.destroy()
    assertNull(SamServiceUtil.getSamService())
    assertEquals(rendues + 1, shadowOf(hote.app).unboundServiceConnections.size)
    assertNull(sam.IccPowerOn(0))
    assertNull(sam.sendApdu(0, apdu))
    assertNull(sam.IccPowerOff(0))
    assertNull(sam.read(0))
    assertFalse(sam.write(0, apdu))
    assertFalse(sam.setSpeed(0, 3))
  }

  @Test
  fun csPrinterImprimePuisSansService() {
    PrinterServiceUtil.bindService(hote.app)
    hote.attendre()
    assertTrue(CsPrinter.printText_FullParam("Ticket", 24, 2, 5, 3, true, false))
    assertTrue(CsPrinter.printBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)))
    // The printer object records each call: the text with its six parameters in order, and the
    // bitmap as width x height, here 8x4.
    assertEquals(listOf("texte \"Ticket\" 24 2 5 3 true false", "image 8x4"), hote.imprimante.imprime)

    PrinterServiceUtil.unbindService(hote.app)
    assertFalse(CsPrinter.printText_FullParam("Ticket", 24, 2, 5, 3, true, false))
  }

  @Test
  fun ecrituresPetitBoutistes() {
    // Only the low bytes are kept, lowest first: 0x10102 gives 02 01, 0x501020304 gives 04 03 02
    // 01, and -1 gives four FF bytes. -0x7EFDFCFBFAF9F8F8 is 0x8102030405060708, which comes out
    // as 08 down to 81.
    assertArrayEquals(octets(0x02, 0x01), DataFormatConversion.writeWord(0x10102))
    assertArrayEquals(octets(0x04, 0x03, 0x02, 0x01), DataFormatConversion.writeDword(0x501020304L))
    assertArrayEquals(octets(0xFF, 0xFF, 0xFF, 0xFF), DataFormatConversion.writeDword(-1L))
    assertArrayEquals(octets(0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x81),
      DataFormatConversion.writeLong(-0x7EFDFCFBFAF9F8F8L))
  }
}
