/*
 * Builds little-endian byte payloads for a custom BLE protocol and decodes the payloads that come
 * back into Capacitor JSObject maps for the JavaScript side. Settings commands begin with an
 * opcode byte from 1 to 5, followed by fixed-width fields truncated to their wire size. Each
 * decoder checks a minimum length, reads fields in order from a ByteBuffer, and masks values so
 * they stay unsigned. The two history decoders cut the declared entry count down to what the
 * received bytes can hold, and log a warning when they do. Every method is static and keeps no
 * state.
 */
package cc.fss.walking.lyhring;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lyhring BLE 自定义协议的打包/解析工具。所有多字节均 Little-Endian。
 */
final class ProtocolCodec {
  /**
   * The private constructor stops the class from being instantiated.
   */
  private ProtocolCodec() {}

  static byte[] packUnixSec(long unixSec) {
    ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    // Only the low 32 bits are kept, so larger values wrap; for example, 0x100000005 packs as 05
    // 00 00 00.
    b.putInt((int) (unixSec & 0xFFFFFFFFL));
    return b.array();
  }

  /**
   * Requests with no time window produce the short 6-byte form.
   */
  static byte[] packHistReq(int historyStartIndex, int needUpdateCount) {
    return packHistReq(historyStartIndex, needUpdateCount, null, null);
  }

  /**
   * Produces 6 bytes (index plus count) when both bounds are null, and 14 bytes (index, count,
   * from, to) when either bound is given.
   */
  static byte[] packHistReq(int historyStartIndex, int needUpdateCount, Long fromUnixSec, Long toUnixSec) {
    if (fromUnixSec == null && toUnixSec == null) {
      ByteBuffer b = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
      b.putInt(historyStartIndex);
      // The count is truncated to 16 bits, so 70000 goes out as 4464.
      b.putShort((short) (needUpdateCount & 0xFFFF));
      return b.array();
    }
    // A missing lower bound becomes 0 and a missing upper bound becomes 0xFFFFFFFF, so a one-sided
    // window stays open at the other end.
    long from = fromUnixSec == null ? 0L : fromUnixSec;
    long to = toUnixSec == null ? 0xFFFFFFFFL : toUnixSec;
    ByteBuffer b = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(historyStartIndex);
    b.putShort((short) (needUpdateCount & 0xFFFF));
    b.putInt((int) (from & 0xFFFFFFFFL));
    b.putInt((int) (to & 0xFFFFFFFFL));
    return b.array();
  }

  /**
   * Opcode 1 followed by a u32 time gives a 5-byte payload.
   */
  static byte[] packSetPerceivedTime(long unixSec) {
    ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 1);
    b.putInt((int) (unixSec & 0xFFFFFFFFL));
    return b.array();
  }

  static byte[] packSetResult(int result, int reason) {
    // Result and reason each keep only their low byte, so 257 is sent as 1.
    return new byte[] { 2, (byte) (result & 0xFF), (byte) (reason & 0xFF) };
  }

  /**
   * Opcode 3 followed by a u32 time, using the same layout as opcode 1.
   */
  static byte[] packConfirmTimeout(long unixSec) {
    ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 3);
    b.putInt((int) (unixSec & 0xFFFFFFFFL));
    return b.array();
  }

  /**
   * Opcode 4 plus four u16 fields gives 9 bytes, and values above 65535 wrap.
   */
  static byte[] packSetConfig(int triggerStep, int segmentStep, int timeoutSec, int maxProbBp) {
    ByteBuffer b = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 4);
    b.putShort((short) (triggerStep & 0xFFFF));
    b.putShort((short) (segmentStep & 0xFFFF));
    b.putShort((short) (timeoutSec & 0xFFFF));
    b.putShort((short) (maxProbBp & 0xFFFF));
    return b.array();
  }

  /**
   * The bare 1-byte opcode 5 carries no record and is also what a null JSObject produces.
   */
  static byte[] packCreateRecord() {
    // payload = 0x05，共 1 字节
    return new byte[] { 5 };
  }

  /** 带上下文字段的记录：57B = 1B 操作码 0x05 + 56B 记录。 */
  static byte[] packCreateRecord(JSObject p) {
    // Because of this fallback, the payload is always either 1 byte or 57 bytes.
    if (p == null) {
      return packCreateRecord();
    }
    // The current time in whole seconds is the default for most of the time fields below.
    long nowSec = System.currentTimeMillis() / 1000L;
    int result = optInt(p, "result", 1);
    // 未显式给出 flags 时按布尔字段组合，默认置 triggered / completed / resultValid
    int flags = optInt(p, "flags", -1);
    // Any negative flags value, including the -1 default for an absent key, means the flags are
    // built from boolean fields instead.
    if (flags < 0) {
      // Base 0x26 sets bits 0x02, 0x04 and 0x20, which parseAuthState reads as triggered,
      // completed and resultValid; needVerify adds 0x01. With timeout and vibrationOn set, the
      // flags are 0x26 | 0x08 | 0x40 = 0x6E.
      int f = optBool(p, "needVerify") ? 0x27 : 0x26;
      if (optBool(p, "timeout")) f |= 0x08;
      if (optBool(p, "timeoutConfirmed")) f |= 0x10;
      if (optBool(p, "vibrationOn")) f |= 0x40;
      flags = f;
    }
    long nowSecDefault = nowSec;
    long segmentStartTime = optLong(p, "segmentStartTime", nowSecDefault);
    long segmentEndTime = optLong(p, "segmentEndTime", nowSecDefault);
    // This default takes the already-resolved segmentStartTime, so it must come after that line.
    long verifyTriggerTime = optLong(p, "verifyTriggerTime", segmentStartTime);
    long frontendPerceivedTime = optLong(p, "frontendPerceivedTime", nowSecDefault);
    long verifyTime = optLong(p, "verifyTime", nowSecDefault);
    // The write order matches the 52 bytes that parseAuthState reads: 4 single bytes, then 6
    // shorts, then 9 ints. The last 4 of the 56 bytes stay zero.
    ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) optInt(p, "ver", 1));
    b.put((byte) (flags & 0xFF));
    b.put((byte) (result & 0xFF));
    // Casting to byte or short keeps only the low bits, so out-of-range inputs wrap silently.
    b.put((byte) optInt(p, "failReason", 0));
    b.putShort((short) optInt(p, "probabilityBp", 0));
    b.putShort((short) optInt(p, "countdownLeftSec", 0));
    b.putShort((short) optInt(p, "timeoutSec", 70));
    b.putShort((short) optInt(p, "maxProbBp", 1000));
    b.putShort((short) optInt(p, "triggerSteps", 1800));
    b.putShort((short) optInt(p, "segmentStepsThreshold", 2000));
    // Long values are cast to int, which keeps their low 32 bits on the wire.
    b.putInt((int) optLong(p, "segmentStartStepsTotal", 0));
    b.putInt((int) optLong(p, "segmentSteps", 0));
    b.putInt((int) segmentStartTime);
    b.putInt((int) segmentEndTime);
    b.putInt((int) verifyTriggerTime);
    b.putInt((int) frontendPerceivedTime);
    b.putInt((int) verifyTime);
    b.putInt((int) optLong(p, "timeoutTime", 0));
    b.putInt((int) optLong(p, "timeoutConfirmTime", 0));
    // The opcode 0x05 goes at index 0 and the record is copied in after it.
    byte[] out = new byte[57];
    out[0] = 0x05;
    System.arraycopy(b.array(), 0, out, 1, 56);
    return out;
  }

  /**
   * Returns the fallback when the key is absent, when it is JSON null, or when getInteger returns
   * null.
   */
  private static int optInt(JSObject p, String key, int fallback) {
    if (p == null || !p.has(key) || p.isNull(key)) return fallback;
    Integer i = p.getInteger(key);
    return i == null ? fallback : i;
  }

  private static long optLong(JSObject p, String key, long fallback) {
    if (p == null || !p.has(key) || p.isNull(key)) return fallback;
    // Key presence is checked first, so absent and null keys both yield the given fallback.
    return p.optLong(key, fallback);
  }

  private static boolean optBool(JSObject p, String key) {
    // Absent, null, or non-boolean values all count as false.
    if (p == null || !p.has(key) || p.isNull(key)) return false;
    Boolean b = p.getBool(key);
    return b != null && b;
  }

  // ---- 解析 ----

  static JSObject parseTime(byte[] data) {
    // At least 5 bytes are required, and any extra bytes are ignored.
    if (data == null || data.length < 5) {
      throw new IllegalArgumentException("Time payload must be 5 bytes");
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    // The mask reads the value as unsigned: bytes FF FF FF FF give 4294967295, not -1.
    long unixSec = b.getInt() & 0xFFFFFFFFL;
    int valid = b.get() & 0xFF;
    JSObject out = new JSObject();
    out.put("unixSec", unixSec);
    // The flag is true only when the fifth byte is exactly 1.
    out.put("valid", valid == 1);
    return out;
  }

  /** 返回 long 以承载 u32 范围 */
  static long parseSteps(byte[] data) {
    // A null array is reported as length -1 in the message.
    if (data == null || data.length < 4) {
      throw new IllegalArgumentException(
        String.format(Locale.US, "Steps payload must be 4 bytes (got %d)", data == null ? -1 : data.length)
      );
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    // The value is returned as a long so that a u32 above 2^31 stays positive.
    return b.getInt() & 0xFFFFFFFFL;
  }

  static int parseBpm(byte[] data) {
    if (data == null || data.length < 1) {
      throw new IllegalArgumentException("Bpm payload must be 1 byte");
    }
    // The result lies in 0 to 255, and bytes after the first are ignored.
    return data[0] & 0xFF;
  }

  static JSObject parseBatt(byte[] data) {
    // Batt payload 4B：[ver:u8][percent:u8][mv:u16 LE]
    if (data == null || data.length < 4) {
      throw new IllegalArgumentException(
        String.format(Locale.US, "Batt payload must be 4 bytes (got %d)", data == null ? -1 : data.length)
      );
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int ver = b.get() & 0xFF;
    int percent = b.get() & 0xFF;
    // mv is read as unsigned 16-bit, covering 0 to 65535.
    int mv = b.getShort() & 0xFFFF;
    JSObject out = new JSObject();
    out.put("ver", ver);
    // 255 表示电量无效
    out.put("percent", percent);
    out.put("mv", mv);
    // Only 255 marks the reading invalid; any other value, even one above 100, passes through
    // unchanged.
    out.put("valid", percent != 0xFF);
    return out;
  }

  /**
   * HistData = 20B 头（ver + n + 2B 保留 + total + oldestSerial + start）+ n×(u16 steps + u32 utcMin)。
   */
  static JSObject parseHistData(byte[] data) {
    // The 20-byte header must be present even when there are no entries.
    if (data == null || data.length < 20) {
      throw new IllegalArgumentException("HistData payload too short");
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int ver = b.get() & 0xFF;      // bytes[0]
    int declaredN = b.get() & 0xFF; // bytes[1]
    b.get();                        // bytes[2] 保留
    b.get();                        // bytes[3] 保留
    long total = b.getInt() & 0xFFFFFFFFL;       // bytes[4..7]
    // oldestSerial is read as a signed 64-bit value, with no mask applied.
    long oldestSerial = b.getLong();             // bytes[8..15]
    long start = b.getInt() & 0xFFFFFFFFL;       // bytes[16..19]
    // 容错：ATT 截断会让 value 比声明短；按实际剩余字节修正 n
    int actualN = Math.min(declaredN, (data.length - 20) / 6);
    if (actualN < declaredN) {
      Logger.warn("Lyhring",
        String.format(Locale.US,
          "HistData truncated by ATT: declared n=%d payload=%d bytes, parse %d entries",
          declaredN, data.length, actualN));
    }
    JSArray entries = new JSArray();
    // After the header the buffer position is already at offset 20, so entries are read in
    // sequence.
    for (int i = 0; i < actualN; i++) {
      JSObject e = new JSObject();
      e.put("steps", b.getShort() & 0xFFFF);
      e.put("utcMin", b.getInt() & 0xFFFFFFFFL);
      entries.put(e);
    }
    JSObject out = new JSObject();
    out.put("ver", ver);
    // count reports the number of entries actually parsed, not the declared n.
    out.put("count", actualN);
    out.put("total", total);
    out.put("oldestSerial", oldestSerial);
    out.put("start", start);
    out.put("entries", entries);
    return out;
  }

  /**
   * AuthState（52B）单条解码：
   *   u8 ver + u8 flags + u8 result + u8 failReason
   *   + 6×u16（probabilityBp / countdownLeftSec / timeoutSec / maxProbBp / triggerSteps / segmentStepsThreshold）
   *   + 9×u32（segmentStartStepsTotal / segmentSteps / segmentStartTime / segmentEndTime / verifyTriggerTime
   *            / frontendPerceivedTime / verifyTime / timeoutTime / timeoutConfirmTime）
   */
  static JSObject parseAuthState(byte[] data) {
    // Only the first 52 bytes are read, so the 56-byte records from parseAuthHistData are
    // accepted.
    if (data == null || data.length < 52) {
      throw new IllegalArgumentException("AuthState payload too short");
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int ver = b.get() & 0xFF;          // offset 0
    int flags = b.get() & 0xFF;        // offset 1
    int result = b.get() & 0xFF;       // offset 2
    int failReason = b.get() & 0xFF;   // offset 3
    int probabilityBp = b.getShort() & 0xFFFF;          // offset 4..5
    int countdownLeftSec = b.getShort() & 0xFFFF;       // offset 6..7
    int timeoutSec = b.getShort() & 0xFFFF;             // offset 8..9
    int maxProbBp = b.getShort() & 0xFFFF;              // offset 10..11
    int triggerSteps = b.getShort() & 0xFFFF;           // offset 12..13
    int segmentStepsThreshold = b.getShort() & 0xFFFF;  // offset 14..15
    long segmentStartStepsTotal = b.getInt() & 0xFFFFFFFFL;  // offset 16..19
    long segmentSteps = b.getInt() & 0xFFFFFFFFL;            // offset 20..23
    long segmentStartTime = b.getInt() & 0xFFFFFFFFL;        // offset 24..27
    long segmentEndTime = b.getInt() & 0xFFFFFFFFL;          // offset 28..31
    long verifyTriggerTime = b.getInt() & 0xFFFFFFFFL;       // offset 32..35
    long frontendPerceivedTime = b.getInt() & 0xFFFFFFFFL;   // offset 36..39
    long verifyTime = b.getInt() & 0xFFFFFFFFL;              // offset 40..43
    long timeoutTime = b.getInt() & 0xFFFFFFFFL;             // offset 44..47
    long timeoutConfirmTime = b.getInt() & 0xFFFFFFFFL;      // offset 48..51
    JSObject out = new JSObject();
    out.put("ver", ver);
    out.put("flags", flags);
    out.put("result", result);
    out.put("failReason", failReason);
    out.put("probabilityBp", probabilityBp);
    out.put("countdownLeftSec", countdownLeftSec);
    out.put("timeoutSec", timeoutSec);
    out.put("maxProbBp", maxProbBp);
    out.put("triggerSteps", triggerSteps);
    out.put("segmentStepsThreshold", segmentStepsThreshold);
    out.put("segmentStartStepsTotal", segmentStartStepsTotal);
    out.put("segmentSteps", segmentSteps);
    out.put("segmentStartTime", segmentStartTime);
    out.put("segmentEndTime", segmentEndTime);
    out.put("verifyTriggerTime", verifyTriggerTime);
    out.put("frontendPerceivedTime", frontendPerceivedTime);
    out.put("verifyTime", verifyTime);
    out.put("timeoutTime", timeoutTime);
    out.put("timeoutConfirmTime", timeoutConfirmTime);
    // Each flag bit is exposed as its own boolean, alongside the raw flags value.
    out.put("needVerify", (flags & 0x01) != 0);
    out.put("triggered", (flags & 0x02) != 0);
    out.put("completed", (flags & 0x04) != 0);
    out.put("timeout", (flags & 0x08) != 0);
    out.put("timeoutConfirmed", (flags & 0x10) != 0);
    out.put("resultValid", (flags & 0x20) != 0);
    out.put("vibrationOn", (flags & 0x40) != 0);
    return out;
  }

  /**
   * AuthHistData = 12B 头（ver + n + 2B 保留 + total + start）+ n×56B AuthState。
   * 容错：按实际剩余字节修正 n（防 ATT 截断）。
   */
  static JSObject parseAuthHistData(byte[] data) {
    if (data == null || data.length < 12) {
      throw new IllegalArgumentException("AuthHistData payload too short");
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int ver = b.get() & 0xFF;              // bytes[0]
    int declaredN = b.get() & 0xFF;        // bytes[1]
    b.get();                               // bytes[2] 保留
    b.get();                               // bytes[3] 保留
    long total = b.getInt() & 0xFFFFFFFFL; // bytes[4..7]
    long authStart = b.getInt() & 0xFFFFFFFFL; // bytes[8..11]
    // Records are 56 bytes each. With declared n=3 and a 124-byte payload, (124-12)/56 = 2 records
    // are parsed.
    int actualN = Math.min(declaredN, Math.max(0, (data.length - 12) / 56));
    if (actualN < declaredN) {
      Logger.warn("Lyhring",
        String.format(Locale.US,
          "AuthHistData truncated by ATT: declared n=%d payload=%d bytes, parse %d records",
          declaredN, data.length, actualN));
    }
    JSArray entries = new JSArray();
    for (int i = 0; i < actualN; i++) {
      int entryOffset = 12 + i * 56;
      // Each record is copied into its own array, so parseAuthState always starts at offset 0; its
      // trailing 4 bytes are never read.
      byte[] entry = Arrays.copyOfRange(data, entryOffset, entryOffset + 56);
      entries.put(parseAuthState(entry));
    }
    JSObject out = new JSObject();
    out.put("ver", ver);
    out.put("count", actualN);
    out.put("total", total);
    // The list is returned under records, and the header start index is returned under start.
    out.put("start", authStart);
    out.put("records", entries);
    return out;
  }
}
