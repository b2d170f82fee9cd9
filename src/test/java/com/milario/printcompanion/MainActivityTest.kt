package com.milario.printcompanion

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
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
import java.util.Base64

/** Jobs 1-4: open the screen, receive a receipt, choose the printer, keep the printer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun pairPrinters(vararg printers: Pair<String, String>) {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(printers.map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }.toSet())
    }

    private fun openPicker(activity: MainActivity): AlertDialog {
        activity.findViewById<TextView>(R.id.selectPrinterButton).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun base64Url(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    @Test
    fun opensWithReadyStatusNoPrinterAndSamplePreview_andShowsThePermissionAnswer() {
        val activity = launch().get()
        assertEquals("Ready. Select a paired Bluetooth printer, then print from the Tawi Branch PWA.", activity.text(R.id.statusText))
        assertEquals("Printer: not selected yet", activity.text(R.id.selectedPrinterText))
        assertTrue(activity.text(R.id.receiptPreviewText).startsWith("SAMPLE STORE\nBranch: Branch\nSeller: Staff\nReceipt: INV-DEMO-1001"))

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals("Bluetooth access granted. Select a printer to finish setup.", activity.text(R.id.statusText))
    }

    @Test
    fun receivesReceiptAtLaunchAndWhileOpen() {
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", """{"receiptNumber":"R-1","totalAmount":5}"""))
        val activity = controller.get()
        assertEquals("Receipt R-1 received. Select a printer to complete setup.", activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.receiptPreviewText).contains("Receipt: R-1\n"))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print?payload=" + base64Url("""{"receiptNumber":"R-2"}"""))))
        assertEquals("Receipt R-2 received. Select a printer to complete setup.", activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.receiptPreviewText).contains("Receipt: R-2\n"))
    }

    @Test
    fun base64PayloadExtraIsRead_andOneThatDoesNotDecodeChangesNothing() {
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("payload", base64Url("""{"receiptNumber":"R-3"}""")))
        val activity = controller.get()
        val status = activity.text(R.id.statusText)
        val preview = activity.text(R.id.receiptPreviewText)
        assertTrue(preview.contains("Receipt: R-3\n"))

        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("payload", "not a receipt"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("printcompanion://print?payload=%7B%7D")))
        assertEquals(status, activity.text(R.id.statusText))
        assertEquals(preview, activity.text(R.id.receiptPreviewText))
    }

    @Test
    fun choosesAPairedPrinterSortedByName() {
        pairPrinters("Zebra" to "00:11:22:33:44:02", "alpha" to "00:11:22:33:44:01")
        val activity = launch().get()
        val dialog = openPicker(activity)
        val list = dialog.listView
        assertEquals(listOf("alpha (00:11:22:33:44:01)", "Zebra (00:11:22:33:44:02)"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        list.performItemClick(null, 1, 1)
        assertEquals("Printer: Zebra\nAddress: 00:11:22:33:44:02", activity.text(R.id.selectedPrinterText))
        assertEquals("Selected Zebra. Tawi receipts will print here.", activity.text(R.id.statusText))
    }

    @Test
    fun keepsTheChosenPrinterForTheNextStart() {
        pairPrinters("Zebra" to "00:11:22:33:44:02")
        openPicker(launch().get()).listView.performItemClick(null, 0, 0)

        assertEquals("Printer: Zebra\nAddress: 00:11:22:33:44:02", launch().get().text(R.id.selectedPrinterText))
    }

    @Test
    fun pickerSaysWhenNoneIsPaired_andAsksForPermissionWhenMissing() {
        pairPrinters()
        shadowOf(adapter).setEnabled(false)
        val activity = launch().get()
        activity.findViewById<TextView>(R.id.selectPrinterButton).performClick()
        assertEquals("No paired Bluetooth printer found. Pair the printer in Android settings first.", activity.text(R.id.statusText))
        assertEquals("Pair the printer in Android Bluetooth settings first.", ShadowToast.getTextOfLatestToast())

        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        val asked = launch().get()
        val atLaunch = shadowOf(asked).lastRequestedPermission
        asked.findViewById<TextView>(R.id.selectPrinterButton).performClick()
        val request = shadowOf(asked).lastRequestedPermission
        assertNotSame(atLaunch, request)
        assertEquals(listOf(BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        assertNull(ShadowDialog.getLatestDialog())
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Bluetooth access is required before the companion can print.", asked.text(R.id.statusText))
    }
}
