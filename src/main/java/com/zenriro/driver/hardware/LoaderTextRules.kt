package com.zenriro.driver.hardware

/**
 * Rules that turn raw OCR text into loader-identifying fields.
 */
object LoaderTextRules {

    /** Labels that precede a surname (English/TR/FR/ES). */
    private val LBL_SURNAME = Regex("""(?i)\b(SURNAME|SOYADI|SOYAD|NOM|APELLIDOS?)\b""")
    private val LBL_GIVEN =
        Regex("""(?i)\b(GIVEN\s*NAMES?|FORENAMES?|ADI|AD|PRENOMS?|NOMBRES?)\b""")

    // Words after the label on the same line, otherwise on the next line (at most two).
    private fun valueAfter(list: List<String>, regex: Regex): String? {
        for (i in list.indices) {
            // The first label line with usable words wins. If neither it nor the next line yields
            // any, later occurrences of the label are tried.
            val m = regex.find(list[i]) ?: continue
            candidateWords(list[i].substring(m.range.last + 1))
                .takeIf { it.isNotEmpty() }?.let { return it.take(2).joinToString(" ") }
            // Label words such as GIVEN and NAMES are in STOP, so a following label line yields
            // nothing here.
            list.getOrNull(i + 1)?.let { nxt ->
                candidateWords(nxt).takeIf { it.isNotEmpty() }
                    ?.let { return it.take(2).joinToString(" ") }
            }
        }
        return null
    }

    /**
     * Non-person words common on ID cards (country, title and field labels).
     * Matched as whole tokens. Turkish words are listed both with and without
     * their dotted/accented letters.
     */
    private val STOP = setOf(
        // generic ID-card labels
        "ID", "IDENTIFICATION", "CARD", "BADGE", "EMPLOYEE", "STAFF", "WAREHOUSE",
        "LOGISTICS", "INC", "LLC", "CORP", "DRIVER", "LICENSE", "LICENCE", "USA",
        "STATE", "DOB", "EXP", "ISS", "CLASS", "SEX", "HGT", "EYES", "ADDRESS",
        "KİMLİK", "KIMLIK", "PERSONEL", "DEPO", "SİCİL", "SICIL", "NO", "NUMBER",
        "NAME", "AD", "SOYAD", "ADI", "SOYADI", "MVC", "JMVC", "DMV", "MOTOR",
        "VEHICLE", "VEHICLES", "COMMISSION", "DEPARTMENT", "DIVISION", "SERVICES",
        "COMMERCIAL", "REAL", "VETERAN", "DONOR", "ORGAN", "RESTRICTIONS",
        "ENDORSEMENTS", "SIGNATURE", "PASSPORT", "REPUBLIC", "UNITED", "STATES",
        // US state-name words
        "AMERICA", "NEW", "NORTH", "SOUTH", "WEST", "EAST", "JERSEY", "YORK",
        "CAROLINA", "DAKOTA", "VIRGINIA", "HAMPSHIRE", "MEXICO", "ISLAND", "RHODE",
        "CALIFORNIA", "TEXAS", "FLORIDA", "PENNSYLVANIA", "CONNECTICUT",
        "MASSACHUSETTS", "MARYLAND", "DELAWARE", "OHIO", "ILLINOIS", "GEORGIA",
        "MICHIGAN", "ARIZONA", "NEVADA", "OREGON", "WASHINGTON", "COLORADO", "UTAH",
        "IDAHO", "MONTANA", "WYOMING", "KANSAS", "IOWA", "MISSOURI", "ARKANSAS",
        "LOUISIANA", "ALABAMA", "MISSISSIPPI", "TENNESSEE", "KENTUCKY", "INDIANA",
        "WISCONSIN", "MINNESOTA", "NEBRASKA", "OKLAHOMA", "MAINE", "VERMONT",
        "ALASKA", "HAWAII",
        // country / ID-document headers (Turkish for TR licenses/passports)
        "REPUBLIC", "TURKEY", "TÜRKİYE", "TURKIYE", "TURKİYE", "TUHRE",
        "CUMHURİYETİ", "CUMHURIYETI",
        // passport / travel document labels
        "PASSPORT", "PASAPORT", "IDENTITY", "NATIONALITY", "SURNAME", "GIVEN",
        "NAMES", "DATE", "BIRTH", "PLACE", "ISSUE", "ISSUING", "EXPIRY",
        "AUTHORITY", "HOLDER", "TYPE", "CODE",
        // FR/ES name labels (bilingual lines such as "SURNAME / NOM")
        "NOM", "PRENOM", "PRÉNOM", "PRENOMS", "PRÉNOMS", "APELLIDO", "APELLIDOS", "NOMBRE", "NOMBRES",
        // Turkish ID/passport field labels
        "UYRUĞU", "UYRUGU", "DOĞUM", "DOGUM", "TARİHİ", "TARIHI", "YERİ", "YERI",
        "GEÇERLİLİK", "GECERLILIK", "VEREN", "MAKAM", "CİNSİYETİ", "CINSIYETI",
        "SERİ", "SERI", "KİMLİK", "NÜFUS", "NUFUS", "CÜZDANI", "CUZDANI", "KARTI",
        // regions / misc
        "EUROPEAN", "UNION", "KINGDOM", "FEDERAL", "NATIONAL", "GOVERNMENT", "OF",
        "THE"
    )

    /**
     * Digits and punctuation become spaces, so "SMITH2" reads as "SMITH", and one-letter fragments
     * are discarded.
     */
    private fun candidateWords(raw: String): List<String> =
        raw.replace(Regex("[^\\p{L}\\s'-]"), " ").trim()
            .split(Regex("\\s+"))
            .filter { it.length >= 2 && it.uppercase() !in STOP && it.all { c -> c.isLetter() || c == '\'' || c == '-' } }

    private fun titleWord(w: String): String =
        w.lowercase().replaceFirstChar { it.titlecase() }

    /**
     * Pick a loader name from label-adjacent reads (SURNAME/GIVEN NAMES);
     * null when either label is missing or both read the same.
     */
    fun pickNameFromLabels(lines: List<String>): String? {
        val cleaned = lines.map { it.trim() }
        val sur = valueAfter(cleaned, LBL_SURNAME) ?: return null
        val giv = valueAfter(cleaned, LBL_GIVEN) ?: return null
        // Equal reads mean both labels took the same text, so neither can be trusted as a name.
        if (sur.equals(giv, ignoreCase = true)) return null
        // The given name comes before the surname, each word title-cased.
        return "$giv $sur".split(Regex("\\s+")).joinToString(" ") { titleWord(it) }
    }

    fun pickName(lines: List<String>): String? {
        pickNameFromLabels(lines)?.let { return it }
        val clean = lines.map { it.trim() }
        val cands = clean.filter(::isNameLine)
        // Prefer an all-caps line (common on IDs), then the longest.
        val best = cands.sortedWith(
            compareByDescending<String> { it == it.uppercase() }.thenByDescending { it.length }
        ).firstOrNull() ?: return null
        return best.split(Regex("\\s+")).joinToString(" ") { titleWord(it) }
    }

    private fun isNameLine(line: String): Boolean {
        val words = line.split(Regex("\\s+"))
        // A blank line splits into one empty word and is rejected here.
        if (words.size !in 2..4) return false
        if (words.any { it.length < 2 || !it.all { c -> c.isLetter() || c == '\'' || c == '-' } }) return false
        if (words.any { it.uppercase() in STOP }) return false
        return true
    }

    /**
     * Normalize one OCR line toward the strict MRZ alphabet (A-Z 0-9 <).
     * Separator/bracket glyphs OCR misreads as '<' are folded in; anything else
     * outside the alphabet is dropped.
     */
    fun normalizeMrzLine(raw: String): String {
        // Uppercasing first lets lowercase OCR letters survive the A-Z filter. A space becomes
        // '<', and accented letters are dropped.
        val u = raw.uppercase()
            .replace(Regex("""[ «‹»›<>(\[{]"""), "<")
        return u.replace(Regex("[^A-Z0-9<]"), "")
    }

    /** ICAO check-digit test for an MRZ field (digit, A-Z=10+, other chars=0; weights 7,3,1). */
    fun mrzCheck(field: String, digit: Char): Boolean {
        if (!digit.isDigit()) return false
        val weights = intArrayOf(7, 3, 1)
        var sum = 0
        field.forEachIndexed { i, c ->
            val v = when {
                c.isDigit() -> c - '0'
                c in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            sum += v * weights[i % 3]
        }
        return sum % 10 == digit - '0'
    }

    /** Parsed MRZ. [valid] is true when the document-number check digit matched. */
    data class Mrz(val name: String, val doc: String, val valid: Boolean)

    /**
     * Parse a passport / ID Machine-Readable Zone into a full name and document
     * number; [Mrz.valid] reports whether the document-number check digit matched.
     */
    fun parseMrzFull(lines: List<String>): Mrz? {
        val candidates = lines.map { normalizeMrzLine(it) }
            .filter { it.count { c -> c == '<' } >= 3 && it.length >= 20 }
        if (candidates.isEmpty()) return null
        // Name line: carries the surname/given split (`<<`) and no digits.
        val nameLine = candidates.firstOrNull { l ->
            l.contains("<<") && l.none { it.isDigit() } && l.replace("<", "").any { it.isLetter() }
        } ?: return null

        val name = run {
            // A line starting with a document header (P<, I<, ID, A<, C<) has 5 header chars before the name.
            // An ID card's third line is a name line without a header, so ID counts only on the first line.
            val payload = if (nameLine.startsWith("P<") || nameLine.startsWith("I<") ||
                (nameLine.startsWith("ID") && nameLine == candidates.first()) || nameLine.startsWith("A<") || nameLine.startsWith("C<")
            ) nameLine.drop(5) else nameLine
            val parts = payload.split("<<").map { it.replace('<', ' ').trim() }.filter { it.isNotEmpty() }
            // This return exits parseMrzFull itself, not just run, so a surname shorter than 2
            // letters discards the whole result, including any document number.
            if (parts.isEmpty() || parts[0].length < 2) return null
            val surname = parts[0]
            val given = parts.getOrNull(1) ?: ""
            "$given $surname".trim().split(Regex("\\s+")).joinToString(" ") { titleWord(it) }
        }

        // Document-number line: another candidate with a digit in its first 9 chars.
        var doc = ""
        var valid = false
        /**
         * The digit test runs on the first 9 characters before any header is dropped, and the line
         * must differ from the name line.
         */
        val docLine = candidates.firstOrNull { it != nameLine && it.take(9).any { c -> c.isDigit() } }
        if (docLine != null) {
            // A line starting with I/A/C and a 3-char issuing state (no digits) carries a 5-char
            // header before the 9-char number; the check digit follows the number. A passport
            // number may itself start with A or C.
            val base = if ((docLine.startsWith("I") || docLine.startsWith("A") ||
                docLine.startsWith("C")) && docLine.substring(2, 5).none { it.isDigit() }
            ) docLine.drop(5) else docLine
            // The 9-char field keeps its '<' padding for the checksum, while doc has the padding
            // stripped. Without a doc line, doc stays "" and valid stays false.
            val field = base.take(9)
            val cd = base.getOrNull(9)
            doc = field.replace("<", "").trim()
            if (doc.isNotEmpty() && cd != null && mrzCheck(field, cd)) valid = true
        }
        return Mrz(name, doc, valid)
    }

    /** Convenience returning (name, doc). */
    fun parseMrz(lines: List<String>): Pair<String, String>? =
        parseMrzFull(lines)?.let { it.name to it.doc }

    // The code after a hint must hold a digit, so a plain word ("ID BADGE 4521A") is passed over.
    private val BADGE_HINT =
        Regex("""(?i)\b(ID|NO|NR|#|BADGE|EMP|EMPLOYEE|SİCİL|SICIL|ROZET|PERSONEL|DLN|DL)\b[:.\s-]*((?=[A-Z0-9-]{0,14}\d)[A-Z0-9][A-Z0-9-]{4,14})""")
    /**
     * The lookahead requires at least one digit, so plain words are never taken as badges.
     */
    private val BADGE_TOKEN = Regex("""\b(?=[A-Z0-9-]*\d)[A-Z0-9][A-Z0-9-]{4,14}\b""")
    private val DATE_LIKE = Regex("""^\d{1,2}[-/.]\d{1,2}[-/.]\d{2,4}$|^\d{6,8}$""")

    // Accepts tokens with a letter that aren't dates, or purely numeric 4-5 digit codes.
    private fun isBadge(t: String): Boolean {
        if (!DATE_LIKE.matches(t) && t.any { it.isLetter() }) return true
        if (!t.all { it.isDigit() }) return false
        // Callers only pass tokens of at least 5 characters, so only 5-digit numeric codes pass
        // here, while "123456" is rejected as date-like.
        return t.length in 4..5
    }

    /**
     * Hinted codes on any line are preferred over a bare token that appears earlier.
     */
    fun pickBadge(lines: List<String>): String? {
        for (line in lines) {
            // The line is uppercased because the code group and BADGE_TOKEN only match A-Z.
            val m = BADGE_HINT.find(line.uppercase()) ?: continue
            val id = m.groupValues[2]
            if (isBadge(id)) return id
        }
        for (line in lines) {
            val tok = BADGE_TOKEN.findAll(line.uppercase()).map { it.value }
                .firstOrNull { isBadge(it) }
            if (tok != null) return tok
        }
        return null
    }
}
