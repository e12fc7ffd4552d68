/*
 * Adapts a ProtocolClient to an MqttConnection by passing failure, warning, info, completion,
 * status, request, payload and message callbacks to that connection. The constructor takes the
 * connection's settings, then sets the protocol to mqtt, the mode to 2 and secure to false.
 * Payloads that arrive while drainPending runs are dropped instead of passed on.
 */
package JalvaNix;

class MqttAdapter extends ProtocolClient
{
  private MqttConnection delegate = null;
  /**
   * True only while drainPending runs. The finally block clears it even when draining throws.
   */
  private boolean draining = false;

  public MqttAdapter(MqttConnection mqttConnection)
  {
    super(null, mqttConnection.settings);
    this.delegate = mqttConnection;
    applyDefaults();
  }

  @Override
  public void drainPending()
  {
    this.draining = true;
    try {
      super.drainPending();
    } finally {
      this.draining = false;
    }
  }

  @Override
  public void notifyFailure(int code, String errorData)
  {
    this.delegate.onFailure(code, errorData);
  }

  @Override
  public void notifyWarning(int warningCode, String details)
  {
    // Warnings go to the base handler first and then to the connection. Every other callback goes
    // only to the connection.
    super.notifyWarning(warningCode, details);
    this.delegate.onWarning(warningCode, details); }

  @Override
  public void notifyInfo(int code, String data) { this.delegate.onInfo(code, data); }

  @Override
  public void notifyComplete() { this.delegate.onComplete(); }

  @Override
  public void notifyStatus(String status) { this.delegate.onStatus(status); }

  // payloads arriving while pending data is drained are not passed on
  @Override
  protected void deliverPayload(int idx, byte[] payload, boolean eof, boolean success)
  {
    // Only the payload and the eof flag reach the connection; idx and success are not passed on.
    if (!this.draining) this.delegate.onPayload(payload, eof);
  }

  @Override
  public void notifyRequest(String httpMethod, int status, String contentEncoding, String eventData)
  {
    this.delegate.onRequest(httpMethod, status, contentEncoding, eventData);
  }

  @Override
  public void deliverMessage(byte[] payload, String contentEncode, String contentType, String topic, boolean[] topicDivisions) {
    this.delegate.onMessage(payload, contentEncode, contentType, topic, topicDivisions);
  }

  private void applyDefaults() {
    setProtocol("mqtt");
    setMode(2);
    setSecure(false);
  }
}
