/*
 * Stands in for rich templates in this edition: constructing one always throws, as do write, close
 * and load, each with the same "rsb:rich_template" error.
 */
package JalvaNix;

import java.io.InputStream;

class UnsupportedRichTemplate implements RichTemplate {

  public UnsupportedRichTemplate(String tagData, String templateName) throws PrefixedException {
    throw new PrefixedException("rsb:rich_template", "Not supported in this edition.");
  }

  @Override
  public ResourceFrame getDocument() {
    // Unlike the other members, this returns null instead of throwing.
    return null;
  }

  @Override
  public void write(ODataRequest request) throws PrefixedException {
    throw new PrefixedException("rsb:rich_template", "Not supported in this edition.");
  }

  public void close() throws PrefixedException {
    throw new PrefixedException("rsb:rich_template", "Not supported in this edition.");
  }

  public void load(InputStream input) throws PrefixedException {
    throw new PrefixedException("rsb:rich_template", "Not supported in this edition.");
  }
}
