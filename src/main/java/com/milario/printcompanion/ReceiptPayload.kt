/*
 * Holds the data for one sales receipt, builds it from an Android Intent and renders it as plain
 * preview text. An Intent can carry the receipt as a "payload" string extra, either URL-safe
 * base64 or raw JSON, or as a base64 "payload" query parameter on its data URI. Decoding ends in
 * fromJson, which fills a default for each missing field and returns null when parsing throws.
 * toPreviewText then turns the fields and items into fixed labelled lines, using formatMoney for
 * every amount.
 */
package com.milario.printcompanion

import android.content.Intent
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/**
 * totalAmount is printed as supplied and is never summed from items, so a caller must keep the two
 * consistent.
 */
data class ReceiptPayload(
    val companyName: String,
    val branchName: String,
    val sellerName: String,
    val receiptNumber: String,
    val soldAt: String,
    val customerName: String,
    val customerPhone: String,
    val paymentMethod: String,
    val transactionCode: String = "",
    val currency: String = "KES",
    val totalAmount: Double,
    val queued: Boolean = false,
    val receiptFooter: String = "Thank you for shopping with Sample Store.",
    val items: List<ReceiptItem> = emptyList()
) {
    /**
     * Builds the header block, a dashed rule, each item's lines, a second rule, then the total and
     * footer; the transaction code and serial number lines appear only when non-blank.
     */
    fun toPreviewText(): String {
        val builder = StringBuilder()
        builder.appendLine(companyName.uppercase(Locale.getDefault()))
        builder.appendLine("Branch: $branchName")
        builder.appendLine("Seller: $sellerName")
        builder.appendLine("Receipt: $receiptNumber")
        builder.appendLine("When: $soldAt")
        builder.appendLine("Customer: $customerName")
        builder.appendLine("Phone: $customerPhone")
        builder.appendLine("Payment: $paymentMethod")
        if (transactionCode.isNotBlank()) {
            builder.appendLine("Txn Code: $transactionCode")
        }
        // A queued receipt gets a visible SYNC PENDING marker line.
        if (queued) builder.appendLine("SYNC PENDING")
        builder.appendLine("-------------------------------")
        items.forEach { item ->
            builder.appendLine("${item.productName} x${item.quantity}")
            // For unitPrice 1200.0, quantity 1 and lineTotal 1200.0 this prints "KES 1,200.00 x 1
            // = 1,200.00"; lineTotal is shown as given, not multiplied out.
            builder.appendLine("$currency ${formatMoney(item.unitPrice)} x ${item.quantity} = ${formatMoney(item.lineTotal)}")
            if (item.serialNumber.isNotBlank()) {
                builder.appendLine("SN: ${item.serialNumber}")
            }
        }
        builder.appendLine("-------------------------------")
        builder.appendLine("TOTAL: $currency ${formatMoney(totalAmount)}")
        builder.appendLine(receiptFooter)
        // Trimming drops the newline that appendLine leaves after the footer.
        return builder.toString().trim()
    }

    companion object {
        fun fromIntent(intent: Intent?): ReceiptPayload? {
            if (intent == null) return null

            // A non-blank extra wins: its result is returned even when both decoders give null,
            // and the data URI is then not consulted.
            intent.getStringExtra("payload")
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    return fromEncodedPayload(raw) ?: fromJson(raw)
                }

            // The URI query value is only treated as base64, never as raw JSON.
            val encoded = intent.data?.getQueryParameter("payload")
            return encoded?.takeIf { it.isNotBlank() }?.let(::fromEncodedPayload)
        }

        fun fromEncodedPayload(encodedPayload: String): ReceiptPayload? {
            return runCatching {
                // URL-safe base64 without padding -> standard base64 with padding
                val base64 = encodedPayload
                    .replace('-', '+')
                    .replace('_', '/')
                // Restores padding to a multiple of four, e.g. length 10 gives 10 % 4 = 2 and (4 -
                // 2) % 4 = 2 '=' characters, while length 8 gives (4 - 0) % 4 = 0.
                val padded = base64 + "=".repeat((4 - base64.length % 4) % 4)
                val decoded = Base64.decode(padded, Base64.DEFAULT)
                fromJson(String(decoded, Charsets.UTF_8))
            }.getOrNull()
        }

        fun fromJson(json: String): ReceiptPayload? {
            // Malformed JSON or a non-object root makes the whole call return null instead of
            // throwing.
            return runCatching {
                val root = JSONObject(json)
                // A missing items array yields an empty list, and entries that are not objects are
                // skipped.
                val items = root.optJSONArray("items") ?: JSONArray()
                val list = mutableListOf<ReceiptItem>()
                for (idx in 0 until items.length()) {
                    val item = items.optJSONObject(idx) ?: continue
                    list += ReceiptItem(
                        productName = item.optString("productName", "Item"),
                        quantity = item.optInt("quantity", 0),
                        unitPrice = item.optDouble("unitPrice", 0.0),
                        lineTotal = item.optDouble("lineTotal", 0.0),
                        serialNumber = item.optString("serialNumber", "")
                    )
                }

                ReceiptPayload(
                    companyName = root.optString("companyName", "Sample Store"),
                    branchName = root.optString("branchName", "Branch"),
                    sellerName = root.optString("sellerName", "Staff"),
                    receiptNumber = root.optString("receiptNumber", "-"),
                    soldAt = root.optString("soldAt", ""),
                    customerName = root.optString("customerName", "Walk-in"),
                    customerPhone = root.optString("customerPhone", "-"),
                    paymentMethod = root.optString("paymentMethod", "CASH"),
                    transactionCode = root.optString("transactionCode", ""),
                    currency = root.optString("currency", "KES"),
                    totalAmount = root.optDouble("totalAmount", 0.0),
                    queued = root.optBoolean("queued", false),
                    receiptFooter = root.optString("receiptFooter", "Thank you for shopping with Sample Store."),
                    items = list
                )
            }.getOrNull()
        }

        /**
         * Builds a demo receipt stamped with the current local date and time; its two line totals,
         * 330.00 + 1200.00, match the 1530.00 total.
         */
        fun sample(branchName: String, sellerName: String): ReceiptPayload {
            val now = LocalDate.now()
            // Dropping nanoseconds keeps the time to whole seconds in soldAt.
            val time = LocalTime.now().withNano(0)
            return ReceiptPayload(
                companyName = "Sample Store",
                branchName = branchName,
                sellerName = sellerName,
                receiptNumber = "INV-DEMO-1001",
                soldAt = "$now $time",
                customerName = "Walk-in",
                customerPhone = "-",
                paymentMethod = "CASH",
                totalAmount = 1530.00,
                items = listOf(
                    ReceiptItem("Oraimo Cable", 1, 330.00, 330.00),
                    ReceiptItem("Neon Smarta 2", 1, 1200.00, 1200.00, "SN-DEMO-001")
                )
            )
        }

        private fun formatMoney(value: Double): String {
            // Locale.US fixes comma grouping and a dot decimal whatever the device locale, so
            // 1530.0 becomes "1,530.00".
            return String.format(Locale.US, "%,.2f", value)
        }
    }
}
