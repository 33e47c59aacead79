/*
 * Checks ProtocolMessage parsing: StatusMessage from 23-field comma-separated STATUS texts, and
 * LogMessage from LOG texts. The tests pin down the state-name mapping, the fallback of each
 * numeric field, the unwrapping of a bracketed URL, and case-sensitive log levels.
 */
package quarivia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolMessageTest {

  // a STATUS text of 23 fields, all empty but those given as index, value pairs
  static ProtocolMessage.StatusMessage status(String... fields) {
    String[] parts = new String[23];
    java.util.Arrays.fill(parts, "");
    parts[0] = "STATUS";
    for (int i = 0; i < fields.length; i += 2) {
      // Arguments come in index-value pairs, for example status("2", "Ready") puts Ready in field
      // 2.
      parts[Integer.parseInt(fields[i])] = fields[i + 1];
    }
    ProtocolMessage.StatusMessage message = new ProtocolMessage.StatusMessage();
    // parse receives both the joined text and the separate fields, as the LOG test does with
    // text.split.
    message.parse(String.join(",", parts), parts);
    return message;
  }

  @Test
  public void stateNamesMapByTheFirstMatchExactNamesBeforePrefixes() {
    // Exact "in call" gives 16 and "In Call 00:42" gives 16 too, but "in call 00:42" gives 0, so
    // the prefix match is case-sensitive. "Incoming..." shares code 14 with "Ringing...", and the
    // empty name gives 0.
    String[][] names = {
      {"Ready", "3"}, {"Registering...", "5"}, {"Registered.", "6"}, {"Register Failed", "7"},
      {"Calling...", "12"}, {"Ringing...", "14"}, {"Incoming...", "14"}, {"InCall", "15"},
      {"in call", "16"}, {"In Call 00:42", "16"}, {"in call 00:42", "0"}, {"Call Finished", "21"},
      {"Hold", "19"}, {"Transfer to 12", "17"}, {"", "0"}};
    for (String[] name : names) {
      assertEquals(name[0], Integer.parseInt(name[1]), status("2", name[0]).getStateCode());
    }
  }

  @Test
  public void outOfRangeNumbersFallBackToTheirDefaults() {
    // The second message moves each field one past the value used here, or to a non-number. The
    // defaults then differ per field: -1 for most, 0 for direction and flags, and 1 for media
    // type, media state and level.
    ProtocolMessage.StatusMessage inRange = status("1", "1", "5", "2", "8", "1", "9", "7", "10", "2", "11", "4",
        "12", "0", "13", "3", "14", "5", "20", "4", "16", "42");
    assertEquals(1, inRange.getSequenceNumber());
    assertEquals(2, inRange.getDirection());
    assertEquals(1, inRange.getPriority());
    assertEquals(7, inRange.getFlags());
    assertEquals(2, inRange.getRole());
    assertEquals(4, inRange.getMediaType());
    assertEquals(0, inRange.getMediaState());
    assertEquals(3, inRange.getReason());
    assertEquals(5, inRange.getErrorCode());
    assertEquals(4, inRange.getLevel());
    assertEquals(42, inRange.getStartTime());

    ProtocolMessage.StatusMessage outOfRange = status("1", "x", "5", "3", "8", "2", "9", "-1", "10", "3", "11", "5",
        "12", "-1", "13", "4", "14", "6", "20", "5", "16", "y");
    assertEquals(-1, outOfRange.getSequenceNumber());
    assertEquals(0, outOfRange.getDirection());
    assertEquals(-1, outOfRange.getPriority());
    assertEquals(0, outOfRange.getFlags());
    assertEquals(-1, outOfRange.getRole());
    assertEquals(1, outOfRange.getMediaType());
    assertEquals(1, outOfRange.getMediaState());
    assertEquals(-1, outOfRange.getReason());
    assertEquals(-1, outOfRange.getErrorCode());
    assertEquals(1, outOfRange.getLevel());
    assertEquals(-1, outOfRange.getStartTime());
  }

  @Test
  public void aBracketedUrlIsUnwrappedAndALoneBracketKept() {
    assertEquals("sip:bob@example.org", status("7", "[sip:bob@example.org]").getUrl());
    // A lone "[" comes back unchanged, and brackets that do not enclose the whole value are kept.
    assertEquals("[", status("7", "[").getUrl());
    assertEquals("x[y]", status("7", "x[y]").getUrl());
  }

  @Test
  public void logLevelsMatchCaseSensitively() {
    String[][] levels = {{"EVENT", "0"}, {"WARNING", "1"}, {"ERROR", "2"}, {"CRITICAL", "3"}, {"RTP", "4"}, {"event", "5"}, {"Error", "5"}};
    for (String[] level : levels) {
      String text = "LOG," + level[0] + ", a,b";
      ProtocolMessage.LogMessage message = new ProtocolMessage.LogMessage();
      // The limit -1 keeps trailing empty fields. " a,b" still comes back whole with its comma, so
      // getMessage takes all the text after the level rather than a single split field.
      message.parse(text, text.split(",", -1));
      assertEquals(level[0], Integer.parseInt(level[1]), message.getLevel());
      assertEquals(" a,b", message.getMessage());
    }
  }
}
