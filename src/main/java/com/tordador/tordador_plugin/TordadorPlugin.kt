/*
 * Bridges Dart code to the UBDT SDK. A method channel lists devices, connects, sends bytes and
 * stores firmware files, while an event channel streams maps keyed by "type" for connection
 * changes, received data, errors and device-list changes. Device-list queries come from method
 * calls, USB broadcasts, SDK status callbacks and a 500 ms poll, and all of them pass through one
 * FIFO so that a single SDK query runs at a time and each caller gets its own result or timeout.
 * Sends go one packet at a time: the Dart Result waits in pendingSend until the SDK's sent
 * callback or an error resolves it. Queue and pending-send state is changed in method-call
 * handlers or in runnables posted to mainHandler.
 */
package com.tordador.tordador_plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valsadex.ubdtsdk.UBDTDeviceConnectCallback
import com.valsadex.ubdtsdk.UBDTDeviceStatusCallback
import com.valsadex.ubdtsdk.UBDTManager
import com.valsadex.ubdtsdk.UBDTSendMsgCallback
import com.valsadex.ubdtsdk.device.UBDTDeviceInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/** Flutter 插件入口：负责 UBDT SDK 初始化、串口枚举、连接和发送控制。 */
class TordadorPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    /**
     * SDK and USB callbacks are reposted through this handler, so queue, pending-send and sink
     * access happen on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var context: Context
    /**
     * Volatile because SDK callback paths read it through refreshDetectedDevices. It is cleared on
     * detach, so later refreshes do nothing.
     */
    @Volatile private var engineAttached = false
    /**
     * Set once and never cleared in this class, so the SDK listeners are registered a single time
     * for each plugin instance.
     */
    private var initialized = false
    /**
     * Written by the SDK connection callbacks. sendBytes rejects sends while it is false, and the
     * poll skips refreshes while it is true.
     */
    @Volatile private var connected = false
    /**
     * Null while no Dart listener is attached; emit then drops events without error.
     */
    private var sink: EventSink? = null
    private var methods: MethodChannel? = null
    private var events: EventChannel? = null
    // Dart 侧发送是请求-响应模型；SDK 侧是发送成功回调，这里用 pending 把两者合并。
    private var pendingSend: Result? = null
    /**
     * Device-list callers wait here in arrival order; drainDeviceListQueries takes one at a time.
     */
    private val pendingDeviceListRequests = ArrayDeque<DeviceListRequest>()
    /**
     * True from the moment a query goes to the SDK until its result or its timeout is handled.
     */
    private var deviceListQueryInFlight = false
    /**
     * Incremented for each dispatched query. The timeout and result runnables compare their
     * captured id with it so that a query already settled is ignored.
     */
    private var deviceListRequestId = 0
    /**
     * Controls the self-rescheduling poll chain; clearing it makes the next tick exit without
     * rescheduling.
     */
    private var devicePollRunning = false
    // 记录上一轮可用的设备身份，避免同一台设备在不同 SDK 回调中重复提示。
    private var lastDeviceIdentities: Set<String> = emptySet()
    /**
     * Kept so registration happens once and detach can unregister the same instance.
     */
    private var usbReceiver: BroadcastReceiver? = null

    private val manager: UBDTManager
        get() = UBDTManager.getInstance()

    /**
     * context must be assigned first because registerUsbReceiver and initialize both use it.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        engineAttached = true
        methods = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also {
            it.setMethodCallHandler(this)
        }
        events = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also {
            it.setStreamHandler(this)
        }
        registerUsbReceiver()
        initialize()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 引擎 detach 时释放 MethodChannel/EventChannel 和 USB 广播接收器。
        engineAttached = false
        methods?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        methods = null
        events = null
        sink = null
        pendingSend = null
        // This only clears the flag; a poll tick already posted sees it and stops.
        stopDevicePolling()
        pendingDeviceListRequests.clear()
        deviceListQueryInFlight = false
        usbReceiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so detach still finishes clearing state.
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        usbReceiver = null
    }

    /**
     * The guard makes onAttachedToEngine and "startDiscovery" register listeners only once. The
     * receive listener resolves the pending send and forwards incoming bytes, and the status
     * callback turns device input and output into list refreshes.
     */
    private fun initialize() {
        if (initialized) return
        initialized = true
        manager.setReceiveListener(object : UBDTSendMsgCallback {
            override fun onMessageSent(state: Boolean) {
                if (state) {
                    completePendingSend()
                } else {
                    failPendingSend("UBDT 数据包发送失败")
                }
            }

            override fun onMessageReceived(data: ByteArray) {
                // The raw bytes go out under "data"; the standard codec delivers a ByteArray to
                // Dart as a byte list.
                emit(mapOf("type" to "data", "data" to data))
            }

            override fun onError(error: String) {
                // An SDK error fails any in-flight send before it is reported, so a waiting Dart
                // send call gets an answer.
                failPendingSend(error)
                emitError(error)
            }
        })
        manager.initialize(context, object : UBDTDeviceStatusCallback {
            override fun onInitError(error: String) {
                Log.w(TAG, "UBDT 初始化失败: $error")
                connected = false
                emitError(error)
            }

            override fun onDeviceInput(deviceInfo: UBDTDeviceInfo) {
                Log.d(TAG, "UBDT onDeviceInput: ${deviceInfo.manufacturer}/${deviceInfo.product}")
                refreshDetectedDevices()
            }

            override fun onDeviceOutput(deviceInfo: UBDTDeviceInfo) {
                Log.d(TAG, "UBDT onDeviceOutput: ${deviceInfo.manufacturer}/${deviceInfo.product}")
                refreshDetectedDevices()
            }
        })
    }

    private fun registerUsbReceiver() {
        if (usbReceiver != null) return
        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent?) {
                when (intent?.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        // With 10 retries 300 ms apart, refreshes run at 300, 600, … 3000 ms after
                        // the broadcast, so a device that enters the SDK list late is still picked
                        // up.
                        for (i in 1..USB_ATTACH_RETRY_COUNT) {
                            mainHandler.postDelayed({ refreshDetectedDevices() }, i * USB_ATTACH_RETRY_INTERVAL_MS)
                        }
                    }

                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        mainHandler.postDelayed({ refreshDetectedDevices() }, 200L)
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The overload with a flags argument exists only from API 33 (TIRAMISU); older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * Enqueueing happens inside a main-thread post, so every caller shares the one queue.
     * onTimeout is optional, and a caller without it, such as refreshDetectedDevices, gets nothing
     * if the SDK does not answer in time.
     */
    private fun queryDeviceList(onResult: (List<UBDTDeviceInfo>) -> Unit, onTimeout: (() -> Unit)? = null) {
        mainHandler.post {
            pendingDeviceListRequests.addLast(DeviceListRequest(onResult, onTimeout))
            drainDeviceListQueries()
        }
    }

    /**
     * Starts the next queued request only when none is in flight. Each completion path clears the
     * flag and calls back here, so the queue advances one request at a time until it is empty.
     */
    private fun drainDeviceListQueries() {
        if (deviceListQueryInFlight) return
        val request = pendingDeviceListRequests.removeFirstOrNull() ?: return
        deviceListQueryInFlight = true
        val requestId = ++deviceListRequestId
        // Example: query 1 times out after 3000 ms, its onTimeout runs and query 2 starts. If the
        // SDK later answers query 1, the result handler below sees 1 != 2 and drops it.
        mainHandler.postDelayed({
            if (deviceListQueryInFlight && requestId == deviceListRequestId) {
                deviceListQueryInFlight = false
                request.onTimeout?.invoke()
                drainDeviceListQueries()
            }
        }, DEVICE_LIST_TIMEOUT_MS)
        // The SDK result is reposted to mainHandler, so the id check and queue update run on the
        // main looper like the timeout does.
        manager.getDeviceList { devices ->
            mainHandler.post {
                if (requestId != deviceListRequestId || !deviceListQueryInFlight) return@post
                deviceListQueryInFlight = false
                request.onResult(devices)
                drainDeviceListQueries()
            }
        }
    }

    private fun refreshDetectedDevices() {
        // Stops after detach, so late broadcasts and SDK callbacks start no queries.
        if (!engineAttached) return
        queryDeviceList(::handleDetectedDevices)
    }

    /**
     * Two devices with equal manufacturer, product, type and port values give the same string and
     * count as one.
     */
    private fun deviceIdentity(device: UBDTDeviceInfo): String =
        "${device.manufacturer}|${device.product}|${device.type}|${device.inputPorts}|${device.outputPorts}"

    /**
     * Example: last {A}, now {A, B}. Then added is {B}, "devices" is emitted and "deviceDetected"
     * names B. Going from {A} to {} emits only "devices", and an unchanged set emits nothing.
     */
    internal fun handleDetectedDevices(devices: List<UBDTDeviceInfo>) {
        val identities = devices.map(::deviceIdentity).toSet()
        if (identities == lastDeviceIdentities) return
        val added = identities - lastDeviceIdentities
        lastDeviceIdentities = identities
        Log.d(TAG, "检测到的串口设备: [${devices.joinToString(", ") { "${it.manufacturer}/${it.product}" }}]")
        emit(mapOf("type" to "devices"))
        // Only the first new device in SDK list order gets a "deviceDetected" message.
        val newDevice = devices.firstOrNull { deviceIdentity(it) in added } ?: return
        emit(mapOf("type" to "deviceDetected", "message" to "已检测到 ${displayName(newDevice)}"))
    }

    private fun startDevicePolling() {
        if (devicePollRunning) return
        devicePollRunning = true
        scheduleDevicePollTick()
    }

    private fun stopDevicePolling() {
        devicePollRunning = false
    }

    /**
     * Each tick schedules the next, so ticks run every 500 ms until devicePollRunning is cleared.
     * While connected, ticks keep running but skip the query.
     */
    private fun scheduleDevicePollTick() {
        mainHandler.postDelayed({
            if (!devicePollRunning) return@postDelayed
            if (!connected) {
                refreshDetectedDevices()
            }
            scheduleDevicePollTick()
        }, DEVICE_POLL_INTERVAL_MS)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // 仅在 SDK 尚未初始化时执行初始化。
            "startDiscovery" -> {
                initialize()
                result.success(null)
            }
            "isPhoneCharging" -> result.success(isPhoneCharging())
            "listDevices" -> queryDeviceList(
                onResult = { devices ->
                    result.success(devices.mapIndexed { index, device -> deviceMap(index, device) })
                },
                onTimeout = { result.error("device_list_timeout", "获取串口设备列表超时", null) },
            )
            "connect" -> connect(call, result)
            "disconnect" -> {
                // Local state and the pending send are cleared before the SDK disconnect, and
                // "disconnected" is emitted here rather than waiting for the SDK callback.
                connected = false
                failPendingSend("串口设备已断开")
                manager.disconnect()
                emit(mapOf("type" to "connection", "state" to "disconnected", "message" to "串口设备已断开"))
                result.success(null)
            }
            "sendBytes" -> sendBytes(call, result)
            "saveFirmware" -> saveFirmware(call, result)
            else -> result.notImplemented()
        }
    }

    private fun isPhoneCharging(): Boolean {
        // With a null receiver the call returns the current sticky ACTION_BATTERY_CHANGED intent
        // and registers nothing. A missing intent or status gives -1, which reads as not charging.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Only CHARGING and FULL return true; any other status, including -1, returns false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * The list is fetched again, so the requested index is resolved against the SDK's current
     * order, which may differ from the list Dart last saw.
     */
    private fun connect(call: MethodCall, result: Result) {
        val requestedId = call.argument<String>("deviceId")
        queryDeviceList(
            onResult = { devices -> connectToIndex(requestedId, devices, result) },
            onTimeout = { result.error("device_list_timeout", "获取串口设备列表超时", null) },
        )
    }

    private fun connectToIndex(
        requestedId: String?,
        devices: List<UBDTDeviceInfo>,
        result: Result,
    ) {
        // A null or non-numeric id becomes -1. Like an out-of-range index, such as "3" with two
        // devices, it ends in "device_not_found".
        val deviceIndex = requestedId?.toIntOrNull() ?: -1
        if (deviceIndex !in devices.indices) {
            result.error("device_not_found", "未找到所选串口设备", null)
            return
        }

        val device = devices[deviceIndex]
        emit(mapOf("type" to "connection", "state" to "connecting", "message" to "正在连接 ${displayName(device)}"))
        manager.connectDevice(device, object : UBDTDeviceConnectCallback {
            override fun onDeviceConnected(deviceInfo: UBDTDeviceInfo) {
                connected = true
                emit(mapOf("type" to "connection", "state" to "connected", "message" to "已连接 ${displayName(deviceInfo)}"))
            }

            override fun onConnectError(error: String) {
                connected = false
                emitError(error)
            }

            override fun onDeviceDisconnected() {
                connected = false
                failPendingSend("串口设备已断开")
                emit(mapOf("type" to "connection", "state" to "disconnected", "message" to "串口设备已断开"))
            }
        })
        // The Result succeeds once the connect request is issued; the outcome arrives later as a
        // "connection" or "error" event.
        result.success(null)
    }

    /**
     * Checks run in this order: data empty, not connected, send busy. The Result is parked only
     * when all three pass.
     */
    private fun sendBytes(call: MethodCall, result: Result) {
        val data = call.argument<ByteArray>("data")
        if (data == null || data.isEmpty()) {
            result.error("invalid_data", "发送数据不能为空", null)
            return
        }
        if (!connected) {
            result.error("not_connected", "串口设备未连接", null)
            return
        }
        if (pendingSend != null) {
            result.error("send_busy", "上一个串口数据包仍在发送", null)
            return
        }
        // Stored before calling the SDK so the sent callback finds it. Completion and failure
        // clear it on the main looper.
        pendingSend = result
        try {
            // 发送结果由 onMessageSent 回调确认，保持单包串行。
            manager.sendSysExHex(data)
        } catch (e: Exception) {
            // A thrown exception fails the parked Result through the same path as an SDK failure,
            // which frees the slot for the next send.
            failPendingSend(e.message ?: "UBDT 数据包发送失败")
        }
    }

    private fun saveFirmware(call: MethodCall, result: Result) {
        val name = call.argument<String>("name")
        val data = call.argument<ByteArray>("data")
        if (name.isNullOrBlank() || data == null || data.isEmpty()) {
            result.error("invalid_firmware", "固件名称或数据无效", null)
            return
        }

        try {
            val directory = File(context.filesDir, "firmware")
            // error() throws IllegalStateException, and the catch below reports it as
            // "firmware_save_failed" with this message.
            if (!directory.exists() && !directory.mkdirs()) {
                error("无法创建固件目录")
            }
            // File(name).name keeps only the last path segment, so "../x/fw.bin" is written as
            // firmware/fw.bin. writeBytes replaces any existing file of that name.
            val safeName = File(name).name
            val outputFile = File(directory, safeName)
            outputFile.writeBytes(data)
            result.success(outputFile.absolutePath)
        } catch (e: Exception) {
            result.error("firmware_save_failed", e.message, null)
        }
    }

    /**
     * "id" is the list index as a string, the value connect later parses back. A missing product
     * becomes "Unknown", a missing manufacturer an empty string, and "model" is always empty.
     */
    private fun deviceMap(index: Int, device: UBDTDeviceInfo): Map<String, Any> {
        return mapOf(
            "id" to index.toString(),
            "name" to (device.product ?: "Unknown"),
            "manufacturer" to (device.manufacturer ?: ""),
            "model" to "",
        )
    }

    /**
     * Example: manufacturer "A" and product "B" give "A · B". Product null gives "A", and both
     * null or blank give "Unknown".
     */
    private fun displayName(device: UBDTDeviceInfo): String {
        val manufacturer = device.manufacturer
        val product = device.product
        return listOfNotNull(manufacturer, product)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { "Unknown" }
    }

    private fun emitError(message: String) {
        emit(mapOf("type" to "error", "message" to message))
    }

    /**
     * sink is read when the runnable runs, so events emitted after onCancel are dropped.
     */
    private fun emit(event: Map<String, Any?>) {
        mainHandler.post { sink?.success(event) }
    }

    /**
     * Completing and clearing happen in one main-looper runnable, so a second callback finds null
     * and does nothing.
     */
    private fun completePendingSend() {
        mainHandler.post {
            pendingSend?.success(true)
            pendingSend = null
        }
    }

    private fun failPendingSend(message: String) {
        mainHandler.post {
            pendingSend?.error("send_failed", message, null)
            pendingSend = null
        }
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        sink = events
        // 重新监听时重置指纹，并立即刷新一次设备状态。
        lastDeviceIdentities = emptySet()
        refreshDetectedDevices()
        startDevicePolling()
        // A listener that attaches after a connection gets the state at once, since the earlier
        // "connected" event was dropped while sink was null.
        if (connected) {
            emit(mapOf("type" to "connection", "state" to "connected", "message" to "UBDT 设备已连接"))
        }
    }

    /**
     * Polling stops with the stream. Broadcast- and SDK-driven refreshes still run while the
     * engine is attached, but their events are dropped.
     */
    override fun onCancel(arguments: Any?) {
        sink = null
        stopDevicePolling()
    }

    companion object {
        private const val TAG = "TordadorPlugin"

        /**
         * Both channel names must match the ones used on the Dart side.
         */
        private const val METHOD_CHANNEL = "ymodem_ota/ubdt/methods"
        private const val EVENT_CHANNEL = "ymodem_ota/ubdt/events"

        // UBDT SDK 列表查询是异步三方回调；3 秒超时用于避免 MethodChannel 结果永久悬挂。
        private const val DEVICE_LIST_TIMEOUT_MS = 3_000L

        // USB attach 广播后分多次延迟刷新设备列表。
        private const val USB_ATTACH_RETRY_INTERVAL_MS = 300L
        private const val USB_ATTACH_RETRY_COUNT = 10

        // 轮询用于兜底广播丢失或 SDK 回调延迟；已连接时跳过刷新。
        private const val DEVICE_POLL_INTERVAL_MS = 500L
    }

    /** 串行化 SDK 设备列表请求，保证响应与 MethodChannel 结果一一对应。 */
    private class DeviceListRequest(
        val onResult: (List<UBDTDeviceInfo>) -> Unit,
        val onTimeout: (() -> Unit)?,
    )
}
