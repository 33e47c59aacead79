/*
 * Turns protocol lines that have already been split into fields into typed message objects. The
 * base class keeps the raw line, the message type, a sequence number and the PhoneEngine helper
 * used while parsing. Each nested subclass adds a parse method that fills its own fields from the
 * parts array. StatusMessage maps a textual state to a state code and range-checks each numeric
 * field, falling back to a default. SimpleMessage keeps only the sequence number, and LogMessage
 * maps a level word and joins the remaining parts into text. Until parse runs, every getter
 * returns its field's default.
 */
package quarivia;

// class to store parsed protocol messages
public class ProtocolMessage
{
  /**
   * Helper engine whose getBetween and joinFrom the parsers call; every constructor sets it.
   */
  protected PhoneEngine utils = null;

  /**
   * Values stored in messageType: each parse method sets its own type, and a message that was
   * never parsed stays TYPE_UNKNOWN.
   */
  static final int TYPE_INVALID = -2;
  static final int TYPE_UNKNOWN = -1;
  static final int TYPE_STATUS = 0;
  static final int TYPE_OTHER = 1;
  static final int TYPE_LOG = 2;
  static final int TYPE_SIMPLE = 3;

  /**
   * Holds the whole line passed to parse, which toString returns unchanged, so logging a message
   * prints its original text.
   */
  protected String description = ""; // raw message
  protected int messageType = TYPE_UNKNOWN;
  /**
   * Stays -1 until parse, and the parsers also pass -1 as the toInt fallback.
   */
  protected int sequenceNumber = -1;

  /**
   * Only LogMessage.parse fills this; the other types leave it empty.
   */
  protected String message = ""; // log message text


  @Override
  public String toString()
  {
    return description;
  }

  /**
   * Lets callers tell which subclass parser filled the message.
   */
  int getMessageType() {return messageType;}


  //** constructor

  protected ProtocolMessage()
  {
    // Subclass constructors run this implicitly through super(), so getInstance is called even
    // when an engine is passed to them, before they overwrite utils.
    utils = PhoneEngine.getInstance();
  }

  protected ProtocolMessage(PhoneEngine utils)
  {
    this.utils = utils;
  }


  //** status message parser

  public static class StatusMessage extends ProtocolMessage
  {
    // general states
    public static final int STATE_UNKNOWN = 0;
    /**
     * Only STATE_* values are ever stored in stateCode, and several textual state names collapse
     * into one code.
     */
    public static final int STATE_NOT_STARTED = 1;
    public static final int STATE_INIT = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_OUTBAND = 4;
    public static final int STATE_REGISTER = 5;
    public static final int STATE_REGISTERED = 6;
    public static final int STATE_NOT_REGISTERED = 7;
    public static final int STATE_UNREGISTERED = 8;

    // chat & sms
    public static final int STATE_SUBSCRIBE = 9;
    public static final int STATE_CHAT = 10;

    // calls
    public static final int STATE_CALL_SETUP = 11;
    public static final int STATE_CALLING = 12;
    public static final int STATE_ALERTING = 13;
    public static final int STATE_RINGING = 14;
    public static final int STATE_CALL_CONNECT = 15;
    public static final int STATE_SPEAKING = 16;
    public static final int STATE_MIDCALL = 17;
    public static final int STATE_MUTED = 18;
    public static final int STATE_HOLD = 19;
    public static final int STATE_FINISHING = 20;
    public static final int STATE_FINISHED = 21;
    public static final int STATE_DELETABLE = 22;

    // errors
    public static final int STATE_ERROR = 23;

    // constants
    public static final int DIRECTION_NONE = 0;
    /**
     * The numeric groups below mark each field's accepted range. parse keeps a value only between
     * the smallest and largest constant of its group and otherwise stores that field's initial
     * default.
     */
    public static final int DIRECTION_IN = 1;
    public static final int DIRECTION_OUT = 2;

    public static final int PRIORITY_NONE = -1;
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;

    public static final int FLAGS_0 = 0;
    public static final int FLAGS_1 = 1;
    public static final int FLAGS_2 = 2;
    public static final int FLAGS_3 = 3;
    public static final int FLAGS_4 = 4;
    public static final int FLAGS_5 = 5;
    public static final int FLAGS_6 = 6;
    public static final int FLAGS_7 = 7;

    public static final int ROLE_NONE = -1;
    public static final int ROLE_A = 0;
    public static final int ROLE_B = 1;
    public static final int ROLE_C = 2;

    public static final int MEDIA_STATE_0 = 0;
    public static final int MEDIA_STATE_1 = 1;
    public static final int MEDIA_STATE_2 = 2;
    public static final int MEDIA_STATE_3 = 3;
    public static final int MEDIA_STATE_4 = 4;

    public static final int MEDIA_TYPE_0 = 0;
    public static final int MEDIA_TYPE_1 = 1;
    public static final int MEDIA_TYPE_2 = 2;
    public static final int MEDIA_TYPE_3 = 3;
    public static final int MEDIA_TYPE_4 = 4;

    public static final int REASON_NONE = -1;
    public static final int REASON_0 = 0;
    public static final int REASON_1 = 1;
    public static final int REASON_2 = 2;
    public static final int REASON_3 = 3;

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_0 = 0;
    public static final int ERROR_CODE_1 = 1;
    public static final int ERROR_CODE_2 = 2;
    public static final int ERROR_CODE_3 = 3;
    public static final int ERROR_CODE_4 = 4;
    public static final int ERROR_CODE_5 = 5;

    // fields
    protected String stateName = ""; // state name
    /**
     * parse overwrites every field below, so these defaults are visible only before parsing.
     */
    protected int stateCode = STATE_UNKNOWN; // state code
    protected String peer = ""; // peer identity
    protected String extra = ""; // extra address
    protected int direction = DIRECTION_NONE; // direction
    protected String title = ""; // title
    protected String url = ""; // url or list of urls
    protected int priority = PRIORITY_NONE; // priority
    protected int flags = FLAGS_0; // flags
    protected int role = ROLE_NONE; // conference role
    protected int mediaType = MEDIA_TYPE_1; // media type
    protected int mediaState = MEDIA_STATE_1; // media state
    protected int reason = REASON_NONE; // reason to fail
    protected int errorCode = ERROR_CODE_NONE; // error code
    protected String info = ""; // any additional info
    protected long startTime = -1; // start time
    protected long endTime = -1; // end time
    protected long duration = -1; // duration
    protected int count = -1; // unread count
    /**
     * Initialised with MEDIA_STATE_1, whose value 1 is also the fallback parse uses for an
     * out-of-range level.
     */
    protected int level = MEDIA_STATE_1; // verification level
    protected long timeStamp = -1; // last check time
    protected long deadline = -1; // last deadline
    protected String details = ""; // any additional details

    // constructor
    protected StatusMessage()
    {
      utils = PhoneEngine.getInstance();
    }

    protected StatusMessage(PhoneEngine utils)
    {
      this.utils = utils;
    }

    // methods
    int getSequenceNumber() {return sequenceNumber;}
    String getStateName() {return stateName;}
    int getStateCode() {return stateCode;}
    String getPeer() {return peer;} // peer identity
    String getExtra() {return extra;} // extra address
    int getDirection() {return direction;} // direction
    String getTitle() {return title;} // title
    String getUrl() {return url;} // url or list of urls
    int getPriority() {return priority;} // priority
    int getFlags() {return flags;} // flags
    int getRole() {return role;} // conference role
    int getMediaType() {return mediaType;} // media type
    int getMediaState() {return mediaState;} // media state
    int getReason() {return reason;} // reason to fail
    int getErrorCode() {return errorCode;} // error code
    String getInfo() {return info;} // any additional info
    long getStartTime() {return startTime;} // start time
    long getEndTime() {return endTime;} // end time
    long getDuration() {return duration;} // duration
    int getCount() {return count;} // unread count
    int getLevel() {return level;} // verification level
    long getTimeStamp() {return timeStamp;} // last check time
    long getDeadline() {return deadline;} // last deadline
    String getDetails() {return details;} // any additional details

    // parser
    protected void parse(String message, String[] parts)
    {
      // parts must hold at least 23 entries, because indexes 1 to 22 are read directly and a
      // shorter array throws ArrayIndexOutOfBoundsException. parts[0] is not read here.
      messageType = TYPE_STATUS;
      description = message;

      // sequence number
      sequenceNumber = PhoneEngine.toInt(parts[1], -1);

      // state name & code
      stateName = parts[2];
      // Matching is case-insensitive and the first matching branch wins, e.g. 'CallDisconnect'
      // gives STATE_FINISHED while 'Hangup' gives STATE_FINISHING, and 'InProgress', 'Routed' and
      // 'Calling' all give STATE_CALLING. The last five tests are case-sensitive prefix checks, so
      // 'Hold 2' gives STATE_HOLD but 'hold 2' falls through to STATE_UNKNOWN, as does any name
      // nothing matches.
      if (stateName.equalsIgnoreCase("Unknown"))
        stateCode = STATE_UNKNOWN;
      else if (stateName.equalsIgnoreCase("Init"))
        stateCode = STATE_INIT;
      else if (stateName.equalsIgnoreCase("Ready"))
        stateCode = STATE_READY;
      else if (stateName.equalsIgnoreCase("Outband"))
        stateCode = STATE_OUTBAND;
      else if (stateName.equalsIgnoreCase("Register"))
        stateCode = STATE_REGISTER;
      else if (stateName.equalsIgnoreCase("Unregister") || stateName.equalsIgnoreCase("UnRegistered"))
        stateCode = STATE_UNREGISTERED;
      else if (stateName.equalsIgnoreCase("Subscribe"))
        stateCode = STATE_SUBSCRIBE;
      else if (stateName.equalsIgnoreCase("Chat"))
        stateCode = STATE_CHAT;
      else if (stateName.equalsIgnoreCase("CallSetup") || stateName.equalsIgnoreCase("Setup"))
        stateCode = STATE_CALL_SETUP;
      else if (stateName.equalsIgnoreCase("Calling"))
        stateCode = STATE_CALLING;
      else if (stateName.equalsIgnoreCase("InProgress"))
        stateCode = STATE_CALLING;
      else if (stateName.equalsIgnoreCase("Routed"))
        stateCode = STATE_CALLING;
      else if (stateName.equalsIgnoreCase("Ringing"))
        stateCode = STATE_RINGING;
      else if (stateName.equalsIgnoreCase("CallConnect"))
        stateCode = STATE_CALL_CONNECT;
      else if (stateName.equalsIgnoreCase("InCall"))
        stateCode = STATE_CALL_CONNECT;
      else if (stateName.equalsIgnoreCase("Muted"))
        stateCode = STATE_MUTED;
      else if (stateName.equalsIgnoreCase("Hold"))
        stateCode = STATE_HOLD;
      else if (stateName.equalsIgnoreCase("Speaking"))
        stateCode = STATE_SPEAKING;
      else if (stateName.equalsIgnoreCase("Midcall"))
        stateCode = STATE_MIDCALL;
      else if (stateName.equalsIgnoreCase("CallDisconnect"))
        stateCode = STATE_FINISHED;
      else if (stateName.equalsIgnoreCase("Finishing"))
        stateCode = STATE_FINISHING;
      else if (stateName.equalsIgnoreCase("Finished"))
        stateCode = STATE_FINISHED;
      else if (stateName.equalsIgnoreCase("Deletable"))
        stateCode = STATE_DELETABLE;
      else if (stateName.equalsIgnoreCase("Error"))
        stateCode = STATE_ERROR;

      else if (stateName.equalsIgnoreCase("Starting") || stateName.equalsIgnoreCase("Starting..."))
        stateCode = STATE_INIT;
      else if (stateName.equalsIgnoreCase("Idle") || stateName.equalsIgnoreCase("Idle."))
        stateCode = STATE_READY;
      else if (stateName.equalsIgnoreCase("Ready"))
        stateCode = STATE_READY;
      else if (stateName.equalsIgnoreCase("Connecting") || stateName.equalsIgnoreCase("Connecting..."))
        stateCode = STATE_INIT;
      else if (stateName.equalsIgnoreCase("Securing"))
        stateCode = STATE_REGISTER;
      else if (stateName.equalsIgnoreCase("Register") || stateName.equalsIgnoreCase("Register...") ||
               stateName.equalsIgnoreCase("Registering") || stateName.equalsIgnoreCase("Registering..."))
        stateCode = STATE_REGISTER;
      else if (stateName.equalsIgnoreCase("Register Failed") || stateName.equalsIgnoreCase("No network") ||
               stateName.equalsIgnoreCase("Server address unreachable") || stateName.equalsIgnoreCase("Not Registered"))
        stateCode = STATE_NOT_REGISTERED;
      else if (stateName.equalsIgnoreCase("Registered") || stateName.equalsIgnoreCase("Registered."))
        stateCode = STATE_REGISTERED;
      else if (stateName.equalsIgnoreCase("Unregistered"))
        stateCode = STATE_UNREGISTERED;
      else if (stateName.equalsIgnoreCase("Accept"))
        stateCode = STATE_CALL_CONNECT;
      else if (stateName.equalsIgnoreCase("Starting Call"))
        stateCode = STATE_CALL_SETUP;
      else if (stateName.equalsIgnoreCase("Call"))
        stateCode = STATE_CALL_SETUP;
      else if (stateName.equalsIgnoreCase("Call Initiated"))
        stateCode = STATE_CALL_SETUP;
      else if (stateName.equalsIgnoreCase("Calling") || stateName.equalsIgnoreCase("Calling..."))
        stateCode = STATE_CALLING;
      else if (stateName.equalsIgnoreCase("Ringing") || stateName.equalsIgnoreCase("Ringing..."))
        stateCode = STATE_RINGING;
      else if (stateName.equalsIgnoreCase("Incoming") || stateName.equalsIgnoreCase("Incoming..."))
        stateCode = STATE_RINGING;
      else if (stateName.equalsIgnoreCase("In Call"))
        stateCode = STATE_SPEAKING;
      else if (stateName.equalsIgnoreCase("Hangup"))
        stateCode = STATE_FINISHING;
      else if (stateName.equalsIgnoreCase("Call Finished"))
        stateCode = STATE_FINISHED;
      else if (stateName.equalsIgnoreCase("Chat") || stateName.equalsIgnoreCase("Messaging"))
        stateCode = STATE_CHAT;
      else if (stateName.equalsIgnoreCase("Not started") || stateName.equalsIgnoreCase("Connect Failed"))
        stateCode = STATE_NOT_STARTED;
      else if (stateName.equalsIgnoreCase("Waiting for network...") || stateName.equalsIgnoreCase("Verifying..."))
        stateCode = STATE_INIT;
      else if (stateName.startsWith("In Call"))
        stateCode = STATE_SPEAKING;
      else if (stateName.startsWith("Speaking"))
        stateCode = STATE_SPEAKING;
      else if (stateName.startsWith("Muted"))
        stateCode = STATE_MUTED;
      else if (stateName.startsWith("Hold"))
        stateCode = STATE_HOLD;
      else if (stateName.startsWith("Transfer"))
        stateCode = STATE_MIDCALL;
      else
        stateCode = STATE_UNKNOWN;

      // peer identity
      peer = parts[3];

      // extra address
      extra = parts[4];

      // direction
      direction = PhoneEngine.toInt(parts[5], DIRECTION_NONE);
      // The value passed to toInt is the same fallback the range check uses. An out-of-range
      // number such as 5 also becomes DIRECTION_NONE, that is 0.
      if (direction < DIRECTION_NONE || direction > DIRECTION_OUT)
        direction = DIRECTION_NONE;

      // title
      title = parts[6];

      // url or list of urls; a bracketed list is unwrapped
      url = parts[7];
      // Only a value that starts with '[' and is longer than one character goes through getBetween
      // with the bracket delimiters; any other value is kept as given.
      if (url.length() > 1 && url.charAt(0) == '[')
        url = utils.getBetween(url, "[", "]");

      // priority
      priority = PhoneEngine.toInt(parts[8], PRIORITY_NONE);
      // priority keeps -1 to 1, so a value such as 2 becomes PRIORITY_NONE.
      if (priority < PRIORITY_NONE || priority > PRIORITY_HIGH)
        priority = PRIORITY_NONE;

      // flags
      flags = PhoneEngine.toInt(parts[9], FLAGS_0);
      // flags keeps 0 to 7, so a value such as 8 becomes FLAGS_0.
      if (flags < FLAGS_0 || flags > FLAGS_7)
        flags = FLAGS_0;

      // conference role
      role = PhoneEngine.toInt(parts[10], ROLE_NONE);
      // role keeps -1 to 2, so a value such as 3 becomes ROLE_NONE.
      if (role < ROLE_NONE || role > ROLE_C)
        role = ROLE_NONE;

      // media type
      mediaType = PhoneEngine.toInt(parts[11], MEDIA_TYPE_1);
      // mediaType and mediaState accept 0 to 4 but fall back to 1 rather than to the lower bound,
      // e.g. 7 gives 1.
      if (mediaType < MEDIA_TYPE_0 || mediaType > MEDIA_TYPE_4)
        mediaType = MEDIA_TYPE_1;

      // media state
      mediaState = PhoneEngine.toInt(parts[12], MEDIA_STATE_1);
      if (mediaState < MEDIA_STATE_0 || mediaState > MEDIA_STATE_4)
        mediaState = MEDIA_STATE_1;

      // call fail reason
      reason = PhoneEngine.toInt(parts[13], REASON_NONE);
      // reason keeps -1 to 3, so a value such as 4 becomes REASON_NONE.
      if (reason < REASON_NONE || reason > REASON_3)
        reason = REASON_NONE;

      // error code
      errorCode = PhoneEngine.toInt(parts[14], ERROR_CODE_NONE);
      // errorCode keeps -1 to 5, so a value such as 6 becomes ERROR_CODE_NONE.
      if (errorCode < ERROR_CODE_NONE || errorCode > ERROR_CODE_5)
        errorCode = ERROR_CODE_NONE;

      // any additional info
      info = parts[15];

      // start time
      startTime = PhoneEngine.toLong(parts[16], -1);

      // end time
      endTime = PhoneEngine.toLong(parts[17], -1);

      // duration
      duration = PhoneEngine.toInt(parts[18], -1);

      // unread count
      count = PhoneEngine.toInt(parts[19], -1);

      // verification level
      level = PhoneEngine.toInt(parts[20], 1);
      // Uses the same 0-to-4 range and fallback of 1 as the media fields, written with literals
      // instead of constants. The remaining fields are stored without range checks, and details
      // passes index 23 to joinFrom.
      if (level < 0 || level > 4)
        level = 1;

      // last check time
      timeStamp = PhoneEngine.toLong(parts[21], -1);

      // last deadline
      deadline = PhoneEngine.toLong(parts[22], -1);

      // any additional details from the remaining parts
      details = utils.joinFrom(parts, 23);
    }
  }


  //** simple message parser

  public static class SimpleMessage extends ProtocolMessage
  {
    // constructor
    protected SimpleMessage()
    {
      utils = PhoneEngine.getInstance();
    }

    protected SimpleMessage(PhoneEngine utils)
    {
      this.utils = utils;
    }

    // methods
    int getSequenceNumber() {return sequenceNumber;}

    // parser
    protected void parse(String message, String[] parts)
    {
      // Keeps only the type, the raw line and the sequence number from parts[1], so parts needs at
      // least two entries.
      messageType = TYPE_SIMPLE;
      description = message;

      //** sequence number

      sequenceNumber = PhoneEngine.toInt(parts[1], -1);
    }
  }


  //** log message parser

  public static class LogMessage extends ProtocolMessage
  {
    // levels
    static final int LEVEL_EVENT = 0;
    /**
     * LEVEL_UNKNOWN is both the field default and the result for any unrecognised level word.
     */
    static final int LEVEL_WARNING = 1;
    static final int LEVEL_ERROR = 2;
    static final int LEVEL_CRITICAL = 3;
    static final int LEVEL_RTP = 4;
    static final int LEVEL_UNKNOWN = 5;

    // fields
    protected int level = LEVEL_UNKNOWN;

    // constructor
    protected LogMessage()
    {
      utils = PhoneEngine.getInstance();
    }

    protected LogMessage(PhoneEngine utils)
    {
      this.utils = utils;
    }

    // methods
    int getLevel() {return level;}
    String getMessage() {return message;}

    // parser
    protected void parse(String message, String[] parts)
    {
      // Level words are compared case-sensitively with equals, so 'event' gives LEVEL_UNKNOWN. The
      // parameter named message shadows the inherited field, hence the explicit this.message for
      // the text built from parts[2] onward.
      messageType = TYPE_LOG;
      description = message;

      // level
      if ("EVENT".equals(parts[1]))
        level = LEVEL_EVENT;
      else if ("WARNING".equals(parts[1]))
        level = LEVEL_WARNING;
      else if ("ERROR".equals(parts[1]))
        level = LEVEL_ERROR;
      else if ("CRITICAL".equals(parts[1]))
        level = LEVEL_CRITICAL;
      else if ("RTP".equals(parts[1]))
        level = LEVEL_RTP;
      else
        level = LEVEL_UNKNOWN;

      // message
      this.message = utils.joinFrom(parts, 2);
    }
  }
}
