package com.zenriro.driver.app

/**
 * Turkish-first bilingual layer. Call sites pass T("Türkçe metin") and get the
 * string for the active language — the Turkish key IS the source string, so
 * the Turkish fallback is the identity. English lives in [L10nTable];
 * variable-bearing strings use %s/%d formatting via the 2-arg overload so
 * word order can change per language.
 */
fun T(tr: String): String =
    if (Lang.current == Lang.TR) tr else L10nTable.en[tr] ?: tr

/**
 * The specifiers come from the translated string. Too few arguments or a wrong type throws, and
 * extra arguments are ignored.
 */
fun T(tr: String, vararg args: Any): String =
    String.format(Lang.current.locale, T(tr), *args)
