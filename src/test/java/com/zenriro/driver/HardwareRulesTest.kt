/*
 * Pins the reader's byte protocol, licence barcode fields, loader-sheet text and frame rules, and
 * the demo RFID reader to fixed inputs on the plain JVM. Each test builds exact bytes, strings or
 * boxes and compares the rules' output with worked results, so a change to framing, checksums or
 * text heuristics fails here. The language is set to English before each test and put back to TR
 * after it, because several expected strings depend on it.
 */
package com.zenriro.driver

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.hardware.AAMVA
import com.zenriro.driver.hardware.DemoRFIDReader
import com.zenriro.driver.hardware.IDFields
import com.zenriro.driver.hardware.LoaderFrameRules
import com.zenriro.driver.hardware.LoaderFrameRules.Box
import com.zenriro.driver.hardware.LoaderTextRules
import com.zenriro.driver.hardware.NationCodec
import com.zenriro.driver.hardware.NationFrameDecoder
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Reader protocol, licence and loader-sheet rules on bytes, text and boxes (plain JVM). */
class HardwareRulesTest {
    /**
     * Expected texts such as "Driver License" depend on the current language, so it is pinned
     * first.
     */
    @Before fun en() { Lang.current = Lang.EN }
    /**
     * Puts TR back so the switch does not carry into classes run later in the same JVM.
     */
    @After fun tr() { Lang.current = Lang.TR }

    /**
     * Takes Ints so bytes above 0x7F can be written without casts; toByte keeps the low 8 bits, so
     * 0xA0 becomes -96.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun nationCodec() {
        // Reflected CRC-16, poly 0x8408, init 0xFFFF, no final XOR (CRC-16/MCRF4XX): check value 0x6F91.
        assertEquals(0x6F91, NationCodec.crc16("123456789".toByteArray()))
        // Frame layout: head 0xA0, LEN 0x04 counting address, command and the two CRC bytes,
        // address 0x01, command 0x60, then the CRC over LEN through command, low byte first.
        val info = NationCodec.makeGetReaderInfo()
        val crc = NationCodec.crc16(bytes(0x04, 0x01, 0x60))
        assertArrayEquals(bytes(0xA0, 0x04, 0x01, 0x60, crc and 0xFF, crc shr 8), info)
        // A request of 40 lands on 33 in the power byte and a request of 1 lands on 5.
        assertArrayEquals(bytes(0xA0, 0x05, 0x01, 0x76, 33), NationCodec.makeSetPower(40).copyOf(5))
        assertEquals(5, NationCodec.makeSetPower(1)[4].toInt())
        // DATA = password (4) · EPC words · EPC · write power; LEN = DATA + 4.
        val w = NationCodec.makeWriteEpc("E200 0000 0000 0000 0000 ABCD", "1234", 20)
        // DATA is 4 + 1 + 12 + 1 = 18 bytes, so LEN is 22 and the frame with head and LEN is 24.
        assertEquals(24, w.size); assertEquals(22, w[1].toInt())
        // Password "1234" is padded to the four bytes 12340000, the 12-byte EPC gives a word count
        // of 06, and power 20 is 0x14.
        assertEquals("1234000006E2000000000000000000ABCD14", NationCodec.bytesToHex(w, 4, 18))
        assertArrayEquals(bytes(0x12, 0x34, 0xAB), NationCodec.hexToBytes("12 34-ab"))
        assertArrayEquals(bytes(0x12), NationCodec.hexToBytes("123"))

        // Data: status 0, RSSI byte 0xC8 read as signed -56, EPC length 2 with AB CD, then TID
        // length 2 with 11 22.
        val tag = NationCodec.Frame(1, NationCodec.CMD_INVENTORY, bytes(0, 0xC8, 2, 0xAB, 0xCD, 2, 0x11, 0x22))
        assertEquals(NationCodec.TagInfo("ABCD", "1122", -56, 0), NationCodec.parseTagInfo(tag))
        assertNull(NationCodec.parseTagInfo(tag.copy(data = bytes(1, 0xC8, 2, 0xAB, 0xCD))))   // reader error
        assertNull(NationCodec.parseTagInfo(tag.copy(data = bytes(0, 0xC8, 4, 0xAB, 0xCD))))   // cut EPC
    }

    @Test fun frameDecoder() {
        val power = NationCodec.frame(NationCodec.CMD_SET_POWER, bytes(30))
        val info = NationCodec.makeGetReaderInfo()
        // The first six bytes hold only noise, the bad header and the start of the power frame, so
        // nothing is complete yet.
        val stream = bytes(0x00, 0x55, 0xA0, 0x02) + power + info       // noise and a bad length before the frames
        val dec = NationFrameDecoder()
        assertEquals(emptyList<NationCodec.Frame>(), dec.append(stream.copyOf(6)))
        // The partial power frame is kept between calls and finished by the second chunk.
        assertEquals(listOf(NationCodec.Frame(1, NationCodec.CMD_SET_POWER, bytes(30)), NationCodec.Frame(1, NationCodec.CMD_GET_READER_INFO, ByteArray(0))),
            dec.append(stream.copyOfRange(6, stream.size)))
        // A bad CRC drops a reply, but an inventory report passes.
        val badReply = power.copyOf().also { it[it.lastIndex] = (it.last() + 1).toByte() }
        val tag = NationCodec.frame(NationCodec.CMD_INVENTORY, bytes(0, 0xC8, 1, 0xAB)).also { it[it.lastIndex] = (it.last() + 1).toByte() }
        assertEquals(listOf(NationCodec.CMD_INVENTORY), dec.append(badReply + tag).map { it.cmd })
        // reset drops the four buffered bytes, so the CRC tail that follows cannot complete a
        // frame.
        dec.append(info.copyOf(4)); dec.reset()
        assertEquals(emptyList<NationCodec.Frame>(), dec.append(info.copyOfRange(4, 6)))
    }

    @Test fun aamvaLicence() {
        // DAQ appears twice, inline after the subfile header and as DAQX999 later; the first one
        // is the number expected back.
        val raw = "@\n\u001e\rANSI 636010080102DL00410278ZF03190008DLDAQD12345678\nDCSSMITH\nDACJOHN\nDBA08312030\nDAJFL\nDAQX999\n"
        // The name is the DAC initial with the title-cased DCS surname, DAJ FL prefixes the
        // licence type, and DBA passes through unchanged.
        assertEquals(IDFields("J. Smith", "FL Driver License", "D12345678", "08312030"), AAMVA.parseFields(raw))
        assertEquals(Triple("J. Smith", "FL Driver License", "D12345678"), AAMVA.parse(raw))
        // Without DAJ the type has no state prefix; DAB and DCT stand in for the surname and given
        // name.
        assertEquals(IDFields("M. Van Dyke", "Driver License", "X1"), AAMVA.parseFields("ANSI 6360DL\nDAQX1\nDABVAN DYKE\nDCTMARY"))
        // With no name fields the record still parses and takes a fixed default name.
        assertEquals(T("Kimlik okutuldu"), AAMVA.parseFields("DAQX1")!!.name)
        // An empty DAQ makes the whole parse fail.
        assertNull(AAMVA.parse("ANSI 636010DL\nDCSSMITH\nDAQ\n"))
    }

    @Test fun loaderText() {
        // Label lines mark which following line is the surname and which the given names; given
        // names come first, title-cased.
        assertEquals("Ahmet Can Yilmaz", LoaderTextRules.pickName(listOf("REPUBLIC OF TURKEY", "SURNAME", "YILMAZ", "GIVEN NAMES", "AHMET CAN")))
        // Inline "LABEL: value" form; only two given names are kept, so ANN is dropped.
        assertEquals("Jane Marie Doe", LoaderTextRules.pickNameFromLabels(listOf("SURNAME: DOE", "GIVEN NAMES: JANE MARIE ANN")))
        assertEquals("Jean Dupont", LoaderTextRules.pickNameFromLabels(listOf("SURNAME / NOM", "DUPONT", "GIVEN NAMES / PRÉNOMS", "JEAN")))
        // Without labels: an all-caps line of 2–4 name words wins over a longer mixed-case one.
        assertEquals("Mary Ann Lee", LoaderTextRules.pickName(listOf("NEW JERSEY MVC", "Johnathan Smithson", "MARY ANN LEE", "WAREHOUSE STAFF")))
        assertNull(LoaderTextRules.pickName(listOf("DRIVER LICENSE", "12 MAIN ST")))

        // Lower case is raised, « becomes < and a space becomes a filler.
        assertEquals("P<UTOERIKSSON<ANNA<MARIA", LoaderTextRules.normalizeMrzLine("p<utoeriksson«anna maria"))
        // The ICAO 7-3-1 weighted check of this number is 6, so 5 fails.
        assertTrue(LoaderTextRules.mrzCheck("L898902C3", '6')); assertFalse(LoaderTextRules.mrzCheck("L898902C3", '5'))
        // ICAO 9303 specimens: passport (TD3) and ID card (TD1).
        val td3 = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
        assertEquals(LoaderTextRules.Mrz("Anna Maria Eriksson", "L898902C3", true), LoaderTextRules.parseMrzFull(td3))
        // A wrong check digit still returns an Mrz, with valid false rather than null.
        assertFalse(LoaderTextRules.parseMrzFull(listOf(td3[0], td3[1].replaceRange(9, 10, "7")))!!.valid)
        assertEquals(LoaderTextRules.Mrz("Anna Maria Eriksson", "A12345678", true), LoaderTextRules.parseMrzFull(listOf(td3[0], "A123456784" + td3[1].drop(10))))
        val td1 = listOf("I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")
        assertEquals(LoaderTextRules.Mrz("Anna Maria Eriksson", "D23145890", true), LoaderTextRules.parseMrzFull(td1))
        assertNull(LoaderTextRules.parseMrz(listOf("SURNAME DOE")))

        // A labelled ID wins over the digits of a street address.
        assertEquals("WH-20417", LoaderTextRules.pickBadge(listOf("12345 MAIN ST", "EMPLOYEE ID: WH-20417")))
        assertEquals("77812", LoaderTextRules.pickBadge(listOf("EXP 12-31-2030", "77812")))
        assertEquals("4521A", LoaderTextRules.pickBadge(listOf("ID BADGE 4521A")))
        // A number after DOB is not taken as a badge.
        assertNull(LoaderTextRules.pickBadge(listOf("DOB 123456", "JOHN SMITH")))
    }

    @Test fun loaderFrameAlignment() {
        // Each row spans x 200..800, 60% of a 1000-pixel frame, 40 pixels high and 100 apart.
        fun rows(n: Int, left: Int = 200, right: Int = 800) = List(n) { Box(left, 100 + it * 100, right, 140 + it * 100) }
        assertTrue(LoaderFrameRules.aligned(rows(4), 1000, 1000))
        assertFalse(LoaderFrameRules.aligned(rows(3), 1000, 1000))                       // too few lines
        assertFalse(LoaderFrameRules.aligned(rows(4, 400, 600), 1000, 1000))             // block too narrow
        // A zero-width frame never counts as aligned.
        assertFalse(LoaderFrameRules.aligned(rows(4), 0, 1000))
        val outside = List(3) { Box(0, 900, 40, 940) }
        assertTrue(LoaderFrameRules.aligned(rows(7) + outside, 1000, 1000))              // 7 of 10 centred
        // Six centred of ten fails where seven passes, so the needed share lies above 60% and at
        // most 70%.
        assertFalse(LoaderFrameRules.aligned(rows(6) + outside + outside.take(1), 1000, 1000))
    }

    @Test fun demoReaderCountsTheExpectedTags() = runTest {
        val seen = mutableListOf<Int>()
        // The count returned is 24, but the callback runs twelve times with the running count 2,
        // 4, …, 24.
        assertEquals(24, DemoRFIDReader().inventory(24) { seen += it })
        assertEquals((1..12).map { it * 2 }, seen)
    }
}
