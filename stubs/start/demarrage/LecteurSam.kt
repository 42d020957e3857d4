/*
 * Stand-in for the device's SAM card reader, the service behind com.sr.ccreader. It answers the
 * CCID-framed commands that CsSam writes, from what was written: power-on (0x62) powers the slot
 * and answers a data block (0x80) with the card's ATR; power-off (0x63) answers a slot status
 * (0x81); an APDU (0x6F) answers a data block with the status word 90 00 while the card is
 * powered, else a failed command. Each answer echoes the command's slot and sequence number and
 * waits for the next read.
 */
package demarrage

import com.sr.ccreader.CcReaderInterface

class LecteurSam : CcReaderInterface.Stub() {
  val ouverts = mutableSetOf<Int>()
  val vitesses = mutableMapOf<Int, Int>()
  var dernier: ByteArray? = null
  private val alimentes = mutableSetOf<Int>()
  private val reponses = mutableMapOf<Int, ByteArray>()

  override fun open(pos: Int) {
    ouverts += pos
  }

  override fun close(pos: Int) {
    ouverts -= pos
    alimentes -= pos
  }

  override fun setSpeed(pos: Int, param: Int): Boolean {
    if (pos !in ouverts) return false
    vitesses[pos] = param
    return true
  }

  override fun write(pos: Int, cmd: ByteArray): Boolean {
    if (pos !in ouverts || cmd.size < 10) return false
    dernier = cmd
    reponses[pos] = when (cmd[0].toInt()) {
      0x62 -> {
        alimentes += pos
        bloc(0x80, cmd, 0x00, ATR)
      }
      0x63 -> {
        alimentes -= pos
        bloc(0x81, cmd, 0x01, byteArrayOf())
      }
      0x6F -> if (pos in alimentes) bloc(0x80, cmd, 0x00, byteArrayOf(0x90.toByte(), 0x00))
              else bloc(0x80, cmd, 0x42, byteArrayOf())
      else -> bloc(0x80, cmd, 0x40, byteArrayOf())
    }
    return true
  }

  override fun read(pos: Int): ByteArray? = reponses.remove(pos)

  /** En-tête CCID : type, longueur sur 4 octets (petit-boutiste), fente, séquence, statut, erreur, 0. */
  private fun bloc(type: Int, cmd: ByteArray, statut: Int, donnees: ByteArray): ByteArray {
    val n = donnees.size
    return byteArrayOf(type.toByte(), n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), (n shr 24).toByte(),
      cmd[5], cmd[6], statut.toByte(), 0, 0) + donnees
  }

  companion object {
    val ATR = byteArrayOf(0x3B, 0x02, 0x14, 0x50)
  }
}
