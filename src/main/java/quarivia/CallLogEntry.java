/*
 * Holds one call-log record as thirteen strings and an int type code. It converts the record to
 * and from one line of tab-terminated fields in a fixed order: parse fills each field when its tab
 * is met, and toLine writes the fields back in the same order. stampTime sets the engine's
 * callLogTimestamp to the current time, but only when a PhoneEngine was supplied.
 */
package quarivia;

public class CallLogEntry {

   public String name = "Unknown";
   public String from = "";
   public String to = "";
   public String target = "";
   public String source = "";
   public String extra = "";
   public String newValue = "";
   public String oldValue = "";
   public String date = "";
   public String direction = "";
   public String caseId = "";
   public String param = "";
   public String info = "";
   /**
    * Numeric kind of the entry, read from and written as the fourteenth field; the shown code
    * never compares it with the TYPE_ constants.
    */
   int typeCode = 0;

   public static final int TYPE_1 = 1;
   public static final int TYPE_2 = 2;
   public static final int TYPE_3 = 3;
   public static final int TYPE_4 = 4;
   public static final int TYPE_5 = 5;
   public static final int TYPE_6 = 6;
   public static final int TYPE_7 = 7;
   public static final int TYPE_8 = 8;
   public static final int TYPE_9 = 9;
   public static final int TYPE_10 = 10;
   public static final int TYPE_11 = 11;
   public static final int TYPE_12 = 12;
   public static final int TYPE_13 = 13;
   public static final int TYPE_14 = 14;
   public static final int TYPE_15 = 15;
   public static final int TYPE_16 = 16;



  public CallLogEntry(PhoneEngine controller) {
    this.controller = controller;
  }

  /**
   * Set only by the PhoneEngine constructor; entries built from text keep null here, so stampTime
   * does nothing for them.
   */
  PhoneEngine controller = null;

    /**
     * The result of parse is dropped, so bad text leaves the defaults, or only the fields read
     * before the input ended.
     */
    public CallLogEntry(String text) {
      parse(text);
    }

    // Reads tab-terminated fields; the entry counts as valid once the third field is read.
    public boolean parse(String text) {
       if (text.length() < 3) return false;
       boolean ok = false;
       StringBuilder s = new StringBuilder();
       int part = 0;
       for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Example: "a\tb\tc\t" gives name a, from b and to c and returns true, while "a\tb\tc"
         // loses c and returns false, because a field is stored only when its tab arrives.
         if (c == '\t') {
           part++;
           // Tabs past the fourteenth stop the scan, so any further fields are ignored.
           if (part > 14) break;
           switch (part) {
             case 1: { name = s.toString(); break; }
             case 2: { from = s.toString(); break; }
             case 3: { to = s.toString(); ok = true; break; }
             case 4: { target = s.toString(); break; }
             case 5: { source = s.toString(); break; }
             case 6: { extra = s.toString(); break; }
             case 7: { newValue = s.toString(); break; }
             case 8: { oldValue = s.toString(); break; }
             case 9: { date = s.toString(); break; }
             case 10: { direction = s.toString(); break; }
             case 11: { caseId = s.toString(); break; }
             case 12: { param = s.toString(); break; }
             case 13: { info = s.toString(); break; }
             case 14: { typeCode = PhoneEngine.toInt(s.toString(), 0); break; }
           }
           s.setLength(0);
         } else {
           s.append(text.charAt(i));
         }
       }
       return ok;
    }

    /**
     * Each field, the last included, is followed by a tab, which parse needs in order to store it;
     * a tab inside a field would shift the later fields when read back.
     */
    public String toLine() {
      StringBuilder s = new StringBuilder();
      s.append(name); s.append('\t');
      s.append(from); s.append('\t');

      s.append(to); s.append('\t');
      s.append(target); s.append('\t');
      s.append(source); s.append('\t');
      s.append(extra); s.append('\t');

      s.append(newValue); s.append('\t');
      s.append(oldValue); s.append('\t');

      s.append(date); s.append('\t');
      s.append(direction); s.append('\t');

      s.append(caseId); s.append('\t');
      s.append(param); s.append('\t');

      s.append(info); s.append('\t');
      s.append(PhoneEngine.intToString(typeCode)); s.append('\t');
      return s.toString();
    }

    void stampTime() {
       if (controller != null) {
         controller.callLogTimestamp = PhoneEngine.currentTime();
       }
    }


}
