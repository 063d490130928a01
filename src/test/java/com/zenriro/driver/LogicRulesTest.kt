/*
 * Checks the domain rules behind login, the load board, trips, proof of delivery, loading,
 * registration, saved state and navigation against fixed inputs on the plain JVM. Most rule
 * objects are called as pure functions; TripRules, PODRules and LoadingRules also read records
 * that the tests mutate step by step, so the order of calls inside those tests matters. English is
 * set before each test and TR restored after, because many messages are compared as text. The
 * snapshot and config tests round-trip through JSON text and check how bad or missing keys fall
 * back to defaults.
 */
package com.zenriro.driver

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.ThemeMode
import com.zenriro.driver.data.DriverConfig
import com.zenriro.driver.data.DriverSnapshot
import com.zenriro.driver.data.PinStore
import com.zenriro.driver.domain.AccessCodeRules
import com.zenriro.driver.domain.BoardRules
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.DriverProfile
import com.zenriro.driver.domain.Load
import com.zenriro.driver.domain.LoadingRecord
import com.zenriro.driver.domain.LoadingRules
import com.zenriro.driver.domain.LoginRules
import com.zenriro.driver.domain.NavDistanceUnit
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.NavigationCosting
import com.zenriro.driver.domain.NavigationCosting.Relax
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.domain.PODRecord
import com.zenriro.driver.domain.PODRules
import com.zenriro.driver.domain.PendingUpload
import com.zenriro.driver.domain.PinRules
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import com.zenriro.driver.domain.RegisterRules.AgeStatus
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.domain.Trip
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.features.nav.GeoPoint
import com.zenriro.driver.features.nav.Polyline6
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Calendar

/** The rules the jobs rest on, on the plain JVM, in English (Robolectric's system language). */
class LogicRulesTest {
    /**
     * Messages such as "The access code cannot be empty." are compared literally, so the language
     * is fixed first.
     */
    @Before fun en() { Lang.current = Lang.EN }
    /**
     * Puts TR back so the change does not reach classes run later in the same JVM.
     */
    @After fun tr() { Lang.current = Lang.TR }

    /**
     * One stroke of two points, enough for a signature to count as given.
     */
    private val sig = listOf(listOf(SigPoint(1.0, 2.0), SigPoint(3.5, 4.0)))
    /**
     * exp fills both the expected and the loaded count; read is how many are already scanned.
     */
    private fun job(exp: Int = 10, read: Int = 0) =
        Delivery("DLV-1", "Acme · Dock 4", "12 Main St, Dallas, TX 75201 · USA", "14:00", exp, exp, read, "Olive · TRK-4402")

    @Test fun accessCodes() {
        // Bare digits, spaces, lower case and a missing hyphen all normalize to one full code; raw
        // is passed as the assertion message so a failure names its input.
        for (raw in listOf("4402", " 44 02 ", "ol-drv-4402", "OLDRV4402")) assertEquals(raw, "OL-DRV-4402", AccessCodeRules.normalize(raw))
        // A bare four-digit code is not blocked.
        assertNull(AccessCodeRules.blockReason("4402"))
        assertEquals("4402", AccessCodeRules.digits("OL-DRV-4402"))
        assertEquals("The access code cannot be empty.", AccessCodeRules.blockReason("  "))
        val bad = T("Kod biçimi OL-DRV-4402 gibi olmalı (bölge · rol · araç).")
        // Too few digits, two or six digits after the prefix, a wrong prefix and a short prefix
        // all give the same format message.
        for (raw in listOf("73", "OL-DRV-12", "OL-DRV-123456", "XX4402", "O-DRV-4402")) assertEquals(raw, bad, AccessCodeRules.blockReason(raw))
    }

    @Test fun pinDigestAndLockout() {
        // SHA-256 of "s1:482913" (sha256sum), lowercase hex.
        assertEquals("12b791cc8e5646100c34269114cf800ca691dc294a22baaa3367fe118b8f1013", PinStore.digest("482913", "s1"))
        // Exactly six digits: five, seven or a letter fail.
        assertTrue(PinRules.isWellFormed("482913"))
        for (p in listOf("48291", "4829130", "48291a")) assertFalse(p, PinRules.isWellFormed(p))
        // First failing rule wins, in the documented order.
        assertEquals("The current PIN must be 6 digits.", PinRules.changeBlockReason("1", "x", "y"))
        assertEquals("The new PIN must be 6 digits.", PinRules.changeBlockReason("482913", "12345", "12345"))
        assertEquals("The new PIN cannot match the current one.", PinRules.changeBlockReason("482913", "482913", "482913"))
        // 777777 passes the length and difference checks and fails on one repeated digit before
        // the confirmation is compared.
        assertEquals("A PIN of one repeated digit is not accepted.", PinRules.changeBlockReason("482913", "777777", "777777"))
        assertEquals("The new PIN confirmation does not match.", PinRules.changeBlockReason("482913", "135790", "135791"))
        assertNull(PinRules.changeBlockReason("482913", "135790", "135790"))
        // Submit opens only once six digits are entered.
        assertFalse(LoginRules.canSubmit(5)); assertTrue(LoginRules.canSubmit(6))
        val end = LoginRules.lockoutEnd(1_000L)
        // Lockout lasts 15 minutes: from 1,000 ms the end is 901,000 ms.
        assertEquals(1_000L + 15 * 60_000L, end)
        // Locked strictly before the end: one millisecond earlier is locked, the end itself is
        // not, and no end means unlocked.
        assertTrue(LoginRules.isLocked(end, end - 1)); assertFalse(LoginRules.isLocked(end, end)); assertFalse(LoginRules.isLocked(null))
    }

    @Test fun boardAcceptOneJobAndLoadToDelivery() {
        val a = Load("LD-1001", to = "Acme DC · Dallas", toAddr = "12 Main St, Dallas, TX 75201", mi = 400, pay = 1200, cases = 24,
            lat = 32.7767, lon = -96.797, drop = "Fri 14:00", eq = "Reefer", ref = "PO-9", from = "Depot", fromPhone = "1", toPhone = "2")
        val b = Load("LD-1002", to = "B", toAddr = "x", mi = 100, pay = 200)
        val loads = listOf(a, b)
        // open hides accepted IDs, mine keeps only them, and earnings sums the accepted loads'
        // pay, 1200 here.
        assertEquals(listOf(b), BoardRules.open(loads, setOf("LD-1001")))
        assertEquals(listOf(a), BoardRules.mine(loads, setOf("LD-1001")))
        assertEquals(1200, BoardRules.earnings(loads, setOf("LD-1001")))
        // Unweighted mean of $/mi; the open board counts while nothing is accepted.
        assertEquals(2.5, BoardRules.avgPerMile(loads, emptySet()), 1e-9)
        // Worked: 1200/400 = 3.0 and 200/100 = 2.0 average to 2.5, where a pay-weighted figure
        // would be 1400/500 = 2.8; no loads gives 0.0 instead of dividing by zero.
        assertEquals(0.0, BoardRules.avgPerMile(emptyList(), emptySet()), 0.0)

        val d = BoardRules.delivery(a, DriverProfile("Ana", "Olive", "TRK-4402", accessCode = "OL-DRV-4402"))
        // LD- becomes DLV-, " · USA" is appended to the address, cases fill expected and loaded
        // with none read, and geo shows four decimals, so -96.797 prints as -96.7970.
        assertEquals(Delivery("DLV-1001", "Acme DC · Dallas", "12 Main St, Dallas, TX 75201 · USA", "Fri 14:00", 24, 24, 0,
            "Olive · TRK-4402", geo = "32.7767, -96.7970", lat = 32.7767, lon = -96.797, mi = 400, prod = "Reefer", cont = "PO-9",
            fromName = "Depot", fromAddr = a.fromAddr, fromPhone = "1", toPhone = "2"), d)
        // A load without coordinates gets a dash for geo, even with an empty profile.
        assertEquals("—", BoardRules.delivery(b.copy(id = "X9"), DriverProfile("", "", "", accessCode = "")).geo)
        assertTrue(BoardRules.canAccept(null)); assertNull(BoardRules.acceptBlockReason(null))
        assertFalse(BoardRules.canAccept(d))
        // The message names the current delivery and the part of its destination before " · ".
        assertEquals("Deliver your current job first · DLV-1001 · Acme DC", BoardRules.acceptBlockReason(d))
    }

    @Test fun tripMathAndStates() {
        // 45 percent of 300 miles is 135 driven, leaving 165.
        assertEquals(135, TripRules.driven(300, 45.0)); assertEquals(165, TripRules.remaining(300, 45.0))
        // Progress is clamped to 0..100, so 130 gives all 300 and -5 gives 0.
        assertEquals(300, TripRules.driven(300, 130.0)); assertEquals(0, TripRules.driven(300, -5.0))
        // 165 miles at 54 mph is 183.3 minutes, cut to 183; zero speed gives 0 instead of dividing
        // by zero.
        assertEquals(183, TripRules.minutes(165, 54)); assertEquals(0, TripRules.minutes(165, 0))
        // 870 minutes splits into 14 h 30 min; the hours part is left out under an hour and zero
        // shows a dash.
        assertEquals("14 h 30 min", TripRules.durationText(870)); assertEquals("45 min", TripRules.durationText(45))
        assertEquals("—", TripRules.durationText(0))
        // (10,000 − 2,500) / 10,000 = 75%.
        assertEquals(75.0, TripRules.progress(10_000.0, 2_500.0), 1e-9)
        assertEquals(100.0, TripRules.progress(10_000.0, 150.0), 0.0)
        // 150 m left counts as arrival at 100, but 200 m left of 100 km is held at 99 rather than
        // rounded up.
        assertEquals(99.0, TripRules.progress(100_000.0, 200.0), 0.0)
        // 10 m done of 10 km is 0.1%, raised to a floor of 2; a zero total gives 0.
        assertEquals(2.0, TripRules.progress(10_000.0, 9_990.0), 0.0)
        assertEquals(0.0, TripRules.progress(0.0, 10.0), 0.0)

        val t = Trip()
        // Before accept, advance is ignored and the trip stays at stage 0.
        TripRules.advance(t, now = 5)                          // not yet on the road: ignored
        assertEquals(0.0, t.progress, 0.0); assertEquals(0, TripRules.stage(t, false)); assertEquals("Not departed", TripRules.stateText(t))
        TripRules.accept(t, 0.0, now = 10)
        // Accepting puts the trip on the road at 2% and stamps the accept time 10.
        assertEquals(Trip(true, 2.0, 10), t); assertEquals("EN ROUTE", TripRules.chipText(t)); assertFalse(TripRules.canOpenPOD(t))
        TripRules.accept(t, 50.0, now = 20)                    // second accept changes nothing
        assertEquals(Trip(true, 2.0, 10), t)
        // Five advances take progress from 2 to 100, and the arrival is stamped at 30.
        repeat(5) { TripRules.advance(t, now = 30) }
        assertEquals(Trip(true, 100.0, 10, 30), t)
        TripRules.advance(t, now = 40)                         // arrival stamped once
        assertEquals(30L, t.arrivedAt)
        // stage is 2 after arrival and 3 when the flag passed in is true.
        assertEquals(2, TripRules.stage(t, false)); assertEquals(3, TripRules.stage(t, true))
        assertTrue(TripRules.canOpenPOD(t)); assertEquals("Arrived at the delivery point", TripRules.stateText(t))
        // A delivery already at 100 seeds a trip on the road at 100, with null where the accept
        // time was and arrival 0.
        assertEquals(Trip(true, 100.0, null, 0L), TripRules.seed(job().copy(prog = 100.0)))

        // The first false index; with every step done it is 3, the last index.
        assertEquals(1, TripRules.firstOpenStep(listOf(true, false, true, false)))
        assertEquals(3, TripRules.firstOpenStep(listOf(true, true, true, true)))
        // A jump may go up to the first open step but not past it: 1 is allowed, 2 is not.
        assertTrue(TripRules.canJump(1, listOf(true, false, true, false))); assertFalse(TripRules.canJump(2, listOf(true, false, true, false)))
    }

    @Test fun podSteps() {
        val d = job(exp = 8, read = 6)
        val r = PODRecord(scanned = 5)
        // Scanned is 6 here, the delivery's read count rather than the record's 5; 6 of 8 is
        // short, so the scan step fails.
        assertEquals(6, PODRules.scanned(d, r)); assertFalse(PODRules.scanOK(d, r))
        // Open steps are listed in step order, with the photo count shown.
        assertEquals(listOf("palet okuması", "kimlik", "imza", "fotoğraf (0/3)"), PODRules.missing(d, r))
        r.rfidDone = true; r.idTaken = true; r.signature = sig; r.photoSlots = listOf(true, true, false)
        // With RFID done the scanned count becomes the full expected 8.
        assertEquals(8, PODRules.scanned(d, r))
        // Flags run scan, ID, signature, photos; three are done.
        assertEquals(listOf(true, true, true, false), PODRules.flags(d, r)); assertEquals(3, PODRules.stepsDone(d, r))
        assertEquals(listOf("fotoğraf (2/3)"), PODRules.missing(d, r)); assertFalse(PODRules.canSubmit(d, r))
        r.photoSlots = listOf(true, true, true)
        assertTrue(PODRules.isDone(d, r)); assertTrue(PODRules.canSubmit(d, r))
        r.sent = true
        // Once sent, a complete record can no longer be submitted.
        assertFalse(PODRules.canSubmit(d, r))
    }

    @Test fun loadingRecord() {
        val r = LoadingRecord(photoSlots = listOf(true, true, false), loaderName = "Bo Diaz")
        // The loader entry counts as missing even with a name set, until a seal number is given as
        // well.
        assertEquals(listOf("fotoğraf (2/3)", "yükleyen", "imza"), LoadingRules.missing(r))
        r.photoSlots = listOf(true, true, true); r.sealNo = "S-77"; r.signature = sig
        assertTrue(LoadingRules.loaderOK(r)); assertTrue(LoadingRules.canSubmit(r))
        r.loaderName = " "
        // A blank name makes the loader entry missing again on its own.
        assertEquals(listOf("yükleyen"), LoadingRules.missing(r))
        r.loaderName = "Bo"; r.sent = true
        assertFalse(LoadingRules.canSubmit(r))
    }

    @Test fun registrationStepRules() {
        val y = Calendar.getInstance().get(Calendar.YEAR)
        // later is about 400 days ahead and earlier is 1 March five years back, so both sides of
        // each date check are covered.
        val later = System.currentTimeMillis() + 400L * 86_400_000; val earlier = RegisterRules.dateOf(y - 5, 3, 1)
        // The year-month n months before now, in RegisterRules' month form.
        fun ago(months: Int) = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }.let { RegisterRules.ym(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1) }
        val ok = RegisterDraft(
            personal = RegisterDraft.Personal("Ana", "Diaz", RegisterRules.dateOf(y - 30, 1, 15), "(201) 555-0142", "ana@fleet.test",
                "1 Main St", "Newark", "NJ", "07102-1234", "Bo Diaz", "201-555-0199", "1234"),
            cdl = RegisterDraft.CDL("D1234", "NJ", "A", issued = earlier, expires = later),
            medical = RegisterDraft.Medical(later, "Dr. Kim", "NR-77"),
            compliance = RegisterDraft.Compliance(true, true, true, true, true),
            employment = listOf(RegisterDraft.Employer(employer = "Acme", from = ago(40))),
            vehicle = RegisterDraft.Vehicle(unit = "4402"),
            docs = listOf("cdl_front", "cdl_back", "medical", "selfie").associateWith { "$it.jpg" },
            signature = sig, agreed = true)
        // Steps 0..7 all pass; on failure the message prints each step's error list.
        assertTrue((0 until 8).map { RegisterRules.errors(ok, it) }.toString(), RegisterRules.isComplete(ok))
        assertEquals("OL-DRV-4402", RegisterRules.accessCode("4402"))

        // A birth date one day short of 18 years ago gives TOO_YOUNG.
        val under18 = Calendar.getInstance().apply { add(Calendar.YEAR, -18); add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        // Age 19 allows intrastate work only and 21 is OK; no birth date gives UNKNOWN.
        assertEquals(listOf(AgeStatus.UNKNOWN, AgeStatus.TOO_YOUNG, AgeStatus.INTRASTATE_ONLY, AgeStatus.OK),
            listOf(null, under18, RegisterRules.dateOf(y - 19, 1, 1), RegisterRules.dateOf(y - 21, 1, 1)).map { RegisterRules.ageStatus(it) })
        // Each case pairs a step index with a draft broken for that step and the messages
        // expected, in order.
        val cases = listOf(
            0 to ok.copy(personal = ok.personal.copy(dob = under18, phone = "555-0142", email = "ana@fleet", zip = "0710", ssnLast4 = "12")) to
                listOf("Sürücü en az 18 yaşında olmalı", "Telefon geçersiz · 10 hane", "E-posta geçersiz", "ZIP geçersiz · 5 hane", "SSN son 4 hane gerekli"),
            1 to ok.copy(cdl = ok.cdl.copy(issued = later + 1, twic = true)) to
                listOf("Veriliş tarihi geçerlilik tarihinden önce olmalı", "TWIC geçerlilik tarihi gelecekte olmalı"),
            1 to ok.copy(cdl = ok.cdl.copy(expires = earlier)) to
                listOf("CDL geçerlilik tarihi gelecekte olmalı", "Veriliş tarihi geçerlilik tarihinden önce olmalı"),
            2 to ok.copy(medical = RegisterDraft.Medical(earlier)) to
                listOf("Sağlık belgesi geçerlilik tarihi gelecekte olmalı", "Muayene eden hekim adı gerekli", "National Registry numarası gerekli"),
            3 to ok.copy(compliance = ok.compliance.copy(drugTest = false, suspended = true)) to
                listOf("Devam için tüm onaylar açık olmalı", "Ehliyet askısı için açıklama gerekli"),
            4 to ok.copy(employment = emptyList()) to listOf("En az bir işveren girin"),
            // Months inside another job's count once; a reversed range adds none: 12 of the last 36.
            4 to ok.copy(employment = listOf(RegisterDraft.Employer(employer = "A", from = ago(11)),
                RegisterDraft.Employer(employer = "", from = ago(8), to = ago(10)), RegisterDraft.Employer(employer = "C", from = ago(5), to = ago(2)))) to
                listOf("2. işveren adı gerekli", "2. işveren bitiş ayı başlangıçtan önce", "Son 36 ayın 12 ayı kapsanıyor · boşluklar için açıklama girin"),
            5 to ok.copy(vehicle = RegisterDraft.Vehicle(ownerOperator = true, vin = "1FUJGLDR12LM0000", plate = "AB1", plateState = "NJ",
                year = "${y + 2}", make = "Freightliner", model = "Cascadia", usdot = "1", insurer = "I", policyNo = "P", liability = "1,000,000",
                cargo = "100,000", insuranceExpires = later, inspectionExpires = earlier)) to
                listOf("VIN 17 karakter olmalı", "Model yılı geçersiz", "DOT muayene bitiş tarihi gelecekte olmalı"),
            // The TWIC card is asked only of TWIC holders.
            6 to ok.copy(docs = ok.docs - "selfie", cdl = ok.cdl.copy(twic = true)) to listOf("Eksik belge: TWIC kartı, Vesikalık / selfie"),
            7 to ok.copy(agreed = false, signature = emptyList()) to listOf("Onay metnini kabul edin", "İmza gerekli"),
        )
        // Each draft is checked at its own step index only, and the whole list must match in
        // order.
        for ((stepDraft, want) in cases) assertEquals("step ${stepDraft.first}", want, RegisterRules.errors(stepDraft.second, stepDraft.first))
    }

    @Test fun snapshotAndConfigRoundTrip() {
        val cfg = DriverConfig(navEngine = 0, telemetry = 2, shareLocation = false, serverURL = "https://fleet.test",
            deviceToken = "tok", theme = ThemeMode.DARK, unit = 0, lock = 2, wipe = false)
        val s = DriverSnapshot(cfg = cfg, screen = "pod", boardAccepted = mutableMapOf("LD-1" to 7L),
            extraDeliveries = mutableListOf(job().copy(lat = 1.5, prog = 40.0, drvSig = true)), selectedID = "DLV-1",
            trips = mutableMapOf("DLV-1" to Trip(true, 40.0, 9L, null, NavLeg.DEPOT_DONE)),
            pods = mutableMapOf("DLV-1" to PODRecord(3, false, true, sig, listOf(true, false, true), true, 11L, "J. Doe", "ID", "D1", listOf("a.jpg", "", "c.jpg"))),
            loadings = mutableMapOf("DLV-1" to LoadingRecord(true, 12L, listOf(true, true, true), listOf("1", "2", "3"), "Bo", "B-1", "S-1", "id.jpg", sig)),
            queue = mutableListOf(OutboxEntry("q1", OutboxEntry.Kind.POD_PHOTO, "t", "d", 2, 5L, OutboxEntry.State.FAILED, 3, mapOf("slot" to "1"))),
            podStep = 2, podJob = "DLV-1", notifs = mutableListOf(Notif("n1", Notif.Kind.JOB, "T", "B", 6L, true)),
            profile = DriverProfile("Ana", "Olive", "TRK", "day", "OL-DRV-4402", "CDL1"),
            loads = mutableListOf(Load("LD-1", to = "A", toAddr = "B", mi = 3, assignedBy = "ops")), loadsFetchedAt = 0L,
            pendingUploads = mutableListOf(PendingUpload("p.jpg", "pod", "image/png", 1)), failedAttempts = 4, lockedUntil = 99L)
        // Every nested record, queue entry and map survives the trip to JSON text and back.
        assertEquals(s, DriverSnapshot.fromJson(JSONObject(s.toJson().toString())))
        // An empty object restores the default snapshot, so every key is optional.
        assertEquals(DriverSnapshot(), DriverSnapshot.fromJson(JSONObject()))
        assertEquals(cfg.copy(), DriverConfig.fromJson(JSONObject(cfg.toJson().toString())))

        // Restore rules: missing key → default, empty server URL keeps default, unknown theme → AUTO, LAN host → default.
        val d = DriverConfig()
        val c = DriverConfig.fromJson(JSONObject().put("serverURL", "").put("theme", "SEPIA").put("telemetry", 7).put("lock", -1))
        assertEquals(d.serverURL, c.serverURL); assertEquals(ThemeMode.AUTO, c.theme)
        // telemetry 7 restores as 60 seconds and lock -1 as 1 minute; a missing biometric key
        // keeps its default.
        assertEquals(60, c.telemetrySeconds); assertEquals(1, c.lockMinutes); assertEquals(d.biometric, c.biometric)
        // A private LAN address is not restored; the default server URL is used instead.
        assertEquals(d.serverURL, DriverConfig.fromJson(JSONObject().put("serverURL", "http://192.168.1.5:8080")).serverURL)
        // Defaults: 30 s telemetry, 5 min lock, in-app navigation on.
        assertEquals(30, d.telemetrySeconds); assertEquals(5, d.lockMinutes); assertTrue(d.inAppNav)
    }

    @Test fun navUnitsAndCosting() {
        // 4.11 m is 13.48 ft, 13 ft 5.8 in, shown as 13'6".
        assertEquals(13 to 6, NavUnits.feetInches(4.11)); assertEquals("13'6\"", NavUnits.feetInchesText(4.11))
        // 20 t is about 44,092 lb, shown as 44,000; unit 1 formats in pounds and unit 0 in tonnes.
        assertEquals(44_000, NavUnits.roundedLb(20.0)); assertEquals("44,000 lb", NavUnits.weightText(20.0, 1))
        // 100 km/h is 62.1 mph, shown as 62.
        assertEquals("20.0 t", NavUnits.weightText(20.0, 0)); assertEquals("62 mph", NavUnits.speedText(100.0, true))
        assertEquals(96.56, NavUnits.kmh(60.0), 0.01); assertEquals(0.4536, NavUnits.tons(1000.0), 1e-4)
        val mi = NavUnits.MILE_M
        // 100 m is 328 ft and shows as 350 ft; 120 m shows as 100 m, both matching rounding to the
        // nearest 50.
        assertEquals("350 ft", NavUnits.distanceText(100.0, NavDistanceUnit.MILES))
        assertEquals("2.5 mi", NavUnits.distanceText(2.5 * mi, NavDistanceUnit.MILES))
        // One decimal at 2.5 mi, whole miles at 12.4; kilometres follow the same pattern below.
        assertEquals("12 mi", NavUnits.distanceText(12.4 * mi, NavDistanceUnit.MILES))
        assertEquals("100 m", NavUnits.distanceText(120.0, NavDistanceUnit.KILOMETERS))
        assertEquals("2.3 km", NavUnits.distanceText(2_345.0, NavDistanceUnit.KILOMETERS))
        assertEquals("12 km", NavUnits.distanceText(12_400.0, NavDistanceUnit.KILOMETERS))

        // Each relaxation step points to the next looser one, and AUTO ends the chain with null.
        assertEquals(listOf(Relax.IGNORE_RESTRICTIONS, Relax.AUTO, null), listOf(Relax.STRICT.next(), Relax.IGNORE_RESTRICTIONS.next(), Relax.AUTO.next()))
        val s = NavSettings(heightM = 4.1148, avoidTolls = true, hazmat = true)
        val strict = NavigationCosting.valhallaBody(1.0, 2.0, 3.0, 4.0, s, Lang.EN)
        assertEquals(listOf("truck", "miles", "en-US"), listOf("costing", "units", "language").map { strict.getString(it) })
        val truck = strict.getJSONObject("costing_options").getJSONObject("truck")
        // Height 4.1148 m is sent as 4.11, with 5 axles by default.
        assertEquals(4.11, truck.getDouble("height"), 0.0); assertEquals(5, truck.getInt("axle_count"))
        // avoidTolls becomes use_tolls 0.0.
        assertTrue(truck.getBoolean("hazmat")); assertEquals(0.0, truck.getDouble("use_tolls"), 0.0)
        // The strict body omits ignore_restrictions entirely instead of sending false.
        assertEquals(105, truck.getInt("top_speed")); assertFalse(truck.has("ignore_restrictions"))
        val relaxed = NavigationCosting.valhallaBody(1.0, 2.0, 3.0, 4.0, s.copy(units = NavDistanceUnit.KILOMETERS), Lang.TR, Relax.IGNORE_RESTRICTIONS)
        // Units and language follow the settings and Lang: kilometers and tr-TR here.
        assertEquals(listOf("kilometers", "tr-TR"), listOf("units", "language").map { relaxed.getJSONObject("directions_options").getString(it) })
        assertTrue(relaxed.getJSONObject("costing_options").getJSONObject("truck").getBoolean("ignore_restrictions"))
        val auto = NavigationCosting.valhallaBody(1.0, 2.0, 3.0, 4.0, s, Lang.EN, Relax.AUTO)
        // AUTO switches to car costing and sends no truck dimensions.
        assertEquals("auto", auto.getString("costing"))
        assertFalse(auto.getJSONObject("costing_options").getJSONObject("auto").has("height"))

        // Default truck in imperial: height, width, length, weight and axle count joined by " · ".
        assertEquals("13'6\" · 8'6\" · 72 ft · 80,000 lb · 5 ${T("aks")}", NavigationCosting.summary(NavSettings(), 1))
        // The metric form shows the same defaults in metres and tonnes, with hazmat added last.
        assertEquals("4.11 m · 2.60 m · 21.9 m · 36.3 t · 5 ${T("aks")} · ${T("tehlikeli madde")}",
            NavigationCosting.summary(NavSettings(units = NavDistanceUnit.KILOMETERS, hazmat = true), 0))
    }

    @Test fun polyline() {
        // The published example of the encoded polyline format (precision 5).
        val pts = listOf(GeoPoint(38.5, -120.2), GeoPoint(40.7, -120.95), GeoPoint(43.252, -126.453))
        val enc = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        // Encoding at precision 5 matches the published example, and decoding restores the points.
        assertEquals(enc, Polyline6.encode(pts, 5))
        assertEquals(pts, Polyline6.decode(enc, 5))
        val six = listOf(GeoPoint(32.776665, -96.796989), GeoPoint(32.776701, -96.797), GeoPoint(-0.000001, 0.0))
        // The default precision round-trips six-decimal points, including -0.000001 just below
        // zero.
        assertEquals(six, Polyline6.decode(Polyline6.encode(six)))
        assertEquals(pts.take(2), Polyline6.decode(enc.dropLast(1), 5))     // a cut-off point is dropped
    }
}
