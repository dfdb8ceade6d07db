/*
 * USB OBD cables: an ELM327 behind a USB-serial bridge (CDC-ACM, FTDI, CH34x or CP210x), driven
 * through android.hardware.usb at the ELM327's 38400 baud, 8N1. A cable is known by its tag,
 * "vendor:product" in hex, which ObdLink keeps as "usb:<tag>".
 */
package com.obtevan.myandroidauto.obd

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ObdUsb {
    private const val BAUD = 38400
    // devices whose permission was asked for in this process, so the retry loop asks only once
    private val asked = HashSet<String>()

    /** The plugged-in serial cables as (label, tag). */
    fun attached(context: Context): List<Pair<String, String>> {
        val usb = context.getSystemService(UsbManager::class.java) ?: return emptyList()
        return usb.deviceList.values.filter { kind(it) != null }.map { d ->
            val name = try { d.productName ?: d.manufacturerName } catch (_: SecurityException) { null }
            (name ?: tag(d)) to tag(d)
        }
    }

    private fun tag(d: UsbDevice) = "%04x:%04x".format(d.vendorId, d.productId)

    // The bridge chip by vendor, else a CDC-ACM device by its interfaces; null for anything else.
    private fun kind(d: UsbDevice): String? = when (d.vendorId) {
        0x0403 -> "ftdi"
        0x1A86 -> "ch34x"
        0x10C4 -> "cp210x"
        else -> if ((0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }) "cdc" else null
    }

    /** Opens the cable with this tag and sets its line up. */
    fun open(context: Context, tag: String): Port {
        val usb = context.getSystemService(UsbManager::class.java) ?: throw IOException("no USB host")
        val device = usb.deviceList.values.firstOrNull { tag(it) == tag } ?: throw IOException("USB adapter not plugged in")
        val kind = kind(device) ?: throw IOException("not a serial cable")
        if (!usb.hasPermission(device)) {
            if (asked.add(tag)) usb.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                Intent("${context.packageName}.USB").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE))
            throw IOException("no USB permission yet")
        }
        val conn = usb.openDevice(device) ?: throw IOException("USB adapter would not open")
        try {
            // the data interface: the one with a bulk endpoint each way
            val iface = (0 until device.interfaceCount).map { device.getInterface(it) }.first { i ->
                (0 until i.endpointCount).count { i.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK } >= 2 }
            val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            if (!conn.claimInterface(iface, true)) throw IOException("USB adapter is busy")
            fun out(type: Int, request: Int, value: Int, index: Int, data: ByteArray? = null) {
                if (conn.controlTransfer(type, request, value, index, data, data?.size ?: 0, 1000) < 0)
                    throw IOException("USB set-up failed ($request)")
            }
            val baud = byteArrayOf(BAUD.toByte(), (BAUD shr 8).toByte(), (BAUD shr 16).toByte(), 0)
            when (kind) {
                "ftdi" -> {
                    out(0x40, 0, 0, 0)                 // reset
                    out(0x40, 3, 0xC04E, 0)            // 3 MHz / 78.125 = 38400
                    out(0x40, 4, 8, 0)                 // 8N1
                    out(0x40, 1, 0x0303, 0)            // DTR and RTS on
                }
                "ch34x" -> {
                    out(0x40, 0xA1, 0, 0)
                    out(0x40, 0x9A, 0x1312, 0x6403); out(0x40, 0x9A, 0x0F2C, 0x000A) // 38400
                    out(0x40, 0x9A, 0x2518, 0x00C3)    // receive, send, 8 bits
                    out(0x40, 0xA1, 0x501F, 0xD90A)
                    out(0x40, 0x9A, 0x1312, 0x6403); out(0x40, 0x9A, 0x0F2C, 0x000A)
                    out(0x40, 0xA4, 0x60.inv() and 0xFFFF, 0) // DTR and RTS on (active low)
                }
                "cp210x" -> {
                    out(0x41, 0x00, 1, iface.id)       // enable
                    out(0x41, 0x1E, 0, iface.id, baud)
                    out(0x41, 0x03, 0x0800, iface.id)  // 8N1
                    out(0x41, 0x07, 0x0303, iface.id)  // DTR and RTS on
                }
                else -> {
                    // CDC-ACM: line coding and control lines go to the communication interface
                    val control = (0 until device.interfaceCount).map { device.getInterface(it) }
                        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: iface
                    out(0x21, 0x20, 0, control.id, baud + byteArrayOf(0, 0, 8))
                    out(0x21, 0x22, 0x03, control.id)
                }
            }
            return Port(conn, iface, eps.first { it.direction == UsbConstants.USB_DIR_IN },
                eps.first { it.direction == UsbConstants.USB_DIR_OUT }, if (kind == "ftdi") 2 else 0)
        } catch (e: Exception) {
            conn.close()
            throw if (e is IOException) e else IOException("USB adapter: $e")
        }
    }

    /** The open cable's two streams; closing it frees the device. */
    class Port(private val conn: UsbDeviceConnection, private val iface: UsbInterface,
               private val inEp: UsbEndpoint, private val outEp: UsbEndpoint, private val status: Int) : Closeable {
        private val packet = ByteArray(inEp.maxPacketSize.coerceAtLeast(64))
        private var at = 0
        private var end = 0
        @Volatile private var closed = false

        // One bulk read; FTDI chips start every packet with status bytes, which are dropped.
        private fun fill(timeoutMs: Int) {
            val n = conn.bulkTransfer(inEp, packet, packet.size, timeoutMs)
            if (n > status) { at = status; end = n }
        }

        val input: InputStream = object : InputStream() {
            override fun available(): Int {
                if (closed) throw IOException("USB adapter closed")
                if (at == end) fill(20)
                return end - at
            }
            override fun read(): Int {
                while (at == end) { if (closed) return -1; fill(200) }
                return packet[at++].toInt() and 0xFF
            }
        }

        val output: OutputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (closed || conn.bulkTransfer(outEp, b.copyOfRange(off, off + len), len, 1000) < 0) throw IOException("USB write failed")
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            conn.releaseInterface(iface)
            conn.close()
        }
    }
}
