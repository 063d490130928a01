/*
 * Orders readers before non-readers.
 */
package com.zenriro.driver.hardware

// Önce okuyucular.
class ReaderFirstComparator : Comparator<A7Device> {
    /**
     * Swapping the operands puts true first, so reader against non-reader gives -1.
     */
    override fun compare(a: A7Device, b: A7Device) = (b.isReader).compareTo(a.isReader)
}
