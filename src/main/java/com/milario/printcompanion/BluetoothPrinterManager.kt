/*
 * Lists the phone's paired Bluetooth devices and prints a receipt to one of them over an RFCOMM
 * socket. print checks the permission, the adapter and that Bluetooth is on, then connects and
 * writes the receipt built by buildEscPosReceipt in a single write. The builder appends ESC/POS
 * control bytes and UTF-8 text to one in-memory stream. Line helpers set alignment and emphasis
 * before writing, and centered and bold switch off what they turned on, so formatting does not
 * leak into later lines. Layout assumes a 32-character line.
 */
package com.milario.printcompanion

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID

class BluetoothPrinterManager(private val context: Context) {
    /**
     * print passes address to getRemoteDevice as the MAC address.
     */
    data class PrinterDevice(val name: String, val address: String)

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val RECEIPT_WIDTH = 32
    }

    /**
     * Looked up again on each access; null on a phone without a Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun hasBluetoothPermission(): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older
        // versions pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    fun getPairedPrinters(): List<PrinterDevice> {
        // Missing permission, no adapter and Bluetooth off all give the same empty list as having
        // no paired devices.
        if (!hasBluetoothPermission()) return emptyList()
        val adapter = bluetoothAdapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Unnamed devices get a fallback label, blank addresses are dropped because print needs
        // one, and sorting ignores case.
        return adapter.bondedDevices.orEmpty()
            .map { PrinterDevice(name = it.name ?: "Bluetooth Printer", address = it.address.orEmpty()) }
            .filter { it.address.isNotBlank() }
            .sortedBy { it.name.lowercase(Locale.getDefault()) }
    }

    /**
     * runCatching turns every failure, including these checks and socket I/O errors, into a failed
     * Result; the exception messages are worded for the user.
     */
    fun print(macAddress: String, payload: ReceiptPayload): Result<Unit> = runCatching {
        if (!hasBluetoothPermission()) throw IllegalStateException("Bluetooth permission is not granted.")
        val adapter = bluetoothAdapter ?: throw IllegalStateException("Bluetooth is not available on this phone.")
        if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth, then try printing again.")
        // An invalid address makes getRemoteDevice throw, which ends up in the failed Result.
        val device = adapter.getRemoteDevice(macAddress)
        // A running discovery can slow down or break the connect, so it is stopped first.
        adapter.cancelDiscovery()
        // use closes the socket even when connect or write throws.
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.use { output ->
                output.write(buildEscPosReceipt(payload))
                output.flush()
            }
        }
    }

    private fun buildEscPosReceipt(payload: ReceiptPayload): ByteArray {
        val output = ByteArrayOutputStream()
        initialize(output)
        centered(output, payload.companyName.uppercase(Locale.getDefault()), bold = true, doubleHeight = true)
        centered(output, "Branch: ${payload.branchName}")
        centered(output, "Seller: ${payload.sellerName}")
        centered(output, payload.soldAt)
        divider(output)
        left(output, "Receipt: ${payload.receiptNumber}")
        left(output, "Customer: ${payload.customerName}")
        left(output, "Phone: ${payload.customerPhone}")
        left(output, "Payment: ${payload.paymentMethod}")
        if (payload.transactionCode.isNotBlank()) left(output, "Txn Code: ${payload.transactionCode}")
        if (payload.queued) left(output, "SYNC PENDING")
        divider(output)

        // The name line is wrapped, but the price line is written as is, however long.
        payload.items.forEach { item ->
            wrapped(output, "${item.productName} x${item.quantity}")
            left(output, "${payload.currency} ${money(item.unitPrice)} x ${item.quantity} = ${money(item.lineTotal)}")
            if (item.serialNumber.isNotBlank()) left(output, "SN: ${item.serialNumber}")
        }

        divider(output)
        // Example: currency USD, total 1250 gives "USD 1,250.00" (12 chars), so padLine puts 32 -
        // 5 - 12 = 15 spaces after TOTAL.
        bold(output, padLine("TOTAL", "${payload.currency} ${money(payload.totalAmount)}"))
        lineFeed(output, 1)
        centered(output, payload.receiptFooter)
        // The extra feeds come before the cut command.
        lineFeed(output, 4)
        cut(output)
        return output.toByteArray()
    }

    private fun initialize(output: ByteArrayOutputStream) { output.write(byteArrayOf(0x1B, 0x40)) }
    private fun cut(output: ByteArrayOutputStream) { output.write(byteArrayOf(0x1D, 0x56, 0x00)) }
    private fun lineFeed(output: ByteArrayOutputStream, count: Int) { repeat(count) { output.write("\n".toByteArray(Charsets.UTF_8)) } }

    /**
     * Trailing spaces are dropped, and emphasis is reset so a preceding bold line does not carry
     * over.
     */
    private fun left(output: ByteArrayOutputStream, text: String) { setAlignment(output, 0); setEmphasis(output, false); output.write("${text.trimEnd()}\n".toByteArray(Charsets.UTF_8)) }

    private fun centered(output: ByteArrayOutputStream, text: String, bold: Boolean = false, doubleHeight: Boolean = false) {
        setAlignment(output, 1); setEmphasis(output, bold); setTextSize(output, if (doubleHeight) 0x11 else 0x00)
        wrapText(text, RECEIPT_WIDTH).forEach { output.write("$it\n".toByteArray(Charsets.UTF_8)) }
        setTextSize(output, 0x00); setEmphasis(output, false); setAlignment(output, 0)
    }

    /**
     * Text is not wrapped here, and a two-line result from padLine prints both lines bold.
     */
    private fun bold(output: ByteArrayOutputStream, text: String) { setAlignment(output, 0); setEmphasis(output, true); output.write("$text\n".toByteArray(Charsets.UTF_8)); setEmphasis(output, false) }
    private fun divider(output: ByteArrayOutputStream) { left(output, "-".repeat(RECEIPT_WIDTH)) }
    private fun wrapped(output: ByteArrayOutputStream, text: String) { wrapText(text, RECEIPT_WIDTH).forEach { left(output, it) } }
    private fun setAlignment(output: ByteArrayOutputStream, mode: Int) { output.write(byteArrayOf(0x1B, 0x61, mode.toByte())) }
    private fun setEmphasis(output: ByteArrayOutputStream, enabled: Boolean) { output.write(byteArrayOf(0x1B, 0x45, if (enabled) 1 else 0)) }
    private fun setTextSize(output: ByteArrayOutputStream, value: Int) { output.write(byteArrayOf(0x1D, 0x21, value.toByte())) }

    // Fills the gap between both texts up to the receipt width; puts them on two lines when they don't fit.
    private fun padLine(left: String, right: String): String {
        val l = left.trim()
        val r = right.trim()
        // Example: "TOTAL" and a 27-char right text leave 0 spaces, so they go on two lines.
        val spaces = RECEIPT_WIDTH - l.length - r.length
        return if (spaces >= 1) l + " ".repeat(spaces) + r else "$l\n$r"
    }

    private fun wrapText(text: String, width: Int): List<String> {
        // Text within the width is returned unchanged, even if blank.
        if (text.length <= width) return listOf(text)
        val words = text.split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var current = ""
        words.forEach { word ->
            val next = if (current.isBlank()) word else "$current $word"
            // A single word longer than the width becomes its own line and is not broken.
            if (next.length <= width) current = next else { if (current.isNotBlank()) lines.add(current); current = word }
        }
        if (current.isNotBlank()) lines.add(current)
        // Lines is empty only for over-width text that is all whitespace, which is then cut to the
        // width.
        return if (lines.isEmpty()) listOf(text.take(width)) else lines
    }

    /**
     * Locale.US fixes comma grouping and a dot decimal whatever the phone's locale, so 1234.5
     * becomes "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
}
