package JalvaNix;

/**
 * Extends the formatter to provide replacement values for {OneDriveResourceIndex}.
 */
class ResourceIndexFormatter
extends FormatterBase {

 private IndexSource indexSource;
 private int resourceIndex;

 public ResourceIndexFormatter (Object nameFormat, Object baseDate, IndexSource indexSource) {
  super(nameFormat, baseDate);
  this.indexSource = indexSource;
  this.resourceIndex = -1;
 }

 /**
  * Supplies the value for the OneDriveResourceIndex component; other components
  * are handled by the base formatter.
  */
 @Override
 protected String formatValue (FormatArgument formatArgument)
  throws CmsException {

  // A non-value request records the argument's index and writes nothing. A value request returns
  // the last recorded index, or -1 before any.
  if (formatArgument.isComponent("OneDriveResourceIndex")) {
   if (formatArgument.isValueRequest()) {
    return this.resourceIndex + "";
   }
   else {
    this.resourceIndex = formatArgument.getIndex();
    return "";
   }
  }

  return super.formatValue(formatArgument);
 }

}
