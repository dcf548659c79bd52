/*
 * Turns raw card memory blocks for several card layouts, or radio punch records, into a card
 * number, read date, start, finish and check times, and parallel arrays of control codes and punch
 * times in milliseconds of the day. Each public setter fills these fields and then calls
 * adjustPunchList, which puts a start entry (code 0) before the punches and a finish entry (code
 * 9999) after them. toCardValue and buildObjectId read only that combined list, so one setter must
 * run before either of them; until then punchCode is null.
 */
package dalvenex.android.cardreader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import alnevel.util.Pair;

public class SiCardData {
    /**
     * Control code that adjustPunchList gives the finish entry; the start entry gets 0.
     */
    private static final int FINISH_UNIT_CONTROL_CODE = 9999;

    private int cardNumber;
    private Date readDate;
    private float hardwareVersion;
    private float softwareVersion;
    /**
     * Parallel to punchTime, index for index; after a setter both include the start and finish
     * entries.
     */
    private int[] punchCode;
    /**
     * An entry may be null, which happens for card 5 punches past the thirtieth.
     */
    private Long[] punchTime;
    private Long startPunchTime;
    private Long finishPunchTime;
    private Long checkPunchTime;

    /**
     * Copies 128 bytes from offset 5 of the input, so aArray needs at least 133 entries. Times on
     * this layout carry no half-day flag, so the later correction steps infer afternoon times.
     */
    public void setSiCard5Data(Date aReadDate, int[] aArray) {
        int[] array = new int[128];
        for (int i = 0; i < 128; i++) {
            array[i] = aArray[i + 5];
        }

        this.readDate = aReadDate;

        // カード番号
        if (array[6] == 1) {
            array[6] = 0;
        }
        // Example: bytes 6, 4 and 5 of 2, 0x12 and 0x34 give 200000 + 4660 = 204660; a byte 6 of 1
        // adds nothing.
        this.cardNumber = array[6] * 100000 + array[4] * 256 + array[5];

        // スタート時刻
        if (array[19] != 0xEE) {
            // A high byte of 0xEE leaves the start time null, and the same holds for the finish
            // below.
            this.startPunchTime = (array[19] * 256 + array[20]) * 1000L;
        }

        // ゴール時刻
        if (array[21] != 0xEE) {
            this.finishPunchTime = (array[21] * 256 + array[22]) * 1000L;
        }

        // パンチリスト
        int punchListSize = array[23] - 1;
        List<Pair<Integer, Long>> punchList = new ArrayList<Pair<Integer, Long>>(punchListSize);

        for (int i = 0; i < punchListSize; i++) {
            int pos;

            // Records are 3 bytes (code, time high, time low) in groups of five, and each group
            // starts one byte later. Punch 0 is at 33 and punch 5 at 49, skipping 48. From punch
            // 30 on, only a code is read, at the skipped bytes 32, 48 and so on, and its time
            // stays null.
            if (i >= 0 && i <= 4) {
                pos = i * 3 + 33;
            } else if (i >= 5 && i <= 9) {
                pos = i * 3 + 34;
            } else if (i >= 10 && i <= 14) {
                pos = i * 3 + 35;
            } else if (i >= 15 && i <= 19) {
                pos = i * 3 + 36;
            } else if (i >= 20 && i <= 24) {
                pos = i * 3 + 37;
            } else if (i >= 25 && i <= 29) {
                pos = i * 3 + 38;
            } else {
                pos = -1;
            }

            if (pos != -1) {
                punchList.add(new Pair<Integer, Long>(array[pos],
                        (array[pos + 1] * 256 + array[pos + 2]) * 1000L));
            } else {
                punchList.add(new Pair<Integer, Long>(array[(i - 29) * 16 + 16], null));
            }
        }
        this.punchCode = new int[punchList.size()];
        this.punchTime = new Long[punchList.size()];
        for (int i = 0; i < punchList.size(); i++) {
            this.punchCode[i] = punchList.get(i).getOne();
            this.punchTime[i] = punchList.get(i).getTwo();
        }

        // 時刻の補正
        long addHour = 0;
        // Holds the raw time of the previous punch, so each comparison is between uncorrected
        // times.
        Long lastPunchTime = this.startPunchTime;

        // スタート
        if (this.startPunchTime != null) {
            if (this.startPunchTime < 5 * 60 * 60 * 1000) {
                addHour = 12 * 60 * 60 * 1000;
            }
            this.startPunchTime = this.startPunchTime + addHour;
        }

        // パンチ
        for (int i = 0; i < this.punchTime.length; i++) {
            if (this.punchTime[i] != null) {
                // With no start time, the first timed punch picks the offset by the same 5-hour
                // rule.
                if (lastPunchTime == null) {
                    if (this.punchTime[i] < 5 * 60 * 60 * 1000) {
                        addHour = 12 * 60 * 60 * 1000;
                    }
                } else {
                    // 連続したPunchの時間が上昇してこない場合（lastPunch > punch）、
                    // 前のPunchから1時間以上前の時刻の場合のみ補正する
                    if (lastPunchTime > this.punchTime[i]) {
                        if ((lastPunchTime - this.punchTime[i]) >= 60 * 60 * 1000) {
                            addHour += 12 * 60 * 60 * 1000;
                        }
                    }
                }

                lastPunchTime = this.punchTime[i];
                this.punchTime[i] = this.punchTime[i] + addHour;
            }
        }

        // ゴール
        if (this.finishPunchTime != null) {
            if (lastPunchTime == null) {
                if (this.finishPunchTime < 5 * 60 * 60 * 1000) {
                    addHour = 12 * 60 * 60 * 1000;
                }
            } else {
                // 連続したPunchの時間が上昇してこない場合（lastPunch > punch）、
                // 前のPunchから1時間以上前の時刻の場合のみ補正する
                if (lastPunchTime > this.finishPunchTime) {
                    if ((lastPunchTime - this.finishPunchTime) >= 60 * 60 * 1000) {
                        addHour += 12 * 60 * 60 * 1000;
                    }
                }
            }

            this.finishPunchTime = this.finishPunchTime + addHour;
        }

        this.adjustPunchList();
    }

    /**
     * Merges 8 blocks into 1024 bytes. The card number is the 4 big-endian bytes 10 to 13. Unlike
     * the start and finish, the check time takes no milliseconds.
     */
    public void setSiCard6Data(Date aReadDate, Map<Integer, int[]> aArrayMap) {
        int[] array = this.toSingleArray(aArrayMap, 8);

        this.readDate = aReadDate;

        // カード番号
        this.cardNumber = ((array[10] * 256 + array[11]) * 256 + array[12]) * 256 + array[13];

        // スタート、ゴール、チェック
        this.startPunchTime = this.getPunchTime(array, 24, true);
        this.finishPunchTime = this.getPunchTime(array, 20, true);
        this.checkPunchTime = this.getPunchTime(array, 28, false);

        // パンチリスト
        int punchListSize = array[18];
        List<Pair<Integer, Long>> punchList = new ArrayList<Pair<Integer, Long>>(punchListSize);

        for (int i = 0; i < punchListSize; i++) {
            int pos;

            // 0-63：0x300-0x3FC, 64-：0x000-
            if (i < 64) {
                pos = 768 + i * 4;
            } else {
                pos = i * 4;
            }

            // Bits 6 and 7 of the first byte, times 4, become bits 8 and 9 of the code. For
            // example, 0x40 and 0x2C give 256 + 44 = 300. Bit 0 of the same byte adds 12 hours.
            int controlCode = (array[pos] & 0xC0) * 4 + array[pos + 1];
            long controlTime = (array[pos + 2] * 256 + array[pos + 3]) * 1000;

            if ((array[pos] & 0x01) == 1) {
                controlTime += 12 * 60 * 60 * 1000;
            }

            punchList.add(new Pair<Integer, Long>(controlCode, controlTime));
        }
        this.punchCode = new int[punchList.size()];
        this.punchTime = new Long[punchList.size()];
        for (int i = 0; i < punchList.size(); i++) {
            this.punchCode[i] = punchList.get(i).getOne();
            this.punchTime[i] = punchList.get(i).getTwo();
        }

        this.adjustPunchList();
    }

    /**
     * Merges 2 blocks into 256 bytes. The low nibble of byte 24 picks the record layout, and the
     * card number is the 3 bytes 25 to 27.
     */
    public void setSiCard8Data(Date aReadDate, Map<Integer, int[]> aArrayMap) {
        int[] array = this.toSingleArray(aArrayMap, 2);
        int cardSeries;
        int controlCode;
        long controlTime;

        this.readDate = aReadDate;

        // カードシリーズ
        cardSeries = array[24] & 0x0F;

        // カード番号
        this.cardNumber = ((array[25] * 256 + array[26]) * 256 + array[27]);

        // スタート、ゴール、チェック
        this.startPunchTime = this.getPunchTime(array, 12, true);
        this.finishPunchTime = this.getPunchTime(array, 16, true);
        this.checkPunchTime = this.getPunchTime(array, 8, false);

        // パンチリスト
        int punchListSize = array[22];
        List<Pair<Integer, Long>> punchList = new ArrayList<Pair<Integer, Long>>(punchListSize);

        // Series 6 uses 8-byte records from offset 56, with the code in byte 0, the half-day bit
        // in byte 4 and the time in bytes 5 and 6. Series 1, 2 and 4 use the 4-byte record format
        // from offsets 56, 136 and 176.
        if (cardSeries == 6) {
            for (int i = 0; i < punchListSize; i++) {
                int pos = 56 + i * 8;

                controlCode = array[pos];
                controlTime = (array[pos + 5] * 256 + array[pos + 6]) * 1000;

                if ((array[pos + 4] & 0x01) == 1) {
                    controlTime += 12 * 60 * 60 * 1000;
                }

                punchList.add(new Pair<Integer, Long>(controlCode, controlTime));
            }

        } else {
            for (int i = 0; i < punchListSize; i++) {
                int pos = 0;

                switch(cardSeries) {
                    case 1:
                        pos = 56 + i * 4;
                        break;
                    case 2:
                        pos = 136 + i * 4;
                        break;
                    case 4:
                        pos = 176 + i * 4;
                        break;
                }

                controlCode = (array[pos] & 0xC0) * 4 + array[pos + 1];
                controlTime = (array[pos + 2] * 256 + array[pos + 3]) * 1000;

                if ((array[pos] & 0x01) == 1) {
                    controlTime += 12 * 60 * 60 * 1000;
                }

                punchList.add(new Pair<Integer, Long>(controlCode, controlTime));
            }
        }
        this.punchCode = new int[punchList.size()];
        this.punchTime = new Long[punchList.size()];
        for (int i = 0; i < punchList.size(); i++) {
            this.punchCode[i] = punchList.get(i).getOne();
            this.punchTime[i] = punchList.get(i).getTwo();
        }

        this.adjustPunchList();
    }

    /**
     * Merges 8 blocks. The number and the start, finish and check times are read as on card 8, and
     * the punch records start at 512.
     */
    public void setSiCard10Data(Date aReadDate, Map<Integer, int[]> aArrayMap) {
        int[] array = this.toSingleArray(aArrayMap, 8);

        this.readDate = aReadDate;

        // カード番号
        this.cardNumber = ((array[25] * 256 + array[26]) * 256 + array[27]);

        // スタート、ゴール、チェック
        this.startPunchTime = this.getPunchTime(array, 12, true);
        this.finishPunchTime = this.getPunchTime(array, 16, true);
        this.checkPunchTime = this.getPunchTime(array, 8, false);

        // version
        if (this.cardNumber >= 7000000 && this.cardNumber <= 7999999
                || this.cardNumber >= 9000000 && this.cardNumber <= 9999999) {
            this.hardwareVersion = 0.0f;
            this.softwareVersion = 0.0f;
        } else {
            this.hardwareVersion = (float)(array[448]
                    + array[449] / (array[449] < 10 ? 10.0 : 100.0));
            this.softwareVersion = (float)(array[450]
                    + array[451] / (array[451] < 10 ? 10.0 : 100.0));
        }

        // パンチリスト
        int punchListSize = array[22];
        List<Pair<Integer, Long>> punchList = new ArrayList<Pair<Integer, Long>>(punchListSize);

        for (int i = 0; i < punchListSize; i++) {
            int pos = 512 + i * 4;
            int controlCode = (array[pos] & 0xC0) * 4 + array[pos + 1];
            long controlTimeLong = (array[pos + 2] * 256 + array[pos + 3]) * 1000;

            if ((array[pos] & 0x01) == 1) {
                controlTimeLong += 12 * 60 * 60 * 1000;
            }
            // Only with software version 4 or later does each punch get milliseconds, read from
            // byte 177 + 2i.
            if (this.softwareVersion >= 4) {
                controlTimeLong += getMilliSec(array[177 + i * 2]);
            }
            punchList.add(new Pair<Integer, Long>(controlCode, controlTimeLong));
        }
        this.punchCode = new int[punchList.size()];
        this.punchTime = new Long[punchList.size()];
        for (int i = 0; i < punchList.size(); i++) {
            this.punchCode[i] = punchList.get(i).getOne();
            this.punchTime[i] = punchList.get(i).getTwo();
        }

        this.adjustPunchList();
    }

    /**
     * 複数ブロックのデータを1つのデータにまとめる
     *
     * @param aArrayMap ブロック番号をキー、ブロックのデータを値としたMap
     * @param aBlockSize ブロック数
     *
     * @return 1ブロック目を先頭としたデータ
     */
    private int[] toSingleArray(Map<Integer, int[]> aArrayMap, int aBlockSize) {
        int[] array = new int[aBlockSize * 128];

        for (int blockIndex = 0; blockIndex < aBlockSize; blockIndex++) {
            int[] block = aArrayMap.get(blockIndex);
            if (block != null) {
                for (int i = 0; i < 128; i++) {
                    array[blockIndex * 128 + i] = block[i + 6];
                }
            }
        }

        return array;
    }

    /**
     * Reads four bytes at the offset: a flag byte, a sub-second byte and the time in seconds, high
     * byte then low byte. Returns null when the high byte is 0xEE. Example: 0x81, 0x80, 0x01, 0x00
     * gives 256,000 + 43,200,000 (bit 0) + 500 (bit 7 with useMilliSec) = 43,456,500.
     */
    private Long getPunchTime(int[] array, int aFirstBytePos, boolean useMilliSec) {
        Long ret = null;

        if (array[aFirstBytePos + 2] != 0xEE) {
            ret = (array[aFirstBytePos + 2] * 256 + array[aFirstBytePos + 3]) * 1000L;
            if ((array[aFirstBytePos] & 0x01) == 1) {
                ret += 12 * 60 * 60 * 1000;
            }
            if (useMilliSec && (array[aFirstBytePos] & 0x80) == 0x80) {
                ret += getMilliSec(array[aFirstBytePos + 1]);
            }
        }

        return ret;
    }

    /**
     * Scales a byte in 1/256 s steps down to whole hundredths and returns tens of milliseconds,
     * capped at 990. 128 gives 500 and 255 gives 990.
     */
    private int getMilliSec(int aValue) {
        int milliSec = (int)Math.floor(aValue * 100.0 / 256.0) * 10;
        if (milliSec >= 1000) {
            milliSec = 990;
        }
        return milliSec;
    }

    /**
     * For each of recordSize records: time in bytes 10 and 11, bit 0 of byte 9 adds 43,200 s, and
     * byte 12 adds milliseconds as in getMilliSec. The low 5 bits of byte 13 select punch (2, 18),
     * start (3, 19), finish (4, 20) or check (10), and other modes are ignored. A later start,
     * finish or check record overwrites an earlier one.
     */
    public void setSiacRadioData(BluetoothService.SiacRadioReceivedData aReceivedData) {
        int[] array;
        int controlCode;
        long punchTime;
        int milliSec;
        int mode;

        this.cardNumber = aReceivedData.cardNumber;
        this.readDate = aReceivedData.readLastDate;

        // version
        this.hardwareVersion = 0f;
        this.softwareVersion = 0f;

        // スタート、ゴール、チェック
        this.startPunchTime = null;
        this.finishPunchTime = null;
        this.checkPunchTime = null;

        // パンチリスト
        List<Pair<Integer, Long>> punchList;
        punchList = new ArrayList<Pair<Integer, Long>>();

        for(int i = 0; i < aReceivedData.recordSize; i++) {
            array = aReceivedData.recordList.get(i);
            punchTime = (array[10] * 256 + array[11] + array[9] % 2 * 43200) * 1000;
            milliSec = (int)Math.floor(array[12] * 100.0 / 256.0) * 10;
            if (milliSec >= 1000) {
                milliSec = 990;
            }
            punchTime += milliSec;
            mode = (array[13] & 0x1F);
            switch (mode) {
                case 2:
                case 18:
                    // Bit 0 of byte 3 becomes bit 8 of the code, so 1 and 44 give 300.
                    controlCode = array[4] + array[3] % 2 * 256;
                    punchList.add(new Pair<Integer, Long>(controlCode, punchTime));
                    break;
                case 3:
                case 19:
                    this.startPunchTime = punchTime;
                    break;
                case 4:
                case 20:
                    this.finishPunchTime = punchTime;
                    break;
                case 10:
                    this.checkPunchTime = punchTime;
                    break;
                default:
                    break;
            }
        }

        this.punchCode = new int[punchList.size()];
        this.punchTime = new Long[punchList.size()];
        for (int i = 0; i < punchList.size(); i++) {
            this.punchCode[i] = punchList.get(i).getOne().intValue();
            this.punchTime[i] = punchList.get(i).getTwo();
        }

        this.adjustPunchList();
    }

    /**
     * パンチリストの頭と最後に、Start、Finishをパンチ
     * Start、Finishがnullの場合はパンチしない
     */
    private void adjustPunchList() {
        int punchListSize = this.punchCode.length
                + (this.startPunchTime == null ? 0 : 1)
                + (this.finishPunchTime == null ? 0 : 1);
        int[] newPunchCode = new int[punchListSize];
        Long[] newPunchTime = new Long[punchListSize];
        int index = 0;

        // 先頭にstartPunchTimeを入れる
        if (startPunchTime != null) {
            newPunchCode[index] = 0;
            newPunchTime[index] = startPunchTime;
            index++;
        }

        // パンチを追加
        for (int i = 0; i < this.punchCode.length; i++) {
            newPunchCode[index] = this.punchCode[i];
            newPunchTime[index] = this.punchTime[i];
            index++;
        }

        // 最後にfinishPunchTimeを入れる
        if (finishPunchTime != null) {
            newPunchCode[index] = FINISH_UNIT_CONTROL_CODE;
            newPunchTime[index] = finishPunchTime;
            index++;
        }

        this.punchCode = newPunchCode;
        this.punchTime = newPunchTime;
    }

    /**
     * The header is V2, an 8-digit card number, the entry count including start and finish, the
     * read date, the start, finish and check times as HHmmss, the start and finish milliseconds,
     * and the two versions, joined by "_" and ended by "/". readDate must be set. Each entry
     * follows as a 4-digit code, HHmmss and 3-digit milliseconds, so code 31 at 43,456,500 gives
     * 0031120416500. A null time prints zeros.
     */
    public String toCardValue() {
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.US);
        int listSize = this.punchCode.length;

        builder.append("V" + "2");    // Version
        builder.append("_" + String.format("%08d", this.cardNumber)); // CardNumber
        builder.append("_" + String.format("%03d", listSize));    // PunchSize
        builder.append("_" + dateFormat.format(this.readDate));
        builder.append("_" + this.toTimeString(this.startPunchTime));
        builder.append("_" + this.toTimeString(this.finishPunchTime));
        builder.append("_" + this.toTimeString(this.checkPunchTime));
        builder.append("_" + Integer.toString(this.startPunchTime == null ? 0 : (int)(this.startPunchTime % 1000)));
        builder.append("_" + Integer.toString(this.finishPunchTime == null ? 0 : (int)(this.finishPunchTime % 1000)));
        builder.append("_" + Float.toString(this.hardwareVersion));
        builder.append("_" + Float.toString(this.softwareVersion));
        builder.append("/");

        for (int i = 0; i < listSize; i++) {
            if (i != 0) {
                builder.append("_");
            }
            builder.append(String.format("%04d", this.punchCode[i]));
            builder.append(this.toTimeString(this.punchTime[i]));
            builder.append(String.format("%03d", this.punchTime[i] == null? 0 : this.punchTime[i].intValue() % 1000));
        }

        return builder.toString();
    }

    /**
     * Adds the last entry's time in milliseconds, which is the finish when one is set. Card 204660
     * finishing at 43,456,500 gives CARD_S204660_43456500.
     */
    public String buildObjectId() {
        if (this.punchCode.length == 0) {
            return "CARD_S" + Integer.toString(this.cardNumber);
        }
        // 最後のパンチ時刻をIDに含める
        Long lastPunchTime = this.punchTime[this.punchTime.length - 1];
        return "CARD_S" + Integer.toString(this.cardNumber) + "_"
                + Integer.toString(lastPunchTime == null ? 0 : lastPunchTime.intValue());
    }

    public int getCardNumber() {
        return this.cardNumber;
    }

    /**
     * ミリ秒の時刻をHHmmss形式の文字列にする
     */
    private String toTimeString(Long aPunchTime) {
        if (aPunchTime == null) {
            return "000000";
        }
        int seconds = (int)((aPunchTime - aPunchTime % 1000) / 1000);
        int second = seconds % 60;
        seconds = (seconds - second) / 60;
        int minute = seconds % 60;
        int hour = (seconds - minute) / 60;
        return String.format("%02d", hour) + String.format("%02d", minute) + String.format("%02d", second);
    }

}
