/*
 * Holds the English text for the driver registration wizard, keyed by the exact Turkish string
 * shown on screen. Entries cover the header and navigation, submission errors, the eight step
 * titles and their fields, the application status and document upload screens, the invalid-token
 * screen, and validation messages. The map is built once, when the object is first accessed, and
 * cannot be changed afterwards. Keys include case, punctuation and trailing spaces, so a lookup
 * only matches text written exactly as it is stored here.
 */
package com.zenriro.driver.features

// Kayıt sihirbazına özel İngilizce sözlük: anahtar Türkçe metin, değer
// İngilizce karşılığıdır.
internal object L10nRegister {
    /**
     * Read-only map built by mapOf, which keeps entries in the order written; if a key were
     * repeated, the later pair would replace the earlier one. Matching is case-sensitive: "ay"
     * gives "months" while "Ay" gives "Month", and "ARAÇ" and "Araç" give "TRUCK" and "Truck".
     * Keys such as "Bekleyen: " and "Eksik belge: " end in a space that must be part of the lookup
     * text. Templates keep their %d, so formatting the value for "%d eksik alan" with 3 gives "3
     * missing fields". Some entries map a string to itself, such as "Tanker" and "Model". Map.get
     * returns null for any text not listed.
     */
    val en: Map<String, String> = mapOf(
        // Başlık, ilerleme, gezinme
        "YENİ SÜRÜCÜ KAYDI" to "NEW DRIVER REGISTRATION",
        "Taslak otomatik kaydedilir · sonra devam edebilirsiniz" to
            "The draft is saved automatically · you can continue later",
        "adım" to "step",
        "‹ Önceki adım" to "‹ Previous step",
        "%d eksik alan" to "%d missing fields",
        "EKSİK / HATALI" to "MISSING / INVALID",
        "Başvuruyu gönder" to "Submit application",
        "Gönderiliyor…" to "Submitting…",

        // Gönderim hataları
        "Başvuru gönderilemedi" to "The application could not be sent",
        "Çevrimdışısınız · taslak kaydedildi, bağlantı gelince tekrar deneyin." to
            "You are offline · the draft is saved, try again when you are back online.",
        "Sunucuya ulaşılamadı · bağlantıyı denetleyip tekrar deneyin." to
            "The server could not be reached · check your connection and try again.",
        "Başvuru jetonu geçersiz · yeniden başlayın." to
            "The application token is invalid · start over.",

        // Adım başlıkları
        "Kişisel bilgiler" to "Personal details",
        "CDL · ticari sürücü belgesi" to "CDL · commercial driver license",
        "DOT sağlık belgesi" to "DOT medical certificate",
        "Uygunluk ve onaylar" to "Eligibility and consents",
        "İş geçmişi" to "Employment history",
        "Araç ve sigorta" to "Truck and insurance",
        "Belgeler" to "Documents",
        "Onay ve imza" to "Certification and signature",

        // Tarih seçici ve seçim yer tutucuları
        "Gün" to "Day",
        "Ay" to "Month",
        "Yıl" to "Year",
        "Halen" to "Present",
        "Seçin" to "Select",
        "Parmakla imzalayın" to "Sign with your finger",

        // 1. adım — Kişisel bilgiler
        "DİL / LANGUAGE" to "LANGUAGE",
        "Uygulama dili" to "App language",
        "KİMLİK" to "IDENTITY",
        "Ad" to "First name",
        "Soyad" to "Last name",
        "Doğum tarihi" to "Date of birth",
        "18–20 yaş: yalnız eyalet içi sürüş · eyaletler arası (interstate) için FMCSA 21 yaş ister." to
            "Ages 18–20: intrastate driving only · FMCSA requires 21 for interstate work.",
        "SSN son 4 hane" to "Last 4 of SSN",
        "Tam SSN uygulamada istenmez; İK ayrıca alır." to
            "The full SSN is never asked for in the app; HR collects it separately.",
        "İLETİŞİM" to "CONTACT",
        "Cep telefonu" to "Mobile phone",
        "E-posta" to "Email",
        "ad@ornek.com" to "name@example.com",
        "ADRES" to "ADDRESS",
        "Sokak adresi" to "Street address",
        "Şehir" to "City",
        "Eyalet" to "State",
        "ACİL DURUM KİŞİSİ" to "EMERGENCY CONTACT",
        "Ad Soyad" to "Full name",
        "Telefon" to "Phone",

        // 2. adım — CDL
        "BELGE" to "LICENSE",
        "CDL numarası" to "CDL number",
        "Veren eyalet" to "Issuing state",
        "Sınıf" to "Class",
        "Veriliş tarihi" to "Issue date",
        "Geçerlilik (son) tarihi" to "Expiration date",
        "CDL deneyimi (yıl)" to "CDL experience (years)",
        "UZMANLIKLAR (ENDORSEMENTS)" to "ENDORSEMENTS",
        "Tehlikeli madde" to "Hazardous materials",
        "Tanker" to "Tanker",
        "Çift / üçlü römork" to "Double / triple trailers",
        "Tanker + tehlikeli madde" to "Tanker + hazmat",
        "Yolcu" to "Passenger",
        "Kısıtlamalar (isteğe bağlı)" to "Restrictions (optional)",
        "örn. L · hava freni yok" to "e.g. L · no air brakes",

        // 3. adım — Sağlık
        "EK KARTLAR" to "ADDITIONAL CARDS",
        "DOT sağlık kartı var" to "I hold a DOT medical card",
        "Geçerli Medical Examiner's Certificate taşıyorum." to
            "I carry a valid Medical Examiner's Certificate.",
        "TWIC kartı" to "TWIC card",
        "Liman ve terminal erişimi için TSA kartı." to "TSA card for port and terminal access.",
        "TWIC geçerlilik tarihi" to "TWIC expiration date",
        "MEDICAL EXAMINER'S CERTIFICATE" to "MEDICAL EXAMINER'S CERTIFICATE",
        "Belge geçerlilik tarihi" to "Certificate expiration date",
        "Genelde 2 yıl; kan basıncı vb. nedenle 1 yıl veya 3 ay olabilir." to
            "Usually 2 years; may be 1 year or 3 months for blood pressure and similar reasons.",
        "Muayene eden hekim" to "Examining physician",
        "National Registry no" to "National Registry no",
        "Belgenin üstündeki 10 haneli National Registry of Certified Medical Examiners numarası." to
            "The 10-digit National Registry of Certified Medical Examiners number printed on the certificate.",
        "Gözlük / lens şartı" to "Corrective lenses required",
        "Belgede 'corrective lenses' kısıtı işaretli." to
            "The 'corrective lenses' restriction is marked on the certificate.",
        "Diğer kısıt / not (isteğe bağlı)" to "Other restriction / note (optional)",
        "Belge fotoğrafı 7. adımda istenir. Süresi dolmuş belge ile başvuru kabul edilmez." to
            "A photo of the certificate is requested in step 7. Applications with an expired certificate are not accepted.",

        // 4. adım — Uygunluk onayları
        "YETKİLENDİRMELER · FMCSA" to "AUTHORIZATIONS · FMCSA",
        "MVR yetkisi" to "MVR authorization",
        "Eyalet sürücü sicilinizin (Motor Vehicle Record) taşıyıcı tarafından çekilmesine izin veriyorsunuz." to
            "You authorize the carrier to pull your state Motor Vehicle Record.",
        "PSP onayı" to "PSP consent",
        "Pre-Employment Screening Program: 5 yıllık kaza ve 3 yıllık denetim geçmişinizin FMCSA'dan alınması." to
            "Pre-Employment Screening Program: your 5-year crash and 3-year inspection history is pulled from FMCSA.",
        "Clearinghouse sınırlı sorgu" to "Clearinghouse limited query",
        "FMCSA Uyuşturucu ve Alkol Clearinghouse kaydınızın sorgulanmasına onay (49 CFR 382.701)." to
            "Consent to query your FMCSA Drug and Alcohol Clearinghouse record (49 CFR 382.701).",
        "İşe giriş uyuşturucu testi" to "Pre-employment drug test",
        "DOT işe giriş uyuşturucu testine (49 CFR 382.301) girmeyi kabul ediyorsunuz." to
            "You agree to take the DOT pre-employment drug test (49 CFR 382.301).",
        "Geçmiş taraması (FCRA)" to "Background check (FCRA)",
        "Sabıka ve geçmiş kontrolü için Fair Credit Reporting Act kapsamında yetki veriyorsunuz." to
            "You authorize a criminal and background check under the Fair Credit Reporting Act.",
        "Devam için tüm onaylar açık olmalı" to "All consents must be on to continue",
        "BEYAN · SON 3 YIL" to "DISCLOSURE · LAST 3 YEARS",
        "Kaza sayısı" to "Accidents",
        "Trafik cezası (moving violation)" to "Moving violations",
        "DUI / DWI" to "DUI / DWI",
        "Alkol veya madde etkisinde sürüş cezası aldınız mı?" to
            "Have you been cited for driving under the influence?",
        "Ehliyet askısı" to "License suspension",
        "Ehliyetiniz askıya alındı veya iptal edildi mi?" to
            "Has your license ever been suspended or revoked?",
        "Açıklama" to "Explanation",
        "yıl · süre · neden" to "year · length · reason",
        "ay kapsandı" to "months covered",
        "FMCSA 49 CFR 391.21: son 3 yılın tüm işverenleri (DOT'a tabi işler için 10 yıl istenebilir). Boşluklar için açıklama yazın." to
            "FMCSA 49 CFR 391.21: every employer for the last 3 years (10 years may be required for DOT-regulated work). Explain any gaps.",

        // 5. adım — İş geçmişi
        "İŞVEREN" to "EMPLOYER",
        "İşveren" to "Employer",
        "Başlangıç" to "From",
        "Bitiş" to "To",
        "Görev" to "Position",
        "örn. OTR sürücü" to "e.g. OTR driver",
        "Ayrılma nedeni" to "Reason for leaving",
        "DOT uyuşturucu/alkol testine tabi işti" to "This job was DOT drug/alcohol tested",
        "49 CFR 40 kapsamında ticari sürüş görevi (Part 40 / 382)." to
            "Commercial driving covered by 49 CFR 40 (Part 40 / 382).",
        "Bu işvereni sil" to "Remove this employer",
        "İşveren ekle" to "Add employer",
        "BOŞLUK AÇIKLAMASI" to "GAP EXPLANATION",
        "Kapsanmayan aylar için açıklama" to "Explanation for the uncovered months",
        "örn. 2025 Mar–Ağu · askerlik" to "e.g. Mar–Aug 2025 · military service",
        "36 aydan az kapsama varsa bu alan zorunludur." to
            "This field is required when coverage is under 36 months.",

        // 6. adım — Araç ve sigorta
        "ARAÇ" to "TRUCK",
        "Kendi aracım (owner-operator)" to "My own truck (owner-operator)",
        "Kapalıysa şirket aracı: yalnız araç numarası girilir." to
            "When off it is a company truck: only the unit number is entered.",
        "Araç (unit) numarası" to "Unit number",
        "4 hane · erişim kodunuz OL-DRV-#### olur. Boş bırakılabilir; sevkiyat atar." to
            "4 digits · your access code becomes OL-DRV-####. May be left blank; dispatch assigns one.",
        "17 karakter" to "17 characters",
        "Plaka" to "Plate",
        "Marka" to "Make",
        "Model" to "Model",
        "YETKİ BELGELERİ" to "OPERATING AUTHORITY",
        "USDOT numarası" to "USDOT number",
        "MC numarası (isteğe bağlı)" to "MC number (optional)",
        "Taşıyıcıya kiralı (leased) çalışıyorsanız boş bırakın." to
            "Leave blank if you are leased to the carrier.",
        "IFTA kaydı var" to "IFTA registered",
        "International Fuel Tax Agreement çıkartması." to "International Fuel Tax Agreement decal.",
        "SİGORTA VE MUAYENE" to "INSURANCE AND INSPECTION",
        "Sigorta şirketi" to "Insurer",
        "Poliçe numarası" to "Policy number",
        "Sorumluluk teminatı ($)" to "Liability coverage ($)",
        "Kargo teminatı ($)" to "Cargo coverage ($)",
        "Sigorta bitiş tarihi" to "Insurance expiration",
        "Yıllık DOT muayenesi bitiş" to "Annual DOT inspection expiration",
        "Şirket sürücüsü: sigorta, ruhsat ve muayene belgeleri taşıyıcıda; bu adımda başka alan yok." to
            "Company driver: insurance, registration and inspection papers are held by the carrier; nothing else is needed here.",

        // 7. adım — Belgeler
        "belge" to "documents",
        "JPEG ≤ 1,5 MB · gönderimden sonra tek tek yüklenir" to
            "JPEG ≤ 1.5 MB · uploaded one by one after submission",
        "Fotoğraf kaydedilemedi · tekrar deneyin." to "The photo could not be saved · try again.",
        "Belgeyi düz bir zeminde, tüm köşeler çerçevede ve yansımasız çekin. Vesikalık: yüz açık, şapka ve gözlük yok." to
            "Shoot the document on a flat surface, all corners in frame, no glare. Portrait: face clear, no hat or sunglasses.",
        "Kamera" to "Camera",
        "Yeniden çek · kamera" to "Retake · camera",
        "Galeriden seç" to "Pick from gallery",
        "Fotoğrafı sil" to "Delete photo",
        "dokun: değiştir" to "tap: replace",
        "isteğe bağlı" to "optional",
        "dokunup çek" to "tap to capture",
        "CDL ön yüz" to "CDL front",
        "CDL arka yüz" to "CDL back",
        "Sağlık belgesi" to "Medical certificate",
        "Sigorta belgesi" to "Insurance certificate",
        "Araç ruhsatı" to "Truck registration",
        "Yıllık DOT muayenesi" to "Annual DOT inspection",
        "Vesikalık / selfie" to "Portrait / selfie",
        "W-9 (isteğe bağlı)" to "W-9 (optional)",

        // 8. adım — Onay ve imza
        "Doğum · telefon" to "Birth · phone",
        "Adres" to "Address",
        "CDL geçerlilik" to "CDL expiration",
        "Onaylar" to "Consents",
        "5 / 5 verildi" to "5 / 5 given",
        "eksik" to "missing",
        "Beyan" to "Disclosure",
        "kaza" to "accidents",
        "ceza" to "violations",
        "askı" to "suspension",
        "işveren" to "employers",
        "ay" to "months",
        "Araç" to "Truck",
        "Kendi aracı" to "Own truck",
        "Şirket aracı" to "Company truck",
        "BEYAN VE YETKİLENDİRME" to "CERTIFICATION AND AUTHORIZATION",
        "Bu başvuruda verdiğim bilgilerin doğru ve eksiksiz olduğunu beyan ederim. Taşıyıcının 49 CFR 391 uyarınca önceki işverenlerimden, eyalet sürücü sicillerinden, FMCSA Clearinghouse ve PSP'den bilgi almasına; işe giriş uyuşturucu testi ve geçmiş taraması yapılmasına yetki veriyorum. Yanlış veya eksik beyanın işe alım sürecini sona erdirebileceğini biliyorum." to
            "I certify that the information in this application is true and complete. I authorize the carrier to obtain information from my previous employers, state driving records, the FMCSA Clearinghouse and PSP under 49 CFR 391, and to conduct a pre-employment drug test and background check. I understand that false or incomplete statements may end the hiring process.",
        "Okudum, kabul ediyorum" to "I have read and accept",
        "İmza alındı" to "Signature captured",
        "Temizle" to "Clear",
        "Gönderimden sonra başvuru durumunu giriş ekranındaki \"Başvuru durumu\" düğmesinden izleyebilirsiniz." to
            "After submitting you can follow your application from the \"Application status\" button on the sign-in screen.",

        // Başvuru durumu ekranı
        "BAŞVURU DURUMU" to "APPLICATION STATUS",
        "Bluefield Carriers · sürücü başvurusu" to "Bluefield Carriers · driver application",
        "Onaylandı" to "Approved",
        "Reddedildi" to "Rejected",
        "İnceleme sürüyor" to "Under review",
        "Başvuru alındı" to "Application received",
        "Durum alınıyor…" to "Loading status…",
        "Durum alınamadı" to "Status unavailable",
        "ONAYLANDI" to "APPROVED",
        "REDDEDİLDİ" to "REJECTED",
        "İNCELEMEDE" to "IN REVIEW",
        "Hoş geldiniz! Erişim kodunuz ve geçici PIN'iniz aşağıda. İlk girişte PIN değiştirmeniz istenir." to
            "Welcome! Your access code and temporary PIN are below. You will be asked to change the PIN at first sign-in.",
        "Başvuru kabul edilmedi. Gerekçe için sevkiyatla görüşün." to
            "The application was not accepted. Contact dispatch for the reason.",
        "Güvenlik ve uygunluk ekibi belgelerinizi inceliyor · MVR, PSP ve Clearinghouse sorguları yapılıyor." to
            "The safety and compliance team is reviewing your documents · MVR, PSP and Clearinghouse queries are running.",
        "Başvurunuz sunucuya ulaştı; belgeler yükleniyor ve inceleme sırasına alındı." to
            "Your application reached the server; documents are uploading and it is queued for review.",
        "Sunucudan başvuru durumu isteniyor." to "Requesting the application status from the server.",
        "GEÇİCİ PIN" to "TEMPORARY PIN",
        "PIN zaten değiştirilmiş · mevcut PIN'inizle giriş yapın." to
            "The PIN has already been changed · sign in with your current PIN.",
        "Geçici PIN'i kimseyle paylaşmayın; ilk girişte kendi 6 haneli PIN'inizi belirlersiniz." to
            "Do not share the temporary PIN; you set your own 6-digit PIN at first sign-in.",
        "Giriş yap" to "Sign in",

        // Başvuru belge yüklemesi
        "yüklendi" to "uploaded",
        "Bekleyen: " to "Pending: ",
        "Sunucuda: " to "On the server: ",
        "Yükleniyor…" to "Uploading…",
        "Yüklemeyi yeniden dene" to "Retry upload",
        "Belge yüklenemedi" to "The document could not be uploaded",

        // Geçersiz başvuru jetonu
        "Başvuru jetonu geçersiz" to "Invalid application token",
        "Sunucu bu cihazdaki başvuru jetonunu tanımıyor. Yeniden başlayabilir veya sevkiyatla görüşebilirsiniz." to
            "The server does not recognize the application token on this device. You can start over or contact dispatch.",
        "Yeniden başla" to "Start over",
        "Farklı hesapla giriş" to "Sign in with a different account",

        // Durum ekranı yenileme metinleri
        "Durum 30 sn'de bir ve uygulama öne gelince yenilenir." to
            "The status refreshes every 30 s and whenever the app comes to the foreground.",
        "son kontrol" to "last checked",

        // Doğrulama hataları
        "Ad gerekli" to "First name is required",
        "Soyad gerekli" to "Last name is required",
        "Doğum tarihi gerekli" to "Date of birth is required",
        "Sürücü en az 18 yaşında olmalı" to "The driver must be at least 18",
        "Telefon geçersiz · 10 hane" to "Invalid phone · 10 digits",
        "E-posta geçersiz" to "Invalid email",
        "Adres gerekli" to "Address is required",
        "Şehir gerekli" to "City is required",
        "Eyalet seçin" to "Select a state",
        "ZIP geçersiz · 5 hane" to "Invalid ZIP · 5 digits",
        "Acil durum kişisi gerekli" to "An emergency contact is required",
        "Acil durum telefonu geçersiz" to "The emergency phone is invalid",
        "SSN son 4 hane gerekli" to "The last 4 SSN digits are required",
        "CDL numarası gerekli" to "The CDL number is required",
        "CDL eyaleti seçin" to "Select the CDL state",
        "CDL sınıfı seçin" to "Select the CDL class",
        "CDL veriliş tarihi gerekli" to "The CDL issue date is required",
        "CDL geçerlilik tarihi gelecekte olmalı" to "The CDL expiration must be in the future",
        "Veriliş tarihi geçerlilik tarihinden önce olmalı" to "The issue date must be before the expiration date",
        "TWIC geçerlilik tarihi gelecekte olmalı" to "The TWIC expiration must be in the future",
        "Sağlık belgesi geçerlilik tarihi gelecekte olmalı" to "The medical certificate expiration must be in the future",
        "Muayene eden hekim adı gerekli" to "The examining physician name is required",
        "National Registry numarası gerekli" to "The National Registry number is required",
        "Ehliyet askısı için açıklama gerekli" to "An explanation for the suspension is required",
        "En az bir işveren girin" to "Enter at least one employer",
        "işveren adı gerekli" to "employer name is required",
        "işveren başlangıç ayı gerekli" to "employer start month is required",
        "işveren bitiş ayı başlangıçtan önce" to "employer end month is before the start",
        "Son 36 ayın %d ayı kapsanıyor · boşluklar için açıklama girin" to
            "%d of the last 36 months are covered · explain the gaps",
        "Araç numarası 4 hane olmalı" to "The unit number must be 4 digits",
        "VIN 17 karakter olmalı" to "The VIN must be 17 characters",
        "Plaka gerekli" to "The plate is required",
        "Plaka eyaleti seçin" to "Select the plate state",
        "Model yılı geçersiz" to "Invalid model year",
        "Marka gerekli" to "The make is required",
        "Model gerekli" to "The model is required",
        "USDOT numarası gerekli" to "The USDOT number is required",
        "Sigorta şirketi gerekli" to "The insurer is required",
        "Poliçe numarası gerekli" to "The policy number is required",
        "Sorumluluk teminatı gerekli" to "Liability coverage is required",
        "Kargo teminatı gerekli" to "Cargo coverage is required",
        "Sigorta bitiş tarihi gelecekte olmalı" to "The insurance expiration must be in the future",
        "DOT muayene bitiş tarihi gelecekte olmalı" to "The DOT inspection expiration must be in the future",
        "Eksik belge: " to "Missing document: ",
        "Onay metnini kabul edin" to "Accept the certification text",
        "İmza gerekli" to "A signature is required",
    )
}
