/*
 * Covers driver registration in three ways: the eight-step wizard through the UI, the status
 * screen after submission, and the step rules on RegisterModel directly. Drafts persist through
 * RegisterStore, so tests skip ahead by saving a draft built by full(step) and relaunching the
 * host. submitted() does this for a finished draft and waits in until() for the uploads. The
 * server's approve and reject change the application's state, and pausing then resuming the
 * controller makes the status screen ask again.
 */
package com.zenriro.driver

import android.Manifest
import android.graphics.Bitmap
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.data.RegisterStore
import com.zenriro.driver.domain.RegDocKind
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.features.register.RegisterModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RegisterJobsTest {
    private val host = Host()
    private val ctx get() = RuntimeEnvironment.getApplication()
    @After fun close() = host.close()

    @Test fun wizardFillsEightStepsAndSubmitsTheApplication() {
        host.seed(); host.network(true); host.launch()
        host.pick("New driver registration")
        host.pick("Continue")
        // Continue on an empty first step stays on step 1 and shows the required-field error.
        assertTrue(host.texts().toString(), host.has("step 1 / 8") && host.has("First name is required"))
        // Fills every text field of step 1 by its label; the year and the state are pickers, set
        // next.
        mapOf("Name" to "Ana", "Last name" to "Reyes", "Last 4 of SSN" to "1234", "Mobile phone" to "(201) 555-0142",
            "Email" to "ana@example.com", "Street address" to "1 Main St", "City" to "Newark", "ZIP" to "07105",
            "Full name" to "Luis Reyes", "Phone" to "201 555 0199").forEach { (label, v) -> host.fill(label, v) }
        host.pick("Year"); host.pick("1965")
        host.pick("Select"); host.pick("NJ")
        host.pick("Continue")
        assertTrue(host.texts().toString(), host.has("step 2 / 8"))

        // The draft outlives the app; steps 2-4 go into it as their screens would put them.
        host.controller.pause().stop().destroy()
        val saved = RegisterStore.loadDraft(ctx)!!
        // The stored date of birth is in epoch milliseconds; reading its year back checks the 1965
        // picked in the wizard.
        assertEquals(1965, Calendar.getInstance().apply { timeInMillis = saved.personal.dob!! }.get(Calendar.YEAR))
        // Keeps the personal data typed in the wizard but empties employment, vehicle, signature
        // and agreement and drops the selfie, so steps 5 to 8 start bare with 3 of 4 documents.
        RegisterStore.saveDraft(ctx, full(4).let { it.copy(personal = saved.personal, employment = emptyList(), vehicle = RegisterDraft.Vehicle(),
            signature = emptyList(), agreed = false, docs = it.docs - RegDocKind.SELFIE.wire) })
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        host.launch()
        host.pick("New driver registration")
        host.pick("Continue")
        // The relaunched wizard resumes at the saved step, and the empty employment list triggers
        // its error.
        assertTrue(host.texts().toString(), host.has("step 5 / 8") && host.has("Enter at least one employer"))
        host.pick("Add employer"); host.pick("Add employer")
        host.pick("Remove this employer")
        // Adding two employers and removing one leaves a single employer, so there is exactly one
        // remove button.
        assertEquals(1, host.texts().count { it == "Remove this employer" })
        host.fill("Employer", "Acme Freight")
        // A start four years back covers the last 36 months, so no field for explaining uncovered
        // months appears.
        host.pick("Year"); host.pick("${Calendar.getInstance().get(Calendar.YEAR) - 4}")
        assertTrue(host.texts().toString(), "36" in host.texts() && !host.has("Explanation for the uncovered months"))
        host.pick("Continue")
        host.fill("Unit number", "7731")
        // The unit number becomes part of the access code shown on step 6: 7731 gives OL-DRV-7731.
        assertTrue(host.texts().toString(), host.has("step 6 / 8") && host.has("OL-DRV-7731"))
        host.pick("Continue")
        assertTrue(host.texts().toString(), host.has("step 7 / 8") && host.has("3 / 4 documents"))

        // Documents: remove one, shoot it again with the camera, pick the last one from the gallery.
        host.pick("CDL back"); host.pick("Delete photo")
        host.pick("Continue")
        // Continue is refused while a document is missing, and the error names it.
        assertTrue(host.texts().toString(), host.has("2 / 4 documents") && host.has("Missing document: CDL back"))
        // After each pick the harness answers the pending request, filling CDL back from the
        // camera and the selfie from the gallery.
        host.pick("CDL back"); host.pick("Camera"); host.answer()
        host.pick("Portrait / selfie"); host.pick("Pick from gallery"); host.answer()
        // All four documents are present, and a stored photo's tile shows its size in KB with a
        // tap to replace it.
        assertTrue(host.texts().toString(), host.has("4 / 4 documents") && host.has("KB · tap: replace"))
        host.pick("Continue")

        host.pick("I have read and accept"); host.draw("Sign with your finger")
        assertTrue(host.texts().toString(), host.has("step 8 / 8") && host.has("Signature captured"))
        // While offline, submitting only shows the offline notice and nothing reaches the server.
        host.network(false); host.pick("Submit application")
        assertTrue(host.texts().toString(), host.has("You are offline") && host.server.applications.isEmpty())
        // Waits for all four document uploads, which follow the application body.
        host.network(true); host.pick("Submit application"); until { host.has("4 / 4 uploaded") }
        // single() also checks that the offline attempt created no second application.
        val a = host.server.applications.values.single()
        assertEquals("Acme Freight", a.body.getJSONArray("employment").getJSONObject(0).getString("employer"))
        assertTrue(host.texts().toString(), host.has("APPLICATION STATUS") && host.has("4 / 4 uploaded"))
        assertEquals(4, a.docs.size)
    }

    @Test fun statusShowsTheApprovalAndSignsInWithTheTemporaryPin() {
        host.seed(); submitted()
        assertTrue(host.texts().toString(), host.has("Application received") && host.has("4 / 4 uploaded"))
        // approve returns the application with its access code; the temporary PIN is fixed here so
        // the screen can be checked for it.
        val a = host.server.approve(pin = "917364")!!
        host.controller.pause().resume(); until { host.has("Approved") }   // back in the foreground: asked again
        assertTrue(host.texts().toString(), host.has("Approved") && host.has(a.code) && host.has("917364"))
        host.pick("Sign in")
        // The temporary PIN typed on the sign-in keypad logs in with the approved access code.
        host.keys("917364"); until { host.app.authed }
        assertTrue(host.texts().toString(), host.app.authed && host.app.accessCode == a.code)
    }

    @Test fun statusShowsARejectionAndAnUnknownTokenStartsOver() {
        host.seed(); submitted()
        host.server.reject(note = "CDL photo unreadable")
        host.controller.pause().resume(); until { host.has("Rejected") }
        assertTrue(host.texts().toString(), host.has("Rejected") && host.has("CDL photo unreadable"))
        // Clearing the server's applications makes the saved token unknown, which the status
        // screen reports as an invalid token.
        host.server.applications.clear()
        host.controller.pause().resume(); until { host.has("Invalid application token") }
        assertTrue(host.texts().toString(), host.has("Invalid application token") && host.has("Sign in with a different account"))
        host.pick("Start over")                                                  // a fresh flow, not the sign-in screen
        // Starting over deletes the stored draft and opens step 1 rather than the sign-in screen.
        assertTrue(host.texts().toString(), host.has("step 1 / 8") && RegisterStore.loadDraft(ctx) == null)
    }

    @Test fun stepRulesHoldContinueAndForwardJumps() {
        // The model is driven without any UI; its error messages come out in Turkish here, unlike
        // the English screens driven above.
        val m = RegisterModel(ctx)
        m.next()
        // next() on an empty draft stays on step 0, turns on error display and lists the expected
        // error.
        assertTrue(m.step == 0 && m.showErrors && "Ad gerekli" in m.errors)
        val y = Calendar.getInstance().get(Calendar.YEAR)
        // One employer starting January of last year covers only 12 to 24 months, so the 36-month
        // rule holds step 4 with a single error.
        m.update { full(4).copy(employment = listOf(RegisterDraft.Employer(employer = "Acme", from = RegisterRules.ym(y - 1, 1)))) }
        m.next()
        assertTrue(m.errors.toString(), m.step == 4 && m.errors.single().startsWith("Son 36 ayın"))
        // A gap note lets the employment step pass, so next() reaches step 5.
        m.update { it.copy(employmentGapNote = "school") }; m.next()
        // An owner-operator with a two-digit unit and no VIN fails both vehicle checks.
        m.vehicle { it.copy(ownerOperator = true, unit = "77") }
        assertTrue(m.errors.toString(), m.step == 5 && "Araç numarası 4 hane olmalı" in m.errors && "VIN 17 karakter olmalı" in m.errors)
        // jump refuses to move forward past the current step but moves back freely.
        m.jump(7); assertEquals(5, m.step)
        m.jump(1); assertEquals(1, m.step)
        // An owner-operator owes the truck's papers too; the W-9 stays optional.
        assertEquals(listOf("Eksik belge: Sigorta belgesi, Araç ruhsatı, Yıllık DOT muayenesi"), RegisterRules.errors(m.draft, 6))
    }

    /** A finished draft is sent from the wizard's last step; the status screen opens. */
    private fun submitted() {
        RegisterStore.saveDraft(ctx, full(7)); host.network(true); host.launch()
        host.pick("New driver registration"); host.pick("Submit application"); until { host.has("4 / 4 uploaded") }
    }

    /** Lets the stand-in server answer, up to 10 s. */
    private fun until(done: () -> Boolean) { repeat(50) { if (done()) return; host.settle(200) } }

    // ── the draft a finished wizard leaves, photos included ─────────────────
    private fun full(step: Int): RegisterDraft {
        // Dates are in epoch milliseconds: birth about 30 years ago, CDL issued 900 days back and
        // expiring 900 days ahead, medical card valid for 300 more days.
        val day = 86_400_000L; val now = System.currentTimeMillis(); val y = Calendar.getInstance().get(Calendar.YEAR)
        // Each document is a small blank bitmap saved as a JPEG under a name carrying its wire
        // key, and paired with that key and what saveJPEG returns.
        fun photo(k: RegDocKind) = k.wire to PhotoStore.saveJPEG(ctx, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "reg-${k.wire}")
        return RegisterDraft(step = step,
            personal = RegisterDraft.Personal("Ana", "Reyes", now - 30 * 365 * day, "2015550142", "ana@example.com",
                "1 Main St", "Newark", "NJ", "07105", "Luis Reyes", "2015550199", "1234"),
            cdl = RegisterDraft.CDL("D1234567", "NJ", "A", issued = now - 900 * day, expires = now + 900 * day),
            medical = RegisterDraft.Medical(now + 300 * day, "Dr. Lee", "1234567890"),
            compliance = RegisterDraft.Compliance(true, true, true, true, true),
            employment = listOf(RegisterDraft.Employer(employer = "Acme Freight", from = RegisterRules.ym(y - 4, 1))),
            vehicle = RegisterDraft.Vehicle(unit = "7731"),
            docs = mapOf(photo(RegDocKind.CDL_FRONT), photo(RegDocKind.CDL_BACK), photo(RegDocKind.MEDICAL), photo(RegDocKind.SELFIE)),
            signature = listOf(listOf(SigPoint(0.1, 0.2), SigPoint(0.8, 0.6))), agreed = true)
    }
}
