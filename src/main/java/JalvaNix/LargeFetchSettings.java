package JalvaNix;

class LargeFetchSettings extends FetchSettings {

  public LargeFetchSettings() {
    fetchSize = 160;
  }

}
