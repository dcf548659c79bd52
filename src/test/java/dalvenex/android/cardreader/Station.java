package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays a station (SI or EMIT) on the other end of the service's Bluetooth socket or USB port.
 * The two shadows are the host's part: one records the socket that the real
 * createInsecureRfcommSocketToServiceRecord returns, the other answers bulk reads on the USB IN
 * endpoint with the station's bytes.
 */
public class Station {

	@Implements(BluetoothDevice.class)
	public static class RecordingDevice extends ShadowBluetoothDevice {
		static final LinkedBlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<BluetoothSocket>();
		@RealObject
		BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID aUuid) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, this.realDevice).createInsecureRfcommSocketToServiceRecord(aUuid);
			sockets.add(socket);
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID aUuid);
	}

	@Implements(UsbDeviceConnection.class)
	public static class UsbConnection extends ShadowUsbDeviceConnection {
		static final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
		static final LinkedBlockingQueue<UsbConnection> opened = new LinkedBlockingQueue<UsbConnection>();
		static volatile byte[] lineCoding;

		@Implementation
		protected boolean claimInterface(UsbInterface aInterface, boolean aForce) {
			boolean claimed = super.claimInterface(aInterface, aForce);
			opened.add(this);
			return claimed;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint aEndpoint, byte[] aBuffer, int aOffset, int aLength, int aTimeout) {
			if (aEndpoint.getDirection() != UsbConstants.USB_DIR_IN) {
				return super.bulkTransfer(aEndpoint, aBuffer, aOffset, aLength, aTimeout);
			}
			try {
				byte[] data = incoming.poll(aTimeout, TimeUnit.MILLISECONDS);
				if (data == null) {
					return -1;
				}
				System.arraycopy(data, 0, aBuffer, aOffset, data.length);
				return data.length;
			} catch (InterruptedException e) {
				return -1;
			}
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint aEndpoint, byte[] aBuffer, int aLength, int aTimeout) {
			return bulkTransfer(aEndpoint, aBuffer, 0, aLength, aTimeout);
		}

		@Implementation
		protected int controlTransfer(int aRequestType, int aRequest, int aValue, int aIndex, byte[] aBuffer, int aLength, int aTimeout) {
			lineCoding = aBuffer.clone();
			return aLength;
		}
	}

	/** Enables the Bluetooth adapter with one bonded station, named "Station". */
	public static void bond(String aAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(aAddress);
		shadowOf(device).setName("Station");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	/** Attaches a CDC serial device: a control interface and a data interface with bulk IN and OUT. */
	public static UsbDevice attachUsb(String aName, boolean aPermitted) {
		UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[0]);
		UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] {control, data});
		UsbDevice device = new UsbDevice.Builder(aName, 0x10C4, 0x800A, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String aPackageName) {
						return "1";
					}
				});
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, aPermitted);
		return device;
	}

	public static void reset() {
		RecordingDevice.sockets.clear();
		UsbConnection.incoming.clear();
		UsbConnection.opened.clear();
		UsbConnection.lineCoding = null;
	}

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final boolean usb;

	private Station(InputStream aFromApp, OutputStream aToApp, boolean aUsb) {
		this.fromApp = aFromApp;
		this.toApp = aToApp;
		this.usb = aUsb;
	}

	/** The station behind the next socket that the service opens. */
	public static Station bluetooth() throws Exception {
		Host.waitFor(() -> !RecordingDevice.sockets.isEmpty());
		ShadowBluetoothSocket socket = Shadow.extract(RecordingDevice.sockets.poll());
		return new Station(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), false);
	}

	/** The station behind the next USB connection whose interface the service claims. */
	public static Station usb() throws Exception {
		Host.waitFor(() -> !UsbConnection.opened.isEmpty());
		return new Station(UsbConnection.opened.poll().getOutgoingDataStream(), null, true);
	}

	public void write(byte[] aBytes) throws IOException {
		if (this.usb) {
			UsbConnection.incoming.add(aBytes);
		} else {
			this.toApp.write(aBytes);
			this.toApp.flush();
		}
	}

	/** Sends an SI frame: 02, command, length, data, CRC, 03. */
	public void send(int aCommand, int... aData) throws IOException {
		byte[] data = new byte[aData.length];
		for (int i = 0; i < aData.length; i++) {
			data[i] = (byte) aData[i];
		}
		write(SportIdentUtility.getSIExtendedCommand((byte) aCommand, data, false));
	}

	/** Sends an EMIT frame, XORed with 0xDF as the station does. */
	public void sendEmit(int[] aFrame) throws IOException {
		byte[] bytes = new byte[aFrame.length];
		for (int i = 0; i < aFrame.length; i++) {
			bytes[i] = (byte) (aFrame[i] ^ 0xDF);
		}
		write(bytes);
	}

	/** The next command from the app (0x06 for an ACK), with its frame's bytes. */
	public int[] next() throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (this.fromApp.available() == 0) {
				Host.waitFor(() -> true);
				Thread.sleep(10);
				continue;
			}
			int b = this.fromApp.read();
			if (frame.size() == 0 && b == 0x06) {
				return new int[] {0x06};
			}
			if ((frame.size() == 0 && b != 0x02) || (frame.size() == 1 && b == 0x02)) {
				continue;
			}
			frame.write(b);
			byte[] bytes = frame.toByteArray();
			if (bytes.length >= 3 && bytes.length == (bytes[2] & 0xFF) + 6) {
				int[] ret = new int[bytes.length];
				for (int i = 0; i < bytes.length; i++) {
					ret[i] = bytes[i] & 0xFF;
				}
				return ret;
			}
		}
		fail("no command from the app");
		return null;
	}

	/** Reads the app's next command, which must be aCommand, and returns its data bytes. */
	public int[] expect(int aCommand) throws Exception {
		int[] frame = next();
		assertEquals(Integer.toHexString(aCommand), Integer.toHexString(frame.length == 1 ? frame[0] : frame[1]));
		return frame.length == 1 ? new int[0] : Arrays.copyOfRange(frame, 3, frame.length - 3);
	}

	/** MS mode, protocol config with the given CPC byte, and the beep when extended. */
	public void handshake(int aCpc) throws Exception {
		expect(0xF0);
		send(0xF0, 0x00, 0x01, 'M');
		assertEquals('t', expect(0x83)[0]);
		send(0x83, 0x00, 0x01, 0x74, aCpc);
		if ((aCpc & 1) == 1) {
			expect(0xF9);
		}
	}

	/** Sends block aBlock of a card image: station code, block number, 128 bytes. */
	public void sendBlock(int aCommand, int[] aImage, int aBlock) throws IOException {
		int[] data = new int[131];
		data[1] = 1;
		data[2] = aBlock;
		System.arraycopy(aImage, aBlock * 128, data, 3, 128);
		send(aCommand, data);
	}

	/** A 4-byte SI punch record: flags (bit 0 afternoon, bit 7 sub-second valid), sub-second, seconds. */
	public static void record(int[] aImage, int aPos, int aFlags, int aSubSecond, int aSeconds) {
		aImage[aPos] = aFlags | (aSeconds >= 43200 ? 1 : 0);
		aImage[aPos + 1] = aSubSecond;
		aImage[aPos + 2] = (aSeconds % 43200) >> 8;
		aImage[aPos + 3] = (aSeconds % 43200) & 0xFF;
	}

	/** Seconds of the day. */
	public static int at(int aHour, int aMinute, int aSecond) {
		return aHour * 3600 + aMinute * 60 + aSecond;
	}
}
