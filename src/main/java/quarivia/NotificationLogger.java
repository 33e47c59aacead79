/*
 * Turns each received notification into a level-1 debug line through the holder's Quarivia. Each
 * line adds a kind label, the message type, level or sequence number, and the message's own text.
 * No state is kept beyond the holder, which must have a non-null quarivia before any notification
 * arrives.
 */
package quarivia;

/**
 * Writes each kind of received notification to the quarivia's debug log at level 1.
 */
class NotificationLogger extends NotificationListener  {


  public NotificationLogger(QuariviaHolder context) {
    this.context = context;
  }

  QuariviaHolder context = null;

  @Override
  public void onNotification(ProtocolMessage message) {
     // Needs context and context.quarivia to be set, otherwise every notification throws here.
     context.quarivia.PutToDebugLog(1,"EVENT, notification received " + PhoneEngine.intToString(message.getMessageType()) + " " + message.toString());
  }

    @Override
    public void onLogNotification(ProtocolMessage.LogMessage logMessage) {
       // Logs both getMessage and the full toString text of the log message.
       context.quarivia.PutToDebugLog(1,"EVENT, log notification received " + PhoneEngine.intToString(logMessage.getLevel()) + " " + logMessage.getMessage()+ " " + logMessage.toString());
    }

    @Override
    public void onLineNotification(ProtocolMessage.SimpleMessage lineMessage) {
      context.quarivia.PutToDebugLog(1,"EVENT, line notification received " + PhoneEngine.intToString(lineMessage.getSequenceNumber()) + " " + lineMessage.toString());
    }

    /**
     * Uses the same label as line notifications, so the two are told apart in the log only by the
     * message text.
     */
    @Override
    public void onLineStateNotification(ProtocolMessage.StatusMessage lineStateMessage) {
      context.quarivia.PutToDebugLog(1,"EVENT, line notification received " + PhoneEngine.intToString(lineStateMessage.getSequenceNumber()) + " " + lineStateMessage.toString());
    }
}
