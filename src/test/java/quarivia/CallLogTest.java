/*
 * Checks call-log handling at start and in parsing. A log written before start must fill the
 * destination list with each name once, in the order first seen. CallLogEntry.parse must reject
 * text that lacks a tab-ended third field, while still filling the fields it reached.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class CallLogTest {

  @Test
  public void theCallLogsNamesFillTheDestinationsAtStart() throws Exception {
    CallLogEntry entry = new CallLogEntry(PhoneEngine.getInstance());
    entry.name = "bob";
    entry.direction = "out";
    String bob = entry.toLine();
    entry.name = "carol";
    // The three lines are bob, carol, bob, so the two expected combo items show that duplicates
    // collapse and that first-seen order is kept.
    Files.writeString(Path.of("calllog.txt"), bob + "\n" + entry.toLine() + "\n" + bob + "\n");

    Quarivia quarivia = Program.start("sipport=0").quarivia;
    assertEquals(2, quarivia.destinationCombo.getItemCount());
    assertEquals("bob", quarivia.destinationCombo.getItemAt(0));
    assertEquals("carol", quarivia.destinationCombo.getItemAt(1));
    // The editor text starts empty even though the list already holds names.
    assertEquals("", quarivia.destination());
  }

  @Test
  public void shortTextsAndLinesWithoutTheThirdFieldAreNotEntries() {
    CallLogEntry entry = new CallLogEntry("ab");
    // With no tab in the text, parse returns false and name keeps its starting value "Unknown".
    assertFalse(entry.parse("ab"));
    assertEquals("Unknown", entry.name);

    entry = new CallLogEntry("");
    // For "a\tb\tc" the name and from fields are filled but to stays empty, and parse returns
    // false; only the tab after c makes the line an entry.
    assertFalse(entry.parse("a\tb\tc"));
    assertEquals("a", entry.name);
    assertEquals("b", entry.from);
    assertEquals("", entry.to);

    assertTrue(entry.parse("a\tb\tc\t"));
    assertEquals("c", entry.to);
  }
}
