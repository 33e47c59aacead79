package quarivia;

/**
 * Receives the engine's notifications: every message first, then the callback of its kind.
 * Each callback does nothing unless overridden.
 */
abstract class NotificationListener {

  public void onNotification(ProtocolMessage message) {
  }

  public void onLogNotification(ProtocolMessage.LogMessage logMessage) {
  }

  public void onLineNotification(ProtocolMessage.SimpleMessage lineMessage) {
  }

  public void onLineStateNotification(ProtocolMessage.StatusMessage lineStateMessage) {
  }
}
