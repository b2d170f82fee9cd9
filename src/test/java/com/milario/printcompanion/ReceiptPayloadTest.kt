/*
 * Checks ReceiptPayload on its own, with no activity. fromEncodedPayload decodes base64url JSON,
 * fromJson parses raw JSON and fills defaults, fromIntent reads the `payload` extra or the URI
 * query, and toPreviewText renders the receipt. Robolectric supplies the Intent and Uri classes.
 * base64Url is shared with MainActivityTest.
 */
package com.milario.printcompanion

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** URL-safe base64 without padding, as the web app sends a receipt. */
internal fun base64Url(json: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

/** The rules that receiving and previewing a receipt rest on. */
@RunWith(RobolectricTestRunner::class)
class ReceiptPayloadTest {
    @Test
    fun base64UrlWithoutPaddingDecodesWhateverPaddingItLacks() {
        // 12, 13 and 14 characters of JSON lack 0, 2 and 1 padding characters; "~~~" encodes to "fn5-".
        for (json in listOf("""{"a":"~~~"} """, """{"a":"~~~"}  """, """{"a":"~~~"}   """)) {
            // Each JSON has no receiptNumber, so the default "-" comes back. A decoder for the
            // standard base64 alphabet would reject the '-' in the encoding.
            assertEquals("-", ReceiptPayload.fromEncodedPayload(base64Url(json))?.receiptNumber)
        }
        // This decodes to valid JSON, but an array is not a receipt object, so the result is null.
        assertNull(ReceiptPayload.fromEncodedPayload(base64Url("[1, 2]")))
    }

    @Test
    fun missingFieldsTakeDefaults_andItemsThatAreNotObjectsAreSkipped() {
        // Items that are numbers or strings are dropped, an empty object becomes "Item" with zero
        // amounts, and each missing top-level field takes the default shown below.
        val receipt = ReceiptPayload.fromJson("""{"items":[{"productName":"Pen"}, 7, "x", {}]}""")!!
        assertEquals(
            ReceiptPayload(
                companyName = "Sample Store", branchName = "Branch", sellerName = "Staff", receiptNumber = "-",
                soldAt = "", customerName = "Walk-in", customerPhone = "-", paymentMethod = "CASH", totalAmount = 0.0,
                items = listOf(ReceiptItem("Pen", 0, 0.0, 0.0), ReceiptItem("Item", 0, 0.0, 0.0)),
            ),
            receipt,
        )
        // Unparseable text gives null rather than an exception.
        assertNull(ReceiptPayload.fromJson("not json"))
    }

    @Test
    fun rawJsonIsTakenFromTheExtraButNotFromTheUri() {
        val json = """{"receiptNumber":"R-5"}"""
        assertEquals("R-5", ReceiptPayload.fromIntent(Intent().putExtra("payload", json))?.receiptNumber)
        // The URI path accepts only base64url, so percent-encoded raw JSON yields null, as does a
        // URI with no payload.
        assertNull(ReceiptPayload.fromIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print?payload=" + Uri.encode(json)))))
        assertNull(ReceiptPayload.fromIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print"))))
    }

    @Test
    fun previewShowsTxnCodeSerialAndQueuedOnlyWhenPresent() {
        // Without transaction code, queued flag or serial number, the preview omits those lines
        // entirely.
        val plain = ReceiptPayload.fromJson("""{"items":[{"productName":"Cable","quantity":2,"unitPrice":1200,"lineTotal":2400}]}""")!!
        val full = ReceiptPayload.fromJson(
            """{"transactionCode":"QX1","queued":true,"items":[{"productName":"Cable","quantity":2,"unitPrice":1200,"lineTotal":2400,"serialNumber":"S9"}]}"""
        )!!
        val plainText = plain.toPreviewText()
        assertTrue(plainText.contains("Payment: CASH\n-------------------------------\nCable x2\nKES 1,200.00 x 2 = 2,400.00\n---"))
        assertFalse(plainText.contains("Txn Code") || plainText.contains("SN:") || plainText.contains("SYNC PENDING"))
        // When present, the transaction code and SYNC PENDING come right after the payment line,
        // and the serial follows its item's amount line.
        assertTrue(full.toPreviewText().contains("Payment: CASH\nTxn Code: QX1\nSYNC PENDING\n---"))
        assertTrue(full.toPreviewText().contains("= 2,400.00\nSN: S9\n---"))
    }
}
