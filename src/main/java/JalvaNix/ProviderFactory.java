package JalvaNix;

/**
 * Subclasses build a Resource from a URL, auth details and options, reporting failure as
 * PrefixedException.
 */
public
abstract
class ProviderFactory {

 /**
  * Creates a resource from the given arguments.
  */
 public abstract
 Resource create (String url, String authDetails, CreationOptions options)
  throws PrefixedException;

}
