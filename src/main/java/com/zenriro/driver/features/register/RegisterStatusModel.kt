/*
 * Backs the registration status screen with Compose-observable state: refresh fetches the status,
 * and uploadPending sends the draft's pending documents. Both use the stored token and return
 * early when there is none. Each guards against overlapping runs with its own flag, which is
 * cleared in finally. Every handled kind is removed from pending and persisted, which raises
 * uploaded. Failures set message, and an Unauthorized failure also sets invalidToken.
 */
package com.zenriro.driver.features.register

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenriro.driver.app.T
import com.zenriro.driver.data.RegisterAPI
import com.zenriro.driver.data.RegisterPhotos
import com.zenriro.driver.data.RegisterStore
import com.zenriro.driver.data.RegisterTokenStore
import com.zenriro.driver.domain.RegisterRules
import com.zenriro.driver.domain.RegisterStatus

/** Kayıt durumu ekranının durum + bekleyen belge yükleme modeli. */
class RegisterStatusModel(private val ctx: Context) {
    var status by mutableStateOf<RegisterStatus?>(null)
    var message by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    var invalidToken by mutableStateOf(false)
    /** Bekleyen belge yüklemesi sürüyor mu. */
    var uploading by mutableStateOf(false)
    /** Son başarılı durum getirilme epoch-ms'i. `null` = hiç getirilmedi. */
    var lastChecked by mutableStateOf<Long?>(null)

    /** Yüklenmesi hâlâ bekleyen belge türleri. */
    var pending by mutableStateOf(RegisterStore.pendingDocs(ctx)); private set

    /** Kaydedilmiş taslak; belge türü → dosya yolu eşlemesini içerir. */
    private val draft = RegisterStore.loadDraft(ctx)
    val applicationID: String = RegisterTokenStore.appId()
    /** Toplam belge sayısı: taslakta yakalananlar ile bekleyenlerin büyüğü. */
    val totalDocs: Int = maxOf(draft?.let { RegisterRules.capturedDocs(it).size } ?: 0, RegisterStore.pendingDocs(ctx).size)
    /**
     * For example, 5 total docs with 2 pending gives 3, and maxOf keeps the result from going
     * negative.
     */
    val uploaded: Int get() = maxOf(0, totalDocs - pending.size)

    /** Durumu getirir; yetkisiz yanıtta invalidToken işaretlenir. */
    suspend fun refresh(baseURL: String) {
        val token = RegisterTokenStore.token() ?: return
        // A call made while a refresh is already running returns without fetching.
        if (loading) return
        loading = true
        try {
            RegisterAPI.status(baseURL, token).onSuccess {
                // Success clears any earlier error text and records the fetch time.
                status = it; message = null; lastChecked = System.currentTimeMillis()
            }.onFailure {
                // Only a RegisterException carries a typed failure, and other errors fall back to
                // the generic text.
                val f = (it as? RegisterAPI.RegisterException)?.failure
                if (f is RegisterAPI.Failure.Unauthorized) invalidToken = true
                message = f?.let(RegisterAPI::message) ?: T("Durum alınamadı")
            }
        } finally {
            loading = false
        }
    }

    /** Bekleyen belgeleri base64 olarak sırayla yükler; ilk hatada durur. */
    suspend fun uploadPending(baseURL: String) {
        val token = RegisterTokenStore.token() ?: return
        if (uploading || pending.isEmpty() || draft == null) return
        uploading = true
        try {
            // Iterates a copy because drop replaces pending during the loop.
            for (kind in pending.toList()) {
                val path = draft.docs[kind]
                val base64 = path?.let { RegisterPhotos.base64(ctx, it) }
                // A kind with no draft path or an unreadable file is dropped without uploading, so
                // it counts as uploaded.
                if (base64 == null) { drop(kind); continue }
                val r = RegisterAPI.uploadDoc(baseURL, token, kind, base64)
                if (r.isSuccess) drop(kind) else {
                    val f = (r.exceptionOrNull() as? RegisterAPI.RegisterException)?.failure
                    if (f is RegisterAPI.Failure.Unauthorized) invalidToken = true
                    message = f?.let(RegisterAPI::message) ?: T("Belge yüklenemedi")
                    // Stops at the first failed upload, so that kind and all later ones stay
                    // pending.
                    break
                }
            }
        } finally {
            uploading = false
        }
    }

    private fun drop(kind: String) {
        // Assigns a new list so observers see the change, then persists it.
        pending = pending.filter { it != kind }
        RegisterStore.setPendingDocs(ctx, pending)
    }

    fun reset() { RegisterStore.clearAll(ctx) }

}
