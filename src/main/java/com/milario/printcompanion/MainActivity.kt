/*
 * Lets the user choose a paired Bluetooth printer, saves that choice in shared preferences, and
 * prints receipts that arrive in launch or new intents. ReceiptPayload.fromIntent turns an
 * incoming intent into lastReceipt, which is shown in the preview and printed straight away once a
 * printer address is stored. Buttons reprint the last receipt or print a sample one.
 * BluetoothPrinterManager.print runs on a background thread, and its Result is posted back to the
 * status text on the UI thread. Each Bluetooth action first runs the permission check, which on
 * Android 12 and later may launch a request and cancel the current action.
 */
package com.milario.printcompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var selectedPrinterText: TextView
    private lateinit var receiptPreviewText: TextView
    private lateinit var printerManager: BluetoothPrinterManager

    private var selectedPrinterName: String? = null
    private var selectedPrinterAddress: String? = null
    private var lastReceipt: ReceiptPayload? = null

    /**
     * Registered in a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. The callback only reports and re-renders; it does not repeat
     * the action that asked for permission.
     */
    private val bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val denied = result.filterValues { granted -> !granted }
            // One denied entry counts as failure, for example connect granted but scan denied.
            if (denied.isNotEmpty()) {
                updateStatus("Bluetooth access is required before the companion can print.")
            } else {
                updateStatus("Bluetooth access granted. Select a printer to finish setup.")
            }
            renderSelectedPrinter()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        printerManager = BluetoothPrinterManager(this)
        statusText = findViewById(R.id.statusText)
        selectedPrinterText = findViewById(R.id.selectedPrinterText)
        receiptPreviewText = findViewById(R.id.receiptPreviewText)

        findViewById<Button>(R.id.selectPrinterButton).setOnClickListener { showPrinterPicker() }
        findViewById<Button>(R.id.printLastReceiptButton).setOnClickListener { printLastReceipt() }
        findViewById<Button>(R.id.testPrintButton).setOnClickListener { printTestReceipt() }

        // This must run before handleIncomingIntent, which uses the stored address to choose
        // between printing and a setup prompt.
        loadPrinterSelection()
        requestBluetoothPermissionsIfNeeded()
        // A recreated activity (after rotation, for one) gets the launch intent again; its receipt
        // was printed the first time, so it is only shown.
        handleIncomingIntent(intent, autoPrint = savedInstanceState == null)

        // With no receipt from the intent, a sample fills the preview so the reprint button has
        // something to send.
        if (lastReceipt == null) {
            lastReceipt = ReceiptPayload.sample(branchName = "Branch", sellerName = "Staff")
        }
        renderSelectedPrinter()
        renderPreview()
        // Keeps any status that handleIncomingIntent has already written.
        if (statusText.text.isNullOrBlank()) {
            updateStatus("Ready. Select a paired Bluetooth printer, then print from the Tawi Branch PWA.")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent returns this receipt, not the original
        // launch intent.
        setIntent(intent)
        handleIncomingIntent(intent, autoPrint = true)
    }

    private fun handleIncomingIntent(intent: Intent, autoPrint: Boolean) {
        // An intent that fromIntent cannot turn into a receipt leaves lastReceipt and the status
        // unchanged.
        val receipt = ReceiptPayload.fromIntent(intent) ?: return
        lastReceipt = receipt
        renderPreview()
        if (selectedPrinterAddress.isNullOrBlank()) {
            updateStatus("Receipt ${receipt.receiptNumber} received. Select a printer to complete setup.")
            return
        }
        updateStatus("Receipt ${receipt.receiptNumber} received from Tawi ERP.")
        if (autoPrint) {
            printPayload(receipt)
        }
    }

    private fun showPrinterPicker() {
        // If a request was launched, the picker is not opened, and the user must tap again after
        // granting.
        if (!requestBluetoothPermissionsIfNeeded()) return
        val devices = printerManager.getPairedPrinters()
        if (devices.isEmpty()) {
            updateStatus("No paired Bluetooth printer found. Pair the printer in Android settings first.")
            Toast.makeText(this, "Pair the printer in Android Bluetooth settings first.", Toast.LENGTH_LONG).show()
            return
        }
        // Labels keep the order of devices, so the dialog's which index maps straight back to
        // devices[which].
        val labels = devices.map { "${it.name} (${it.address})" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Choose paired printer")
            .setItems(labels) { _, which ->
                val printer = devices[which]
                selectedPrinterName = printer.name
                selectedPrinterAddress = printer.address
                // Saved before rendering so the choice survives a restart and is picked up again
                // by loadPrinterSelection.
                savePrinterSelection()
                renderSelectedPrinter()
                updateStatus("Selected ${printer.name}. Tawi receipts will print here.")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun printLastReceipt() {
        val receipt = lastReceipt
        if (receipt == null) {
            updateStatus("No receipt has been received yet.")
            return
        }
        printPayload(receipt)
    }

    private fun printTestReceipt() {
        // The sample puts the selected printer's name in the branch field, or a fixed label when
        // no printer is chosen.
        val receipt = ReceiptPayload.sample(
            branchName = selectedPrinterName ?: "Branch",
            sellerName = "Demo Seller",
        )
        lastReceipt = receipt
        renderPreview()
        printPayload(receipt)
    }

    private fun printPayload(receipt: ReceiptPayload) {
        val address = selectedPrinterAddress
        if (address.isNullOrBlank()) {
            updateStatus("Select a paired printer first.")
            return
        }
        // As in the picker, a launched request ends this print; the print is not resumed once
        // access is granted.
        if (!requestBluetoothPermissionsIfNeeded()) return
        updateStatus("Printing ${receipt.receiptNumber} to ${selectedPrinterName ?: address}...")
        renderPreview()
        // The print call runs on a plain background thread so the UI thread is not held while it
        // works.
        Thread {
            val result = printerManager.print(address, receipt)
            // Views may only be changed on the UI thread, so the Result is read inside
            // runOnUiThread.
            runOnUiThread {
                result.onSuccess {
                    updateStatus("Printed ${receipt.receiptNumber} successfully to ${selectedPrinterName ?: address}.")
                }.onFailure { error ->
                    val message = error.message ?: "Unknown printer error"
                    updateStatus("Print failed: $message")
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun renderSelectedPrinter() {
        // A printer counts as selected only when both name and address are non-blank.
        selectedPrinterText.text = if (!selectedPrinterName.isNullOrBlank() && !selectedPrinterAddress.isNullOrBlank()) {
            "Printer: $selectedPrinterName\nAddress: $selectedPrinterAddress"
        } else {
            "Printer: not selected yet"
        }
    }

    private fun renderPreview() {
        receiptPreviewText.text = lastReceipt?.toPreviewText()
            ?: "No receipt received yet. Print from Tawi ERP to preview the next job here."
    }

    private fun updateStatus(message: String) {
        statusText.text = message
    }

    private fun loadPrinterSelection() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Both are null on first launch, before any printer has been saved.
        selectedPrinterName = prefs.getString(KEY_PRINTER_NAME, null)
        selectedPrinterAddress = prefs.getString(KEY_PRINTER_ADDRESS, null)
    }

    private fun savePrinterSelection() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_PRINTER_NAME, selectedPrinterName)
            .putString(KEY_PRINTER_ADDRESS, selectedPrinterAddress)
            .apply()
    }

    private fun requestBluetoothPermissionsIfNeeded(): Boolean {
        // Below API 31 (S) these runtime Bluetooth permissions do not exist, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val needed = listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        ).filter { permission ->
            checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isEmpty()) return true
        // Returning false tells the caller to stop; the grant result arrives later in
        // bluetoothPermissionLauncher's callback.
        bluetoothPermissionLauncher.launch(needed.toTypedArray())
        return false
    }

    companion object {
        /**
         * These names key the stored selection; renaming them loses the printer saved by earlier
         * installs.
         */
        private const val PREFS_NAME = "tawi_print_companion"
        private const val KEY_PRINTER_NAME = "selected_printer_name"
        private const val KEY_PRINTER_ADDRESS = "selected_printer_address"
    }
}
