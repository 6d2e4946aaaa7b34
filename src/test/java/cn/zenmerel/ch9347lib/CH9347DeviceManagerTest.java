/*
 * Drives the CH9347DeviceManager singleton under Robolectric against the Ch9347Chip attached
 * through UsbLink, checking what each call changes on the chip and what it reports back. Each test
 * is preceded by start(), which grants permission, attaches the chip and initializes the library,
 * and followed by stop(), which restores the device filter and deinitializes. Because getInstance
 * hands every test the same manager, state left by one test would reach the next. Most tests first
 * open index 0 through open(), and until() lets asynchronous callbacks land before results is
 * read.
 */
package cn.zenmerel.ch9347lib;

import static com.bridedex.torras.MainActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch9347lib.base.DeviceFilterCondition;
import cn.zenmerel.ch9347lib.base.DeviceInfo;
import cn.zenmerel.ch9347lib.base.GPIO_DIR;
import cn.zenmerel.ch9347lib.base.GPIO_MODE;
import cn.zenmerel.ch9347lib.base.GPIO_Status;
import cn.zenmerel.ch9347lib.base.GPIO_StatusBase;
import cn.zenmerel.ch9347lib.base.GPIO_VALUE;
import cn.zenmerel.ch9347lib.base.USBConfig;
import cn.zenmerel.ch9347lib.base.USBStrDescConfigType;
import cn.zenmerel.ch9347lib.exception.CH9347Exception;

import com.bridedex.torras.standin.Ch9347Chip;
import com.bridedex.torras.standin.UsbLink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CH9347DeviceManagerTest {
    /**
     * Built with 0xE207 as its second value, and with that value the manager reports chip type 0.
     * The filter that stop() restores lists both 0xE207 and 0xE209 paired with 0x1A86.
     */
    final Ch9347Chip chip = new Ch9347Chip("/dev/bus/usb/001/002", 0xE207);
    /**
     * The same instance serves every test, so init, filter and open state carry over unless
     * start() and stop() reset them.
     */
    final CH9347DeviceManager manager = CH9347DeviceManager.getInstance();
    /**
     * Gathers callback values in arrival order for tests that read them by index. A copy-on-write
     * list stays consistent even if a callback adds from another thread.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        // Lets the permission request made during CH9347OpenDevice succeed; the refusal test sets
        // it to false.
        UsbLink.grantOnRequest = true;
        UsbLink.attach(chip);
        manager.CH9347LibInit(RuntimeEnvironment.getApplication());
    }

    /** Leaves the shared device filter open to both chips again. */
    @After
    public void stop() throws Exception {
        manager.CH9347SetDeviceFilter(Arrays.asList(new DeviceFilterCondition(0x1A86, 0xE207),
                new DeviceFilterCondition(0x1A86, 0xE209)));
        manager.CH9347LibDeInit();
    }

    /**
     * Opens device index 0 and waits for the asynchronous answer, which carries a success flag and
     * the device name. Removing that answer leaves results empty, so the indexes each test reads
     * afterwards start from 0.
     */
    void open() throws Exception {
        manager.CH9347OpenDevice(0, (success, name) -> results.add(success + " " + name));
        until(() -> results.size() >= 1);
        assertEquals("true /dev/bus/usb/001/002", results.remove(0));
    }

    /**
     * Passes only if the call throws CH9347Exception with exactly this message, so a check that
     * fails for another reason still fails the test.
     */
    static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(CH9347Exception.class, call).getMessage());
    }

    @Test
    public void openedChipTakesDataAndSettings() throws Exception {
        List<String> debug = new CopyOnWriteArrayList<>();
        // The debug sink receives the manager's log lines, one of which names the opened device
        // path.
        manager.setDebug(true, debug::add);
        open();
        assertTrue(debug.contains("Opened /dev/bus/usb/001/002"));
        assertEquals(0, manager.CH9347GetCurrChipType());
        // The read callback gets the bytes and a length, so "[7, 8]2" is Arrays.toString of the
        // two pushed bytes followed by the length 2.
        manager.CH9347RegisterReadDataCallback((data, length) -> results.add(Arrays.toString(data) + length));
        chip.pushUart((byte) 7, (byte) 8);
        until(() -> results.size() >= 1);
        assertEquals("[7, 8]2", results.get(0));
        // A length of 2 on a 3-byte array writes only the first two bytes, as chip.received()
        // shows.
        manager.CH9347WriteDataToDevice(new byte[] {1, 2, 3}, 2);
        assertArrayEquals(new byte[] {1, 2}, chip.received());
        manager.CH9347SetBaudRate(57600);
        assertEquals(57600, chip.baudRate);
        // The device config must be 64 bytes, since 63 is refused in the parameter test. Byte 0 is
        // read back as the device mode, and byte 5 comes back as byte 5 of the vendor data.
        byte[] config = new byte[64];
        config[0] = 2;
        config[5] = 9;
        manager.CH9347SetDevCfg(config);
        assertEquals(2, manager.CH9347GetDeviceMode());
        // These two callbacks are read right after the calls without until(), so they land before
        // the calls return. results then holds the read data at 0, vendor byte 9 at 1 and the
        // DeviceInfo at 2.
        manager.CH9347GetVendorData((success, data) -> results.add(data[5]));
        manager.CH9347GetDeviceInfo((success, info) -> results.add(info));
        assertEquals((byte) 9, results.get(1));
        DeviceInfo info = (DeviceInfo) results.get(2);
        assertEquals("V1.1", info.getVersion());
        assertEquals(2, info.getDevMode());
        // After close, the mode query answers -1 instead of throwing, while SetBaudRate throws.
        manager.CH9347CloseDevice();
        assertEquals(-1, manager.CH9347GetDeviceMode());
        fails("Device not open", () -> manager.CH9347SetBaudRate(9600));
        // Switches debug off so the singleton does not keep this test's sink.
        manager.setDebug(false, null);
    }

    @Test
    public void gpioAndI2cFollowTheChip() throws Exception {
        open();
        // Eight pins, so valid indexes run from 0 to 7; index 8 and -1 are refused in the
        // parameter test.
        assertEquals(8, manager.CH9347QueryGPIOCount());
        // Each callback adds a boolean. The three settings succeed, but driving LOW on pin 3,
        // which is set to PULL_UP rather than OUT, answers false.
        manager.CH9347SetGPIOCfg(1, GPIO_MODE.OUT, results::add);
        manager.CH9347SetGPIOOutput(1, GPIO_VALUE.HIGH, results::add);
        manager.CH9347SetGPIOCfg(3, GPIO_MODE.PULL_UP, results::add);
        manager.CH9347SetGPIOOutput(3, GPIO_VALUE.LOW, results::add);
        assertEquals(Arrays.asList(true, true, true, false), results);
        // Pin 1 reads back the HIGH written above and pin 3 reports PULL_UP. The full list has
        // eight entries with pin 1 as OUT, and JGPIOControl returns the updated list with pin 2
        // now OUT and HIGH; these four land at results 4 to 7.
        manager.CH9347GetGPIOInput(1, (success, value) -> results.add(value));
        manager.CH9347QueryGPIOStatus(3, (success, status) -> results.add(status.getMode()));
        manager.CH9347QueryAllGPIOStatus((success, list) -> results.add(list.get(1).getMode() + " " + list.size()));
        manager.CH9347JGPIOControl(new GPIO_StatusBase(2, GPIO_DIR.OUT, GPIO_VALUE.HIGH),
                (success, list) -> results.add(list.get(2).getDir() + " " + list.get(2).getValue()));
        assertEquals(Arrays.asList(GPIO_VALUE.HIGH, GPIO_MODE.PULL_UP, "OUT 8", "OUT HIGH"), results.subList(4, 8));
        // 0x30 fits the seven valid address bits, while 0xA0, with bit 7 set, and 0 are refused in
        // the parameter test.
        manager.CH9347SetI2CSlaveAddr(0x30);
        manager.CH9347GetI2CSlaveAddr((success, addr) -> results.add(addr));
        assertEquals(0x30, results.get(8));
    }

    @Test
    public void usbConfigAndStringsAreKeptAndReset() throws Exception {
        open();
        // Vid, pid, bcdDevice and max power come back unchanged through the USBConfig getters.
        manager.CH9347SetUSBCfg(0x1234, 0x5678, 0x0200, 250);
        manager.CH9347SetUSBStrDescCfg(USBStrDescConfigType.Product, "Bank");
        manager.CH9347GetUSBCfg((success, config) -> results.add(config));
        manager.CH9347GetUSBStrDescCfg(USBStrDescConfigType.Product, (success, type, value) -> results.add(type + " " + value));
        USBConfig config = (USBConfig) results.get(0);
        assertEquals(Arrays.asList(0x1234, 0x5678, 0x0200, 250),
                Arrays.asList(config.getVid(), config.getPid(), config.getBcdDevice(), config.getMaxPower()));
        assertEquals("Product Bank", results.get(1));
        // Resetting brings the vid back to 0x1A86, the same value paired with both pids in the
        // device filter.
        manager.CH9347ResetAllUSBCfg();
        manager.CH9347GetUSBCfg((success, reset) -> results.add(reset.getVid()));
        assertEquals(0x1A86, results.get(2));
    }

    @Test
    public void detachIsReportedToTheEventListener() throws Exception {
        open();
        manager.CH9347RegisterDeviceEventListener(results::add);
        Application app = RuntimeEnvironment.getApplication();
        // A detach broadcast carrying the chip's UsbDevice makes the listener receive "Device
        // detached", and the device is no longer open, so the chip-type query then throws.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, chip.usbDevice()));
        until(() -> results.size() >= 1);
        assertEquals("Device detached", results.get(0));
        fails("Device not open", manager::CH9347GetCurrChipType);
    }

    @Test
    public void openAnswersFailureWhenPermissionIsRefusedAndSkipsFilteredChips() throws Exception {
        // With permission refused, the open reports failure through its callback with false
        // instead of throwing.
        UsbLink.grantOnRequest = false;
        manager.CH9347OpenDevice(0, (success, name) -> results.add(success));
        until(() -> results.size() >= 1);
        assertEquals(false, results.get(0));
        // A negative index throws at once, without a callback being needed.
        fails("Invalid parameters", () -> manager.CH9347OpenDevice(-1, null));
        // An empty filter list is refused with false. A filter naming only 0xE209 is accepted and
        // hides the attached 0xE207 chip, so index 0 finds no device; stop() restores both pids
        // for the next test.
        assertFalse(manager.CH9347SetDeviceFilter(Collections.emptyList()));
        assertTrue(manager.CH9347SetDeviceFilter(Collections.singletonList(new DeviceFilterCondition(0x1A86, 0xE209))));
        fails("No device found", () -> manager.CH9347OpenDevice(0, null));
    }

    @Test
    public void parametersAreCheckedBeforeTheChip() throws Exception {
        open();
        // Writes are refused for an empty array, a length of 0 and a length above the array size.
        // A 600-byte array with length 513 gets the separate 512-byte limit message instead.
        fails("Invalid parameters", () -> manager.CH9347WriteDataToDevice(new byte[0], 1));
        fails("Invalid parameters", () -> manager.CH9347WriteDataToDevice(new byte[4], 0));
        fails("Invalid parameters", () -> manager.CH9347WriteDataToDevice(new byte[4], 5));
        fails("Data to be written cannot exceed 512 bytes", () -> manager.CH9347WriteDataToDevice(new byte[600], 513));
        fails("Invalid parameters", () -> manager.CH9347SetBaudRate(0));
        fails("Invalid parameters", () -> manager.CH9347SetDevCfg(new byte[63]));
        fails("The range of the index:[0,CH9347QueryGPIOCount]", () -> manager.CH9347SetGPIOCfg(8, GPIO_MODE.OUT, null));
        fails("The range of the index:[0,CH9347QueryGPIOCount]", () -> manager.CH9347GetGPIOInput(-1, null));
        fails("I2C addr valid bit[0,6]", () -> manager.CH9347SetI2CSlaveAddr(0xA0));
        fails("Invalid parameters", () -> manager.CH9347SetI2CSlaveAddr(0));
        fails("Invalid parameters", () -> manager.CH9347SetUSBCfg(0x1A86, 0, 1, 1));
        // Nothing was written and the baud rate is still the chip's starting 9600, so every check
        // threw before any request reached the chip.
        assertEquals(0, chip.received().length);
        assertEquals(9600, chip.baudRate);
    }

    @Test
    public void uninitializedManagerRefusesOrIgnoresCalls() throws Exception {
        // Deinitializes first, then shows three behaviors: the GPIO count throws, the device mode
        // answers -1 and setting the filter answers false.
        manager.CH9347LibDeInit();
        fails("Please initialize the library first", manager::CH9347QueryGPIOCount);
        assertEquals(-1, manager.CH9347GetDeviceMode());
        assertFalse(manager.CH9347SetDeviceFilter(Collections.singletonList(new DeviceFilterCondition(1, 1))));
        // Initializes again so that stop() runs against an initialized library, as it does after
        // every other test.
        manager.CH9347LibInit(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gpioStatusModeFollowsDirectionPullAndLevel() {
        // The mode is derived from direction, enable and value. An input with enable off is
        // PULL_NONE whatever the value, an enabled input maps LOW to PULL_DOWN and HIGH to
        // PULL_UP, and an output reads OUT.
        GPIO_Status status = new GPIO_Status(0);
        status.setDir(GPIO_DIR.IN);
        status.setValue(GPIO_VALUE.HIGH);
        assertEquals(GPIO_MODE.PULL_NONE, status.getMode());
        status.setEnable(true);
        status.setValue(GPIO_VALUE.LOW);
        assertEquals(GPIO_MODE.PULL_DOWN, status.getMode());
        status.setValue(GPIO_VALUE.HIGH);
        assertEquals(GPIO_MODE.PULL_UP, status.getMode());
        status.setDir(GPIO_DIR.OUT);
        status.setValue(GPIO_VALUE.LOW);
        assertEquals(GPIO_MODE.OUT, status.getMode());
    }
}
