package com.milario.printcompanion

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** What the app does, each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Robolectric gives each test a fresh application, so permissions and shadow Bluetooth state
     * set on it stay within one test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the adapter the activity gets from the same system service, so changing its shadow
     * changes what the activity sees.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    /**
     * setup() drives the activity through create, start and resume. The default intent carries no
     * payload, so the screen starts with the sample receipt.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call replaces the whole bonded set, so calling it with no arguments leaves nothing
     * paired but still grants permissions and enables the adapter. It must run before the activity
     * lists bonded devices.
     */
    private fun pairPrinters(vararg printers: Pair<String, String>) {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(printers.map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }.toSet())
    }

    /**
     * The cast fails if the click shows no dialog, for example when permission is missing or
     * nothing is paired.
     */
    private fun openPicker(activity: MainActivity): AlertDialog {
        activity.click(R.id.selectPrinterButton)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Pairs only PRINTER, so row 0 of the picker is that printer.
     */
    private fun choosePrinter(activity: MainActivity) {
        pairPrinters("Zebra" to PRINTER)
        openPicker(activity).listView.performItemClick(null, 0, 0)
    }

    /** Runs [action] and returns the bytes that reached the printer, once the app has shown the result. */
    private fun MainActivity.printed(action: () -> Unit): ByteArray {
        // Opening a socket to PRINTER here reaches the same shadow stream that the activity's
        // print writes into. printSaysWhatStopsIt depends on this too when it closes such a
        // socket.
        val socket = ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // readBytes reads to end of stream, so it blocks until the writer closes. It runs on
        // another thread and starts before the action, so nothing written is missed.
        val sink = CompletableFuture.supplyAsync { shadowOf(socket).outputStreamSink.readBytes() }
        action()
        // Fails the test with a timeout if the print never closes the stream within 10 seconds.
        val bytes = sink.get(10, TimeUnit.SECONDS)
        // The bytes can arrive before the result status is posted to the main looper, so this
        // waits for the status before returning.
        awaitPrintResult()
        return bytes
    }

    private fun MainActivity.awaitPrintResult() {
        // Up to 500 rounds of 10 ms, about 5 seconds. On timeout it returns quietly and the
        // caller's status assertion reports the failure.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!text(R.id.statusText).startsWith("Printing ")) return
            Thread.sleep(10)
        }
    }

    /** The printed text without its ESC/POS commands. */
    private fun textOf(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1).replace(Regex("\u001B[aE].|\u001D[!V].|\u001B@"), "")

    /**
     * Buttons are TextViews, so the same lookup serves both clicks and text reads.
     */
    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test
    fun opensWithReadyStatusNoPrinterAndSamplePreview_andShowsThePermissionAnswer() {
        val activity = launch().get()
        assertEquals("Ready. Select a paired Bluetooth printer, then print from the Tawi Branch PWA.", activity.text(R.id.statusText))
        assertEquals("Printer: not selected yet", activity.text(R.id.selectedPrinterText))
        assertTrue(activity.text(R.id.receiptPreviewText).startsWith("SAMPLE STORE\nBranch: Branch\nSeller: Staff\nReceipt: INV-DEMO-1001"))

        // Robolectric records the request made at launch but never answers it. The test replies
        // with the same request code to reach the activity's result handler.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals("Bluetooth access granted. Select a printer to finish setup.", activity.text(R.id.statusText))
    }

    @Test
    fun receivesReceiptAtLaunchAndWhileOpen() {
        // Raw JSON in the extra is accepted at launch. With no printer chosen, the status asks for
        // one instead of printing.
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", """{"receiptNumber":"R-1","totalAmount":5}"""))
        val activity = controller.get()
        assertEquals("Receipt R-1 received. Select a printer to complete setup.", activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.receiptPreviewText).contains("Receipt: R-1\n"))

        // A later intent goes through newIntent. The URI form needs base64url, because
        // ReceiptPayloadTest shows raw JSON in the URI is rejected.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print?payload=" + base64Url("""{"receiptNumber":"R-2"}"""))))
        assertEquals("Receipt R-2 received. Select a printer to complete setup.", activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.receiptPreviewText).contains("Receipt: R-2\n"))
    }

    @Test
    fun base64PayloadExtraIsRead_andOneThatDoesNotDecodeChangesNothing() {
        // The extra also accepts base64url JSON, not only raw JSON.
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", base64Url("""{"receiptNumber":"R-3"}""")))
        val activity = controller.get()
        val status = activity.text(R.id.statusText)
        val preview = activity.text(R.id.receiptPreviewText)
        assertTrue(preview.contains("Receipt: R-3\n"))

        // Neither this undecodable extra nor the URI below yields a receipt. The second carries
        // raw `{}` percent-encoded, which the URI path does not accept.
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("payload", "not a receipt"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print?payload=%7B%7D")))
        assertEquals(status, activity.text(R.id.statusText))
        assertEquals(preview, activity.text(R.id.receiptPreviewText))
    }

    @Test
    fun choosesAPairedPrinterSortedByName() {
        // The printers are paired out of order. Plain String order would put "Zebra" first, since
        // 'Z' (0x5A) is below 'a' (0x61), so "alpha" first shows the sort ignores case.
        pairPrinters("Zebra" to "00:11:22:33:44:02", "alpha" to "00:11:22:33:44:01")
        val activity = launch().get()
        val dialog = openPicker(activity)
        val list = dialog.listView
        assertEquals(listOf("alpha (00:11:22:33:44:01)", "Zebra (00:11:22:33:44:02)"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // Position 1 in the sorted list is "Zebra".
        list.performItemClick(null, 1, 1)
        assertEquals("Printer: Zebra\nAddress: 00:11:22:33:44:02", activity.text(R.id.selectedPrinterText))
        assertEquals("Selected Zebra. Tawi receipts will print here.", activity.text(R.id.statusText))
    }

    @Test
    fun keepsTheChosenPrinterForTheNextStart() {
        choosePrinter(launch().get())

        // A second activity in the same application shows the choice, so the selection outlives
        // the first activity.
        assertEquals("Printer: Zebra\nAddress: 00:11:22:33:44:02", launch().get().text(R.id.selectedPrinterText))
    }

    @Test
    fun pickerSaysWhenNoneIsPaired_andAsksForPermissionWhenMissing() {
        pairPrinters()
        // With the adapter off and nothing bonded, the picker reports no printer in both the
        // status and a toast.
        shadowOf(adapter).setEnabled(false)
        val activity = launch().get()
        activity.click(R.id.selectPrinterButton)
        assertEquals("No paired Bluetooth printer found. Pair the printer in Android settings first.", activity.text(R.id.statusText))
        assertEquals("Pair the printer in Android Bluetooth settings first.", ShadowToast.getTextOfLatestToast())

        // BLUETOOTH_SCAN stays granted from pairPrinters, so only the connect permission is
        // missing.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        val asked = launch().get()
        val atLaunch = shadowOf(asked).lastRequestedPermission
        asked.click(R.id.selectPrinterButton)
        val request = shadowOf(asked).lastRequestedPermission
        // The button makes a new request, not the one left over from launch, and asks only for the
        // missing permission.
        assertNotSame(atLaunch, request)
        assertEquals(listOf(BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        // No picker is shown while permission is missing.
        assertNull(ShadowDialog.getLatestDialog())
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Bluetooth access is required before the companion can print.", asked.text(R.id.statusText))
    }

    @Test
    fun printsTheLastReceiptAsA32ColumnEscPosReceipt() {
        val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", FULL_RECEIPT)).get()
        // The payload arrives before a printer is chosen, so nothing prints until the button
        // click.
        choosePrinter(activity)
        val bytes = activity.printed { activity.click(R.id.printLastReceiptButton) }

        assertEquals("Printed R-7 successfully to Zebra.", activity.text(R.id.statusText))
        // Initialise; centred, bold, double height; then back to normal, left-aligned.
        val start = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11) + "ACME\n".toByteArray() +
            byteArrayOf(0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x61, 0)
        assertEquals(start.toList(), bytes.take(start.size))
        // textOf removes this trailing command, so the expected text below ends with the footer
        // and four blank feed lines.
        assertEquals(listOf<Byte>(0x1D, 0x56, 0), bytes.takeLast(3))
        // Every line fits 32 columns. "Extra long wireless charging pad" is exactly 32 characters,
        // so " with stand x2" wraps. The total line is "TOTAL" (5) + 15 spaces + "KES 1,530.00"
        // (12) = 32. `queued` true adds SYNC PENDING, and the company name is upper-cased.
        assertEquals(
            """
            ACME
            Branch: Town
            Seller: Ann
            2026-12-01 10:00
            --------------------------------
            Receipt: R-7
            Customer: Bo
            Phone: 0700
            Payment: MPESA
            Txn Code: QX1
            SYNC PENDING
            --------------------------------
            Extra long wireless charging pad
            with stand x2
            KES 765.00 x 2 = 1,530.00
            SN: S9
            --------------------------------
            TOTAL               KES 1,530.00

            Thanks




            """.trimIndent() + "\n",
            textOf(bytes),
        )
    }

    @Test
    fun testPrintShowsAndPrintsTheSampleForThePrinter() {
        val activity = launch().get()
        choosePrinter(activity)
        // The test print swaps the sample's branch for the printer's name and uses a demo seller,
        // both in the preview and on paper.
        val text = textOf(activity.printed { activity.click(R.id.testPrintButton) })

        assertEquals("Printed INV-DEMO-1001 successfully to Zebra.", activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.receiptPreviewText).contains("Branch: Zebra\nSeller: Demo Seller\n"))
        assertTrue(text.contains("Branch: Zebra\nSeller: Demo Seller\n"))
        assertTrue(text.contains("Payment: CASH\n---"))
        assertTrue(text.contains("\nOraimo Cable x1\nKES 330.00 x 1 = 330.00\nNeon Smarta 2 x1\nKES 1,200.00 x 1 = 1,200.00\nSN: SN-DEMO-001\n---"))
        assertTrue(text.contains("\nTOTAL               KES 1,530.00\n"))
    }

    @Test
    fun receiptIsPrintedAtOnceWithASavedPrinter_andNotAgainWhenTheScreenIsRecreated() {
        val controller = launch()
        choosePrinter(controller.get())
        // A payload arriving while a printer is saved prints at once, with no button press.
        val text = textOf(controller.get().printed { controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("payload", FULL_RECEIPT)) })
        assertTrue(text.contains("Receipt: R-7\n"))
        assertEquals("Printed R-7 successfully to Zebra.", controller.get().text(R.id.statusText))

        // Launching prints at once (Robolectric's socket is closed by now, so that print fails);
        // a rotation must not send the launch receipt again.
        val launched = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", FULL_RECEIPT))
        // Waits for the failed launch print to finish, so its status cannot race the check after
        // recreate.
        launched.get().awaitPrintResult()
        launched.recreate()
        // After recreate the status is the received message, not a printing or failure status, so
        // the launch receipt was not sent again.
        assertEquals("Receipt R-7 received from Tawi ERP.", launched.get().text(R.id.statusText))
    }

    @Test
    fun printSaysWhatStopsIt() {
        val activity = launch().get()
        activity.click(R.id.printLastReceiptButton)
        // With no printer chosen, printing stops before any Bluetooth work.
        assertEquals("Select a paired printer first.", activity.text(R.id.statusText))

        choosePrinter(activity)
        // Robolectric's socket fails to connect once it is closed.
        ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        activity.click(R.id.printLastReceiptButton)
        activity.awaitPrintResult()
        // The socket's exception message appears after the "Print failed: " prefix.
        assertEquals("Print failed: socket closed", activity.text(R.id.statusText))

        // A disabled adapter gives the status the prefixed message and the toast the bare one.
        shadowOf(adapter).setEnabled(false)
        activity.click(R.id.testPrintButton)
        activity.awaitPrintResult()
        assertEquals("Print failed: Turn on Bluetooth, then try printing again.", activity.text(R.id.statusText))
        assertEquals("Turn on Bluetooth, then try printing again.", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /**
         * The same address is used by choosePrinter and by printed's socket, which is what ties
         * the test's sink to the activity's print.
         */
        const val PRINTER = "00:11:22:33:44:02"
        /**
         * The line breaks and indentation inside this raw string fall between JSON tokens, where
         * JSON allows whitespace.
         */
        const val FULL_RECEIPT = """{"companyName":"Acme","branchName":"Town","sellerName":"Ann","receiptNumber":"R-7",
            "soldAt":"2026-12-01 10:00","customerName":"Bo","customerPhone":"0700","paymentMethod":"MPESA",
            "transactionCode":"QX1","queued":true,"totalAmount":1530,"receiptFooter":"Thanks","items":[{"productName":
            "Extra long wireless charging pad with stand","quantity":2,"unitPrice":765,"lineTotal":1530,"serialNumber":"S9"}]}"""
    }
}
