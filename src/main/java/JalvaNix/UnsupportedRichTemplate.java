package JalvaNix;

import java.io.InputStream;

class UnsupportedRichTemplate implements RichTemplate {

  public UnsupportedRichTemplate(String tagData, String templateName) throws ProcedureException {
    throw new ProcedureException("rsb:rich_template", "Not supported in this edition.");
  }

  @Override
  public ResourceFrame getDocument() {
    return null;
  }

  @Override
  public void write(ODataRequest request) throws ProcedureException {
    throw new ProcedureException("rsb:rich_template", "Not supported in this edition.");
  }

  public void close() throws ProcedureException {
    throw new ProcedureException("rsb:rich_template", "Not supported in this edition.");
  }

  public void load(InputStream input) throws ProcedureException {
    throw new ProcedureException("rsb:rich_template", "Not supported in this edition.");
  }
}
