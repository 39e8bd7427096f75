package observer;

/**
 * Listener handed to MyMQTTService through MqttServiceConnection.
 */
public interface EcuAdapter {
}
