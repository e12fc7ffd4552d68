package JalvaNix;

import java.util.Hashtable;

class ControlChannel extends TransportComponent
    implements ChannelEvents {

  private ChannelSettings settings = null;

  private ChannelListener listener = null;

  private Hashtable frameBuffers = new Hashtable();

  private boolean controlActive = false;

  public ControlChannel(Object listener, Object agent, ChannelSettings settings) {
    super(null, agent);
    this.settings = settings;
    if (listener instanceof ChannelListener) {
      this.listener = (ChannelListener)listener;
    }
    if (this.settings.getMode() == 2) {
      setSecureMode(true);
    }
  }

  @Override
  public boolean isControlActive() {
    return controlActive;
  }

  @Override
  public void setControlActive(boolean active) {
    if (isControlActive() && active) {
      throw new CmsException(104,
          "Control is already Active.");
    }
    setTimeout(settings.getTimeout());
    this.controlActive = active;
    this.frameBuffers = new Hashtable();
  }

  @Override
  public void writeFramed(byte[] content) throws CmsException {
    if (content == null || content.length == 0) {
      return;
    }
    int size = content.length;
    String peerHost = settings.getRemoteHost();
    int peerPort = settings.getRemotePort();
    byte[] sizeBlock = CmsUtil.toBytes((long)size, 2);
    byte[] data = CmsUtil.concat(sizeBlock, content);
    int length = 2 + size;
    setSendOffset(0);
    if (!isConnected()) {
      // configure session
      setLocalBinding(settings.getLocalHost());
      setLocalBinding(settings.getLocalPort());
      setRemoteHost(peerHost);
      setRemotePort(peerPort);
      setConnectedState(true);
    }
    else if (!getRemoteHost().equals(peerHost) || getRemotePort() != peerPort) {
      setConnectedState(false);
      setRemoteHost(peerHost);
      setRemotePort(peerPort);
      setConnectedState(true);
    }
    send(data, 0, length);
  }

  private void setConnectedState(boolean connect) {
    setTimeout(60);
    setConnected(connect);
    setTimeout(settings.getTimeout());
  }

  private void accumulatePacket(byte[] buffer, String peerHost, int peerPort) {
    String peerKey = peerHost + ":" + peerPort;
    ByteQueue frame = null;
    if (!frameBuffers.containsKey(peerKey)) {
      frame = new ByteQueue();
      ConcurrentUtil.mapPut(frameBuffers, peerKey, frame);
    }
    else {
      frame = (ByteQueue)ConcurrentUtil.mapGet(frameBuffers, peerKey);
    }
    frame.append(buffer);
    int frameSize;
    while (frame.size() >= 2 && frame.size() >= (frameSize = CmsUtil.toInt(frame.getBytes(), 0, 2)) + 2) {
      byte[] content = CmsUtil.slice(frame.getBytes(), 2, frameSize);
      settings.onDataReceived(content, peerHost, peerPort);
      frame.remove(0, frameSize + 2);
      try {
        setReceiveState(false, false);
      }
      catch (CmsException ex) {

      }
    }
  }

  @Override
  public void receiveFrame(byte[] frame, boolean broadcast) {
    accumulatePacket(frame, getRemoteHost(), getRemotePort());
  }

  @Override
  public void reportError(int code, String message) {
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  @Override
  public void reportStatus(String message) {
    if (listener != null) {
      listener.onStatus(getRemoteAddress(), getRemotePort(), message);
    }
  }

  @Override
  public void reportData(byte[] data, String requestUrl,
                         String method, String contentType,
                         boolean[] status) {
    if (listener != null) {
      listener.onData(getRemoteHost(),
                   getRemotePort(),
                   data,
                   requestUrl,
                   method,
                   contentType,
                   status);
    }
  }

  @Override
  public void beginSession() {
    super.startSession();
  }

  @Override
  public void endSession() {
    super.finishSession();
  }

  @Override
  public void abortTransfer() {
    super.abort();
  }

}
