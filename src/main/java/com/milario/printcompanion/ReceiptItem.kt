/*
 * One receipt line with quantity, unit price, stored total, and optional serial.
 */
package com.milario.printcompanion

data class ReceiptItem(
    val productName: String,
    val quantity: Int,
    val unitPrice: Double,
    val lineTotal: Double,
    val serialNumber: String = "",
)
