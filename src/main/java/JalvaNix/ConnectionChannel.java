package JalvaNix;

interface ConnectionChannel {

  public void setUser(String user);

  public void reset();

  public void setHost(String host);

  public void setPath(String path);

  public void setMode(int mode);

  public void open();

  public void setCredentials(Credentials credentials);

  public void setAutoCommit(boolean autoCommit);

  public void setListener(ConnectionListener listener);

  public void setTimeout(int timeout);

  public void setPort(int port);

  public void setCharset(String charset);

  public void setDatabase(String database);

  public void close();

  public boolean isConnected();

  public String getSetting(String name);

  public void setPassword(String password);

  public void flush();

  public void writeData(byte[] data) throws PrefixedException;

  public void setHandler(ResponseHandler handler);

}
