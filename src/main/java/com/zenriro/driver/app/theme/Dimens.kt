/*
 * Groups fixed dp constants for layout: a reference frame, shell padding and gaps, corner radii,
 * breakpoints, row column widths and screen panel widths.
 */
package com.zenriro.driver.app.theme

import androidx.compose.ui.unit.dp

/** Sabit ölçüler (dp). */
object M {
    // Referans sahne çerçevesi
    val refWidth = 1520.dp
    /**
     * Together with refWidth, this gives a 1520 × 1128 dp reference frame.
     */
    val refHeight = 1128.dp

    // Kabuk
    val railWidth = 212.dp
    val railIconWidth = 88.dp
    val padV = 22.dp
    val padH = 28.dp
    val cardGap = 16.dp
    val cardPad = 18.dp

    // Yuvarlaklıklar
    val rChip = 6.dp
    val rSmallBtn = 10.dp
    val rMid = 12.dp
    val rPrimary = 14.dp
    val rCard = 16.dp
    val rCardBig = 18.dp
    val rScreen = 8.dp

    // Duyarlı kırılımlar
    val bpFull = 1400.dp
    val bpMid = 1180.dp
    /**
     * This breakpoint is a height, unlike the two width breakpoints above it.
     */
    val bpShortH = 900.dp

    // Satır sütun genişlikleri
    val colBadge = 26.dp
    val colChip = 104.dp
    val colNumeric = 110.dp
    val colChevron = 20.dp

    // Ekran yerleşimleri
    val sidePanel = 336.dp
    val sidePanelNarrow = 300.dp
    val palletList = 412.dp
    val labelSheet = 436.dp
    val loginBrand = 560.dp
    val deviceCard = 338.dp
}
