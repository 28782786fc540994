package com.zalririx.iposlite

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import java.util.ArrayList
import java.util.UUID

/**
 * Lists the paired Bluetooth devices. Picking one saves it as the raw Bluetooth printer in
 * PrinterMiniSetting, whose target the print screens connect to, and leaves an (unconnected) serial
 * port socket to it in [socket]; the print screens open their own connection.
 */
class DeviceList : AppCompatActivity() {
    private val devices = ArrayList<BluetoothDevice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listView = ListView(this)
        setContentView(listView)
        supportActionBar!!.setTitle("Pilih Printer Bluetooth")

        devices.addAll(BluetoothAdapter.getDefaultAdapter().bondedDevices)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices.map { it.name + "\n" + it.address })
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val device = devices[position]
            PrinterMiniSetting(this).write(device.name ?: "-", device.address, 0)
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        const val REQUEST_CONNECT_BT = 1
        var socket: BluetoothSocket? = null
    }
}
