package com.zenriro.driver.features.register

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenriro.driver.app.T
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.data.RegisterAPI
import com.zenriro.driver.data.RegisterPayload
import com.zenriro.driver.data.RegisterPhotos
import com.zenriro.driver.data.RegisterSignature
import com.zenriro.driver.data.RegisterStore
import com.zenriro.driver.data.RegisterTokenStore
import com.zenriro.driver.domain.RegDocKind
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import java.io.File

/**
 * Driver onboarding model: single source of truth for the 8-step wizard state; every step
 * reads/writes the SAME draft, which is saved after each change. Photo files are handled by
 * PhotoStore; the draft only carries their filenames.
 */
class RegisterModel(private val ctx: Context) {
    var draft by mutableStateOf(RegisterStore.loadDraft(ctx) ?: RegisterDraft())
        private set
    var showErrors by mutableStateOf(false)   // errors revealed on Continue, not while typing

    var submitting by mutableStateOf(false)
    var submitError by mutableStateOf<String?>(null)
    var submitted by mutableStateOf(false)
    var photoError by mutableStateOf(false)   // set when no photo name was delivered

    fun update(f: (RegisterDraft) -> RegisterDraft) {
        val n = f(draft)
        // Writes and saves only when the draft actually changed, so no-op edits cause no disk
        // write or state change.
        if (n != draft) { draft = n; RegisterStore.saveDraft(ctx, n) }
    }
    fun personal(f: (RegisterDraft.Personal) -> RegisterDraft.Personal) = update { it.copy(personal = f(it.personal)) }
    fun cdl(f: (RegisterDraft.CDL) -> RegisterDraft.CDL) = update { it.copy(cdl = f(it.cdl)) }
    fun medical(f: (RegisterDraft.Medical) -> RegisterDraft.Medical) = update { it.copy(medical = f(it.medical)) }
    fun compliance(f: (RegisterDraft.Compliance) -> RegisterDraft.Compliance) = update { it.copy(compliance = f(it.compliance)) }
    fun vehicle(f: (RegisterDraft.Vehicle) -> RegisterDraft.Vehicle) = update { it.copy(vehicle = f(it.vehicle)) }
    fun employer(id: String, f: (RegisterDraft.Employer) -> RegisterDraft.Employer) =
        update { d -> d.copy(employment = d.employment.map { e -> if (e.id == id) f(e) else e }) }

    /** Current step coerced into range. */
    val step: Int get() = draft.step.coerceIn(0, 7)
    val errors: List<String> get() = RegisterRules.errors(draft, step)
    val visibleErrors: List<String> get() = if (showErrors) errors else emptyList()
    val stepFlags: List<Boolean> get() = (0 until 8).map { RegisterRules.stepOK(draft, it) }
    val completed: Int get() = stepFlags.count { it }

    fun next() {
        if (errors.isNotEmpty()) { showErrors = true; return }
        showErrors = false
        // Clamped at 7, so Continue on the last step keeps the step at 7.
        update { it.copy(step = (step + 1).coerceAtMost(7)) }
    }
    fun back() { showErrors = false; update { it.copy(step = (step - 1).coerceAtLeast(0)) } }
    fun jump(i: Int) {
        if (i == step || i < 0 || i >= 8) return
        // Backward jumps are always allowed; a forward jump needs every step from the current one
        // up to i-1 to pass, so from step 2 to step 5 steps 2, 3 and 4 must be OK.
        if (i < step || (step until i).all { stepFlags[it] }) {
            showErrors = false
            update { it.copy(step = i) }
        }
    }

    /** Attach a captured photo: persist the FILENAME on the draft (delete any previous photo
     *  for that doc so the previous file isn't orphaned). A null name sets photoError
     *  instead of saving anything. */
    fun setDocName(kind: RegDocKind, name: String?) {
        // Any non-null name clears an earlier photo error.
        photoError = name == null
        if (name == null) return
        // The old file is deleted before the new name replaces it in the draft, so re-capturing a
        // photo leaves no orphaned file.
        draft.docs[kind.wire]?.let { PhotoStore.delete(ctx, it) }
        update { it.copy(docs = it.docs + (kind.wire to name)) }
    }
    /** Camera capture → JPEG in PhotoStore (the temp file is removed); failure sets photoError. */
    fun storePhoto(kind: RegDocKind, file: File) = setDocName(kind, RegisterPhotos.saveFromFile(ctx, file, kind))
    /** Gallery pick → JPEG in PhotoStore; failure sets photoError. */
    fun pickPhoto(kind: RegDocKind, uri: Uri) = setDocName(kind, RegisterPhotos.saveFromUri(ctx, uri, kind))
    fun removeDoc(kind: RegDocKind) {
        draft.docs[kind.wire]?.let { PhotoStore.delete(ctx, it) }
        update { it.copy(docs = it.docs - kind.wire) }
    }

    suspend fun submit(baseURL: String, online: Boolean) {
        // Guards against a second submit while one is running; the finally block always clears the
        // flag, even on failure.
        if (submitting) return
        if (!RegisterRules.isComplete(draft)) { showErrors = true; return }
        if (!online) {
            // Returns before submitting is set; the draft is already persisted by every update, so
            // nothing is lost.
            submitError = T("Çevrimdışısınız · taslak kaydedildi, bağlantı gelince tekrar deneyin."); return
        }
        submitting = true; submitError = null
        try {
            RegisterAPI.submit(baseURL, RegisterPayload.build(draft, RegisterSignature.pngBase64(draft.signature),
                System.currentTimeMillis()))
                .onSuccess { s ->
                    RegisterTokenStore.setToken(s.token)
                    // An empty id keeps whatever app id was stored before.
                    if (s.id.isNotEmpty()) RegisterTokenStore.setAppId(s.id)
                    RegisterStore.setPendingDocs(ctx, RegisterRules.capturedDocs(draft).map { it.wire })
                    submitted = true
                }
                .onFailure { submitError = (it as? RegisterAPI.RegisterException)?.let { e -> RegisterAPI.message(e.failure) } ?: T("Başvuru gönderilemedi") }
        } finally {
            submitting = false
        }
    }
}
