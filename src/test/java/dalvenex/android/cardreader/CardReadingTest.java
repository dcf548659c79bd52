/*
 * Runs whole card reads end to end. A scripted Station plays the reader over a Bluetooth or USB
 * shadow, the real BluetoothService decodes its frames, and a local CloudServer answers each read
 * with a verdict; the server holds one event, one course and an entry per card. Each test
 * connects, plays the station's side of the exchange byte for byte, and then checks the toast and
 * the value the server received. Where it matters it also checks the lines written to today's card
 * file. setUp resets the station and starts a fresh server for every test, and tearDown stops the
 * service only if it is still connected.
 */
package dalvenex.android.cardreader;

import static dalvenex.android.cardreader.Station.at;
import static dalvenex.android.cardreader.Station.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;
import dalvenex.android.cardreader.BluetoothService.EConnectionStatus;
import dalvenex.android.cardreader.BluetoothService.EDeviceType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Station.RecordingDevice.class, Station.UsbConnection.class})
public class CardReadingTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private CloudServer server;
	private BluetoothService service;

	@Before
	public void setUp() throws Exception {
		// Clears the Station's state before each test.
		Station.reset();
		// Each entry line links a card number to the bib and name the verdict toast shows, e.g.
		// 12345 shows as (101) Anna Berg; card 4000001 has no entry.
		this.server = Host.startServer("account|club|secret|E1", "event|E1|Spring Sprint",
				"course|E1|M21|31 32 33",
				"entry|E1|12345|101|M21|North OK|Anna Berg",
				"entry|E1|654321|102|M21|North OK|Bo Ek",
				"entry|E1|1000002|103|M21|North OK|Cy Dahl",
				"entry|E1|2000001|104|M21|North OK|Di Falk",
				"entry|E1|6000001|105|M21|North OK|Ed Gran",
				"entry|E1|8000001|106|M21|North OK|Fa Holm",
				"entry|E1|8000002|107|M21|North OK|Gu Ivar",
				"entry|E1|123456|108|M21|North OK|Hi Jon",
				"entry|E1|123457|109|M21|North OK|Ib Kal");
		// This bonded address is the one the tests connect to; unknownAdapterFailsTheStart uses an
		// address that was never bonded.
		Station.bond(ADDRESS);
		this.service = Host.bindService();
	}

	@After
	public void tearDown() {
		// Tests that end disconnected, such as the unknown-adapter one, skip the stop.
		if (this.service.getConnectionStatus() == EConnectionStatus.CONNECTED) {
			this.service.tryStopService();
		}
		this.server.stop();
	}

	// Expected value fragments shared by the SI tests: TIMES covers the start, finish and empty
	// check fields, and PUNCHES the three control punches in the order read.
	private static final String TIMES = "_100000_103000_000000_";
	private static final String PUNCHES = "0031100500000_0032100700000_0033100900000_";

	private void start(EDeviceType aType, String aAddress, int aBaudrate, boolean aIgnoreChecksum) {
		Host.start(this.service, this.server, aType, Arrays.asList(aAddress), aBaudrate, aIgnoreChecksum);
	}

	/** The card value that reached the server for the given card, once the verdict was shown. */
	private String verdict(int aCardNumber, String aToast) throws Exception {
		// Waits for the exact toast first, since a read has surely reached the server only once
		// its verdict is shown; the scan then returns the cardValue of the first read with that
		// number.
		Host.waitFor(() -> ShadowToast.showedToast(aToast));
		synchronized (this.server.reads) {
			for (Map<String, String> read : this.server.reads) {
				if (read.get("cardNumber").equals(Integer.toString(aCardNumber))) {
					return read.get("cardValue");
				}
			}
		}
		// Reached when the toast appeared but no read carries the card number.
		throw new AssertionError("card " + aCardNumber + " did not reach the server");
	}

	private static List<String> cardFile() throws Exception {
		// Today's data file, named with the same prefix, yyyyMMdd stamp and suffix the service
		// uses.
		String name = BluetoothService.DATA_FILE_PRIFIX + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
				+ BluetoothService.DATA_FILE_SUFFIX;
		BufferedReader reader = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().openFileInput(name)));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = reader.readLine()) != null; ) {
			// Drops everything up to the first tab, the write timestamp, so lines start with DATA
			// or RESULT; a line without a tab is kept whole because indexOf gives -1.
			lines.add(line.substring(line.indexOf('\t') + 1));
		}
		reader.close();
		return lines;
	}

	/** Card 5: 128 bytes behind the station code. */
	private static int[] si5(int aCardNumber) {
		// Indexes 0 and 1 stay zero; the 128 card bytes are copied in from index 2.
		int[] data = new int[130];
		int[] card = new int[128];
		// Bytes 4 and 5 hold the number modulo 100000, high byte first, and byte 6 holds the
		// hundred-thousands, with 0 stored as 1: 12345 gives 0x30, 0x39 and 1, while 212345 gives
		// 0x30, 0x39 and 2.
		card[4] = (aCardNumber % 100000) >> 8;
		card[5] = (aCardNumber % 100000) & 0xFF;
		card[6] = aCardNumber / 100000 == 0 ? 1 : aCardNumber / 100000;
		int[] times = {at(10, 0, 0), at(10, 30, 0)};
		// Start and finish times go high byte first into bytes 19 to 22.
		card[19] = times[0] >> 8;
		card[20] = times[0] & 0xFF;
		card[21] = times[1] >> 8;
		card[22] = times[1] & 0xFF;
		card[23] = 4;
		int[] codes = {31, 32, 33};
		// Three-byte punch records from byte 33: the code, then the time high byte and low byte.
		for (int i = 0; i < 3; i++) {
			card[33 + i * 3] = codes[i];
			card[34 + i * 3] = at(10, 5 + i * 2, 0) >> 8;
			card[35 + i * 3] = at(10, 5 + i * 2, 0) & 0xFF;
		}
		System.arraycopy(card, 0, data, 2, 128);
		return data;
	}

	@Test
	public void si5CardIsReadStoredSentAndItsVerdictShown() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		start(EDeviceType.SI, ADDRESS, 38400, false);
		Station station = Station.bluetooth();

		// The first frame the service sends after connecting is checked whole.
		assertArrayEquals(new int[] {0x02, 0xF0, 0x01, 0x4D, 0x6D, 0x0A, 0x03}, station.next());
		station.send(0xF0, 0x00, 0x01, 'M');
		// The service then sends 0x83 with payload 't', 1; after the station's reply, the next
		// frame it sends is 0xF9.
		assertArrayEquals(new int[] {'t', 1}, station.expect(0x83));
		station.send(0x83, 0x00, 0x01, 0x74, 0x01);
		station.expect(0xF9);

		// Card-inserted frame for 12345, whose last two bytes are 0x30 0x39; the service shows the
		// reading toast and asks for the card data with 0xB1.
		station.send(0xE5, 0x00, 0x01, 0x00, 0x01, 0x30, 0x39);
		station.expect(0xB1);
		assertTrue(ShadowToast.showedToast("Reading card : 12345"));
		station.send(0xB1, si5(12345));
		// The service answers the card data with a 0x06 frame.
		station.expect(0x06);

		// The toast carries bib, name, result and the 30-minute run from 10:00:00 to 10:30:00; the
		// value starts with a 14-digit stamp, followed by the time fields, then the start, punch
		// and finish records.
		String value = verdict(12345, "(101) Anna Berg : OK 0:30:00");
		assertTrue(value, value.matches("V2_00012345_005_\\d{14}_100000_103000_000000_0_0_0\\.0_0\\.0/"
				+ "0000100000000_0031100500000_0032100700000_0033100900000_9999103000000"));
		// After the verdict the web view loads the event's monitor page with a show parameter.
		Host.waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.pnlWebView)).getLastLoadedUrl().contains("show="));
		assertEquals("https://127.0.0.1:" + this.server.getPort() + "/cloud/tool/card-reader-monitor.jsp?show=E1-1&eventId=E1",
				shadowOf((WebView) activity.findViewById(R.id.pnlWebView)).getLastLoadedUrl());
		// The DATA line ends with the card number, the device type, the object id and the exact
		// value sent; the RESULT line repeats the object id with bib, name and verdict.
		List<String> lines = cardFile();
		assertTrue(lines.get(0), lines.get(0).startsWith("DATA\t"));
		assertTrue(lines.get(0), lines.get(0).endsWith("\t12345\tSI\tCARD_S12345_37800000\t" + value));
		assertEquals("RESULT\tCARD_S12345_37800000\t101\tAnna Berg\tOK", lines.get(1));

		// The same card again within 5 s is ignored: the next command is for the other card.
		station.send(0xE5, 0x00, 0x01, 0x00, 0x01, 0x30, 0x39);
		station.send(0xE5, 0x00, 0x01, 0x00, 0x02, 0x30, 0x39);
		station.expect(0xB1);
		// Only the first read has reached the server.
		assertEquals(1, this.server.reads.size());
	}

	/** Start 10:00:00, finish 10:30:00, no check, and punches 31, 32, 33 at 10:05, 10:07, 10:09 in 4-byte records. */
	private static int[] image(int aBlocks, int aStart, int aFinish, int aCount, int aPunches) {
		// aBlocks blocks of 128 bytes; the offsets of start, finish, count and punches differ by
		// card type and come from the caller.
		int[] image = new int[aBlocks * 128];
		record(image, aStart, 0, 0, at(10, 0, 0));
		record(image, aFinish, 0, 0, at(10, 30, 0));
		// Three punches are recorded.
		image[aCount] = 3;
		for (int i = 0; i < 3; i++) {
			record(image, aPunches + i * 4, 0, 31 + i, at(10, 5 + i * 2, 0));
		}
		return image;
	}

	/** Card 8 and later: series in the low nibble of byte 24, number in bytes 25 to 27. */
	private static int[] image8(int aBlocks, int aSeries, int aCardNumber, int aPunches) {
		int[] image = image(aBlocks, 12, 16, 22, aPunches);
		// e.g. 8000001 is 0x7A1201, so bytes 25 to 27 become 0x7A, 0x12, 0x01, the same bytes that
		// follow the series in the SI10 test's card-inserted frame.
		image[24] = aSeries;
		image[25] = aCardNumber >> 16;
		image[26] = (aCardNumber >> 8) & 0xFF;
		image[27] = aCardNumber & 0xFF;
		return image;
	}

	/** Answers each block request in turn; returns the blocks asked for. */
	private static List<Integer> sendBlocks(Station aStation, int aCommand, int[] aImage) throws Exception {
		List<Integer> blocks = new ArrayList<Integer>();
		// Reads frames until one of length 1 or less arrives, which ends the exchange; each longer
		// frame must carry aCommand at index 1, and the block number at index 3 is answered from
		// aImage.
		for (int[] frame; (frame = aStation.next()).length > 1; ) {
			assertEquals(aCommand, frame[1]);
			blocks.add(frame[3]);
			aStation.sendBlock(aCommand, aImage, frame[3]);
		}
		return blocks;
	}

	private Station connectSi() throws Exception {
		start(EDeviceType.SI, ADDRESS, 38400, false);
		Station station = Station.bluetooth();
		// Every SI test except the auto-send one uses handshake value 0x01.
		station.handshake(0x01);
		return station;
	}

	@Test
	public void si6CardIsReadBlockByBlock() throws Exception {
		Station station = connectSi();
		// 8 blocks, with start at 24, finish at 20, count at 18 and punches at 768, which is block
		// 6; bytes 11 to 13 hold 654321, which is 0x09FBF1.
		int[] image = image(8, 24, 20, 18, 768);
		image[11] = 0x09;
		image[12] = 0xFB;
		image[13] = 0xF1;
		station.send(0xE6, 0x00, 0x01, 0x00, 0x09, 0xFB, 0xF1);
		// Only blocks 0, 1 and 6 are asked for, the last being the one that holds the punches.
		assertEquals(Arrays.asList(0, 1, 6), sendBlocks(station, 0xE1, image));
		String value = verdict(654321, "(102) Bo Ek : OK 0:30:00");
		assertTrue(value, value.matches("V2_00654321_005_\\d{14}" + TIMES + "0_0_0\\.0_0\\.0/0000100000000_" + PUNCHES + "9999103000000"));
	}

	@Test
	public void si8And9CardsAreReadByTheirSeries() throws Exception {
		Station station = connectSi();
		// Each row gives the series, the card number and the punch offset; every offset fits in
		// two blocks, so only blocks 0 and 1 are asked for.
		int[][] cards = {{1, 1000002, 56}, {2, 2000001, 136}, {4, 4000001, 176}, {6, 6000001, 56}};
		for (int[] card : cards) {
			int[] image = image8(2, card[0], card[1], card[2]);
			if (card[0] == 6) {
				// Series 6: 8-byte records, code in the first byte, time in the sixth and seventh.
				Arrays.fill(image, 56, 80, 0);
				for (int i = 0; i < 3; i++) {
					image[56 + i * 8] = 31 + i;
					image[61 + i * 8] = at(10, 5 + i * 2, 0) >> 8;
					image[62 + i * 8] = at(10, 5 + i * 2, 0) & 0xFF;
				}
			}
			station.send(0xE8, 0x00, 0x01, 0x00, card[1] >> 16, (card[1] >> 8) & 0xFF, card[1] & 0xFF);
			assertEquals(Arrays.asList(0, 1), sendBlocks(station, 0xEF, image));
		}
		String value = verdict(1000002, "(103) Cy Dahl : OK 0:30:00");
		assertTrue(value, value.endsWith("/0000100000000_" + PUNCHES + "9999103000000"));
		assertTrue(verdict(2000001, "(104) Di Falk : OK 0:30:00").endsWith("/0000100000000_" + PUNCHES + "9999103000000"));
		assertTrue(verdict(6000001, "(105) Ed Gran : OK 0:30:00").endsWith("/0000100000000_" + PUNCHES + "9999103000000"));
		// Card 4000001 has no entry: the server answers PENDING and the card is marked sent.
		Host.waitFor(() -> cardFile().contains("RESULT\tCARD_S4000001_37800000\t\t\tPENDING"));
		// The third read is card 4000001, the third card inserted; its punches were decoded even
		// though the server has no entry for it.
		assertTrue(this.server.reads.get(2).get("cardValue").endsWith("/0000100000000_" + PUNCHES + "9999103000000"));
	}

	@Test
	public void si10CardIsReadWithSubSeconds() throws Exception {
		Station station = connectSi();
		// 8 blocks, series 0x0F, and punches at 512, which is block 4.
		int[] image = image8(8, 0x0F, 8000001, 512);
		// The start and finish records carry 0x80 and the values 128 and 64, which the expected
		// value turns into its 500 and 250 fields.
		record(image, 12, 0x80, 128, at(10, 0, 0));
		record(image, 16, 0x80, 64, at(10, 30, 0));
		image[450] = 4;
		for (int i = 0; i < 3; i++) {
			image[177 + i * 2] = 26;
		}
		station.send(0xE8, 0x00, 0x01, 0x0F, 0x7A, 0x12, 0x01);
		// Blocks are asked for in the order 0, 3, 1, 4, with block 4 holding the punches.
		assertEquals(Arrays.asList(0, 3, 1, 4), sendBlocks(station, 0xEF, image));
		String value = verdict(8000001, "(106) Fa Holm : OK 0:30:00");
		assertTrue(value, value.matches("V2_08000001_005_\\d{14}" + TIMES + "500_250_0\\.0_4\\.0/0000100000500_"
				+ "0031100500100_0032100700100_0033100900100_9999103000250"));
	}

	/** A SIAC radio record: code, card number, time, mode, index of size. */
	private static void radio(Station aStation, int aCardNumber, int aCode, int aSeconds, int aMode, int aIndex, int aSize) throws Exception {
		// 0x80 | aCode >> 8 means 0x80 | (aCode >> 8), since the shift binds tighter; the time is
		// split into a second-half-of-day flag and the seconds within the half, high byte first,
		// so 50000 gives 1 and then 6800 as 0x1A, 0x90.
		aStation.send(0xD3, 0x80 | aCode >> 8, aCode & 0xFF, 0x0F, aCardNumber >> 16, (aCardNumber >> 8) & 0xFF, aCardNumber & 0xFF,
				aSeconds >= 43200 ? 1 : 0, (aSeconds % 43200) >> 8, (aSeconds % 43200) & 0xFF, 0, aMode, aIndex, aSize);
	}

	@Test
	public void siacRadioPunchesMakeACardAndStopOnATimeout() throws Exception {
		Station station = connectSi();
		// Mode 3 at index 0 of 5 starts the card, mode 2 records at indexes 1 to 3 are the punches
		// and mode 4 at index 4 is the finish; all five arrive, so the card is complete.
		radio(station, 8000002, 1, at(10, 0, 0), 3, 0, 5);
		for (int i = 0; i < 3; i++) {
			radio(station, 8000002, 31 + i, at(10, 5 + i * 2, 0), 2, i + 1, 5);
		}
		radio(station, 8000002, 2, at(10, 30, 0), 4, 4, 5);
		String value = verdict(8000002, "(107) Gu Ivar : OK 0:30:00");
		assertTrue(value, value.matches("V2_08000002_005_\\d{14}" + TIMES + "0_0_0\\.0_0\\.0/0000100000000_" + PUNCHES + "9999103000000"));

		// A lone record that announces 3 records for a new card never completes, so the service
		// gives up with a timeout toast naming the card.
		radio(station, 8000003, 31, at(11, 0, 0), 2, 0, 3);
		Host.waitFor(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.message_siac_timeout) + " : 8000003"));
	}

	@Test
	public void autoSendModeWarnsAndExtendedProtocolOffIsAnError() throws Exception {
		start(EDeviceType.SI, ADDRESS, 38400, false);
		Station station = Station.bluetooth();
		// Handshake value 0x03 instead of 0x01 brings the auto-send warning.
		station.handshake(0x03);
		String autoSend = RuntimeEnvironment.getApplication().getString(R.string.message_auto_send_mode);
		Host.waitFor(() -> ShadowToast.showedToast(autoSend));

		// Answering 0x83 with 0x00 where the SI5 test sent 0x01 brings the extended-protocol
		// error.
		station.send(0x83, 0x00, 0x01, 0x74, 0x00);
		Host.waitFor(() -> ShadowToast.showedToast("Set extended protocol 'ON'."));
	}

	/** A 217-byte EMIT frame: header with its check byte, five punch records, and the frame's check byte. */
	private static int[] emit(int aCardNumber, int aChecksumError) {
		// Bytes 0 and 1 are 0xFF, bytes 2 to 4 hold the card number low byte first, and bytes 6
		// and 7 are fixed at 10 and 15.
		int[] frame = new int[217];
		frame[0] = 0xFF;
		frame[1] = 0xFF;
		frame[2] = aCardNumber & 0xFF;
		frame[3] = (aCardNumber >> 8) & 0xFF;
		frame[4] = aCardNumber >> 16;
		frame[6] = 10;
		frame[7] = 15;
		int sum = 0;
		for (int i = 2; i < 9; i++) {
			sum += frame[i];
		}
		// Makes bytes 2 to 9 sum to a multiple of 256: for 123456, bytes 2 to 8 are 64, 226, 1, 0,
		// 10, 15, 0, which sum to 316, so byte 9 is 256 - 60 = 196 and the total is 512.
		frame[9] = (256 - sum % 256) % 256;
		// Code and time pairs, three bytes each from byte 10, with the time low byte first; the
		// rest of the frame stays zero.
		int[][] punches = {{0, 0}, {31, 300}, {32, 420}, {33, 540}, {250, 1800}};
		for (int i = 0; i < punches.length; i++) {
			frame[10 + i * 3] = punches[i][0];
			frame[11 + i * 3] = punches[i][1] & 0xFF;
			frame[12 + i * 3] = punches[i][1] >> 8;
		}
		sum = 0;
		for (int i = 0; i < 216; i++) {
			sum += frame[i];
		}
		// Byte 216 makes all 217 bytes sum to a multiple of 256; aChecksumError is added on top,
		// so 1 leaves the sum off by one and the frame fails the check.
		frame[216] = ((256 - sum % 256) + aChecksumError) % 256;
		return frame;
	}

	// String.format fills in the card number; 0[.,]00 accepts either a dot or a comma.
	private static final String EMIT_VALUE = "\\d{14}_ _00%d_201510_0[.,]00/mk2emd/000000000_031000500_032000700_033000900_250003000";

	@Test
	public void emitFrameIsReadOnlyWithAGoodChecksum() throws Exception {
		start(EDeviceType.EMIT, ADDRESS, 38400, false);
		Station station = Station.bluetooth();
		// The bad-checksum card still shows its reading toast but is not sent; the single server
		// read after the good card shows it was dropped.
		station.sendEmit(emit(123457, 1));
		Host.waitFor(() -> ShadowToast.showedToast("Reading card : 123457"));
		station.sendEmit(emit(123456, 0));
		String value = verdict(123456, "(108) Hi Jon : OK 0:30:00");
		assertTrue(value, value.matches(String.format(EMIT_VALUE, 123456)));
		assertEquals(1, this.server.reads.size());
	}

	@Test
	public void emitIgnoreChecksumModeReadsAFrameWithABadChecksum() throws Exception {
		// With aIgnoreChecksum true, the same off-by-one frame is read and sent.
		start(EDeviceType.EMIT, ADDRESS, 38400, true);
		Station.bluetooth().sendEmit(emit(123457, 1));
		String value = verdict(123457, "(109) Ib Kal : OK 0:30:00");
		assertTrue(value, value.matches(String.format(EMIT_VALUE, 123457)));
	}

	@Test
	public void lostSessionLogsInAgainAndHttpErrorIsShown() throws Exception {
		Station station = connectSi();
		// With its sessions cleared the server no longer knows the app's login; the test expects
		// two reads for one card and one session afterwards.
		this.server.sessions.clear();
		station.send(0xE5, 0x00, 0x01, 0x00, 0x01, 0x30, 0x39);
		station.expect(0xB1);
		station.send(0xB1, si5(12345));
		station.expect(0x06);
		verdict(12345, "(101) Anna Berg : OK 0:30:00");
		assertEquals(2, this.server.reads.size());
		assertEquals(1, this.server.sessions.size());

		// Nothing listens on port 1 of localhost, so the next send fails with the HTTP error
		// toast; the card is still written to the file, as its third line after the first card's
		// DATA and RESULT lines.
		this.service.setServerDomain("127.0.0.1:1");
		station.send(0xE5, 0x00, 0x01, 0x00, 0x02, 0x30, 0x39);
		station.expect(0xB1);
		station.send(0xB1, si5(212345));
		String httpError = RuntimeEnvironment.getApplication().getString(R.string.message_http_error);
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(httpError));
		assertTrue(cardFile().get(2).contains("\t212345\tSI\t"));
	}

	@Test
	public void unknownAdapterFailsTheStart() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The address was never bonded, so no socket is opened and the service stays disconnected.
		start(EDeviceType.SI, "AA:BB:CC:DD:EE:FF", 38400, false);
		Host.waitFor(() -> ShadowToast.showedToast("Socket is null : AA:BB:CC:DD:EE:FF"));
		assertEquals(EConnectionStatus.DISCONNECTED, this.service.getConnectionStatus());
	}

	@Test
	public void stationThatStopsTalkingRaisesAnErrorAndTheServiceReconnects() throws Exception {
		start(EDeviceType.SI, ADDRESS, 38400, false);
		Station station = Station.bluetooth();
		// Waits for the service's opening 0xF0 command.
		station.expect(0xF0);
		// The station answers once and is gone: its end of the stream dies with it.
		Thread gone = new Thread(() -> {
			try {
				station.send(0xF0, 0x00, 0x01, 'M');
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		gone.start();
		// join() makes sure the writing thread has ended before the test starts waiting.
		gone.join();
		// The socket's pipe says "Write end dead", or "Pipe broken" when the read was already waiting.
		Host.waitFor(() -> ShadowToast.showedToast("Write end dead") || ShadowToast.showedToast("Pipe broken"));
		// A fresh Station.bluetooth() receives the 0xF0 of the new connection, and the service
		// reports CONNECTED again.
		Station.bluetooth().expect(0xF0);
		assertEquals(EConnectionStatus.CONNECTED, this.service.getConnectionStatus());
	}

	@Test
	public void usbStationIsReadAtTheChosenBaudRate() throws Exception {
		Station.attachUsb("/dev/bus/usb/001/002", true);

		start(EDeviceType.SI, "/dev/bus/usb/001/002", 4800, false);
		Station station = Station.usb();
		station.handshake(0x01);
		// The line coding the app set on the USB connection is compared byte for byte with the
		// 4800 choice.
		assertArrayEquals(new byte[] {(byte) 0xC0, 0x12, 0, 0, 0, 0, 8}, Station.UsbConnection.lineCoding);
		station.send(0xE5, 0x00, 0x01, 0x00, 0x01, 0x30, 0x39);
		station.expect(0xB1);
		station.send(0xB1, si5(12345));
		station.expect(0x06);
		verdict(12345, "(101) Anna Berg : OK 0:30:00");
	}
}
