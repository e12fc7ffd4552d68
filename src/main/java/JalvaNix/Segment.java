package JalvaNix;

import java.util.Vector;

/**
 * Container class for EDI segment.
 */
public class Segment extends EdiStructure {

  // name - name of segment
  private String        name;    // Name of segment - i.e. "NM1", etc.

  // text - may not be set
	private String        text;    // text of the segment

  // elements - vector of edi elements for the Segment (EdiElement objects)
	private Vector        elements = new Vector(); // list of EdiElement

  // schema and occurrence
	private int           occurrence; // Index of occurrence for this segment (1-based)
	private SegmentDefinition       schema;     // Schema for this segment

  // any error that may have occurred when processing Segment
  private CmsException pendingError;

  // whether elements are strict
  private boolean       strict   = false;   // Whether to force Element to be valid
  
  // Offset Start and End per Segment
	private int startOffset;
	private int endOffset;

  public Segment() {
    schema = null;
    occurrence = 0;
    startOffset = 0;
    endOffset = 0;
    pendingError = null;
  }
  
  public Segment(int start,int end) {
    this();
    startOffset = start;
    endOffset = end;
  }
  
  /**
   * Attach a schema to this segment.
   * @param vSegment  the schema for this segment definition
   */
  public void attachSchema(SegmentDefinition vSegment) {
    // Attaching resets the segment: occurrence, elements, text and pending error are cleared and
    // the name comes from the schema (null without one).
    schema = vSegment;
    occurrence = 0;
    if ( schema != null )
      name = schema.getName();
    else
      name = null;
    elements.clear();
    text = null;
    pendingError = null;
  }

  // getOccurrence - Returns the occurrence index
  public int getOccurrence() {
    return occurrence;
  }
  // setOccurrence - sets the occurrence index
  public void setOccurrence(int i) {
    occurrence = i;
  }
  // getSchema - returns the Schema
  public SegmentDefinition getSchema() {
    return schema;
  }

  /**
   * Attach a schema to this segment.
   * @param vSegment  the schema for this segment definition
   */
  public void setSchema(SegmentDefinition vSegment) {
    // Unlike attachSchema, existing elements are kept; a null schema is stored and nothing else
    // changes.
    schema = vSegment;
    if ( schema == null )
      return;
    
    // Update field definitions of the existing elements
    if( elementCount() > 0 ){
      // Only indexes present in both the segment and the schema get new definitions; extra
      // elements keep their old ones.
      for ( int i = 0; i < elementCount() && i < schema.getElementCount(); i++ ) {
        EdiElement ele = getElement(i);
        ele.updateDefinition(schema.getElementDefinition(i));
      }  
    }
  }

  // getSubValue - returns the specified subValue of a segment 
  public String getSubValue() {
      // Empty unless the schema has a subtype of kind 2.
      String subValue = "";
    if ( schema == null )
      return subValue;
    SegmentSubType subType = schema.getSubType();
    if ( subType == null ){
      return subValue;
    }
    if ( subType.getKind() == 2 ){
      subValue = subType.getValue();
    }
      return subValue;
  }

  /**
   * getValue - returns the value attribute of the schema
   */
  public String getValue() {
    // Without a schema the name stands in, and it may be null.
    return schema != null ? schema.getValue() : getName();
  }

  // Getters and setters
  public String getName() {
    return name;
  }
  public void setName(String sName) {
    name = sName;
  }
  public String getText() {
    return text;
  }
  public void setText(String txt) {
    text = txt;
  }
  public CmsException getPendingError() {
    return pendingError;
  }
  public void setPendingError(CmsException pending) {
    pendingError = pending;
  }

  public boolean isStrict() {
    return strict;
  }

  public void setStrict(boolean b) {
    strict = b;
  }

  public EdiElement findElement(String name) {
    // Search for element by short or full name.
    for ( int i = 0; i < elements.size(); i++ ) {
      EdiElement ele = (EdiElement)elements.get(i);
      // Either the short or the full name may match; the first matching element wins.
      if ( EdiHelper.namesMatch(name, ele.getName()) || EdiHelper.namesMatch(name, ele.getFullName()) )
        return ele;
    }
    return null;
  }

  public EdiElement getElement(int ndx) {
    return (EdiElement)elements.get(ndx);
  }

  public int elementCount() {
    return elements.size();
  }

  /**
   * trimmedCount - Returns the count of the elements up to and including last non-null.
   * 
   * @return
   */
  public int trimmedCount() {
    // Counts back from the end past null slots and null elements with no used repeats. Example:
    // [A, null, null] gives 1; all empty gives 0.
    int cnt = elementCount();
    for ( ; cnt > 0; cnt-- ) {
      EdiElement ele = getElement(cnt - 1);
      if ( ele == null || (ele.isNull() && ele.getUsedRepeatCount() == 0) )
          continue;
        return cnt;
    }
    return cnt;
  }

  // lastElement - returns the last element
  public EdiElement lastElement() {
    return ( elements.size() > 0 ? (EdiElement)elements.get(elements.size() - 1) : null );
  }

  /**
   * isPresent - Returns true if the specified element is present and non-blank, false otherwise.
   * 
   * @param eleIdx
   * @return
   */
  public boolean isPresent(int eleIdx) {

    // Return false if index is out of range of defined elements
    if ( eleIdx < 0 || eleIdx >= elementCount() )
      return false;

    // Retrieve the element
    EdiElement ele = getElement(eleIdx);

    // Element value is not null if it contains at least one non-space character.
    return !StringUtil.isBlank(ele.getValue());
  }

  /**
   * getElementValue - Returns the value of the element at the specified position, if there is no matching element or it is not specified throw a nonexistent element
   * exception.
   * 
   * @param eleIdx
   *          the index of the element to obtain
   * @return
   * @throws CmsException
   */
  public String getElementValue(int eleIdx) throws CmsException {

    // create exception if eleIdx is -1  or
    // no element at this point exists or
    // element is out of range
    if ( eleIdx < 0 || eleIdx >= elementCount() ){
      // Out of range throws here, while isPresent returns false for the same index.
      throw EdiHelper.missingElementError(getValue(), eleIdx);
    }

    // Retrieve Element and its translated value
    EdiElement ele = getElement(eleIdx);
    return ele.getValue();
  }

  /**
   * setNumericElement - set the element to have the specified numeric value
   * @param eleIdx - the element index
   * @param value - the numeric value
   * @throws CmsException 
   */
  public void setNumericElement(int eleIdx, int value) throws CmsException {
    // The value is written as its decimal text, e.g. -5 becomes "-5".
    setElementValue(eleIdx,""+value);
  }
  
  /**
   * setElementValue - Sets the element value, creating the element if it does not exist yet.
   * 
   * @param eleIdx
   *          the index of the element to set
   * @param value
   *          the value of the element
   * @throws CmsException
   */
  public void setElementValue(int eleIdx, String value) throws CmsException {
    // Get the element or create one, if not specified, then set the value.
    EdiElement ele = getOrCreateElement(eleIdx);
    if ( ele == null ) {
      throw EdiHelper.missingElementError(getValue(), eleIdx);
    }

    // If element is not a composite then simple setting of value is used
    if ( !ele.isComposite() ) {
      ele.setValue(value);
    } else {
      // Else we have a composite, which only takes an empty value while it is null
      if ( !StringUtil.isNullOrEmpty(value) || !ele.isNull() ) {
        throw EdiHelper.compositeValueError(getValue(), eleIdx);
      }
      ele.setValue(value);
    }
  }

  public void setComponentValue(int eleIdx, int compIdx, String value) throws CmsException {
    // Get the element or create one, if not specified, then set the value.
    EdiElement ele = getOrCreateElement(eleIdx);
    if ( ele != null ) {
      // If element is a simple element (i.e. has a definition) and it is not
      // A composite then exception
      if ( ele.getDefinition() != null && !ele.isComposite() ) {
        throw EdiHelper.notCompositeError(getValue(), eleIdx);
      }
      ele.setComponentValue(compIdx, value);
    } else {
      throw EdiHelper.missingElementError(getValue(), eleIdx);
    }
  }

  public void setSubcomponentValue(int eleIdx, int compIdx, int subComp, String value) throws CmsException {
    // Get the element or create one, if not specified, then set the value.
    EdiElement ele = getOrCreateElement(eleIdx);
    if ( ele != null ) {
      // If element is a simple element (i.e. has a definition) and it is not
      // A composite then exception
      if ( ele.getDefinition() != null && !ele.isComposite()  )
        throw EdiHelper.notCompositeError(getValue(), eleIdx);
      ele.setSubcomponentValue(compIdx, subComp, value);
    } else {
      throw EdiHelper.missingElementError(getValue(), eleIdx);
    }
  }

  /**
   * getStartOffset - Returns the start position of the specified element. 
   * * @param iEle - the element index (1-based).
   * 
   */
  public int getStartOffset(int iEle){
    // iEle is 1-based; 0 or an empty segment gives the segment's own start offset.
    if ( iEle == 0 || elements.size() == 0 )
      return startOffset;
    
    // Adjust for zero based element index
    iEle--;
    
    //Check if the current element is in range, else return the last element's start offset
    if ( elements.size() <=  iEle)
      return ((EdiElement)elements.get(elements.size()-1)).getStartOffset();
    
    return ((EdiElement)elements.get(iEle)).getStartOffset();
  }
  
  /**
   * getEndOffset - Returns the end position of the specified element. 
   * @param iEle
   * @return
   */
  public int getEndOffset(int iEle){
    if ( iEle == 0 || elements.size() == 0 )
      return endOffset;
    
    // Adjust for zero based element index
    iEle--;
    
    //Check if the current element is in range, else return the end of the last element's value
    if ( elements.size() <=  iEle)
      return ((EdiElement)elements.get(elements.size()-1)).getEndOffset() + lastElement().getValue().length();
    
    return ((EdiElement)elements.get(iEle)).getEndOffset();
  }
  
  // getElementDefinition - returns the definition for the element
  public ElementDefinition getElementDefinition(int iEle){
    return (schema == null ?  null : schema.getElementDefinition(iEle));
  }

  /**
   * addElement - Adds the specified element to the Segment
   * 
   * @param ele
   *          the element for add
   */
  public void addElement(EdiElement ele) {
    if ( StringUtil.isBlank(ele.getName()) ) {
      // The generated name uses the 1-based position the element is about to take, so it is
      // computed before the add.
      ele.setName(EdiHelper.elementName(getName(), elementCount() + 1));
    }
    elements.add(ele);
  }

  /**
   * addComponent - Adds the specified component to the last element in the Segment.
   * 
   * @param cmp
   *          the component to add
   * @param required
   *          if set, an empty component does not replace a null composite element
   */
  public void addComponent(EdiComponent cmp, boolean required) {
    // Get the last element
    if ( elements.size() > 0 ) {
      EdiElement ele = (EdiElement)elements.get(elements.size() - 1);
      if ( ele.isNull() ){
            // A null last element with no components ignores an empty component when required is
            // set, so the element stays null.
            if ( ele.getComponentCount() == 0 && required && StringUtil.isNullOrEmpty(cmp.getValue()) )
              return; // Skip replacing a present but null element in
          // composite unless value exists.
        }
      ele.addComponent(cmp);
    }
  }

  /**
   * addSubcomponent - Adds the specified subcomponent to the last component of the last element in the Segment.
   * 
   * @param subComp
   *          the subcomponent to add
   */
  public void addSubcomponent(EdiComponent subComp) {
    // Get the last element
    if ( elements.size() > 0 ) {
      EdiElement ele = (EdiElement)elements.get(elements.size() - 1);
      EdiComposite composite = ele.getComposite();
      // The subcomponent is dropped when the last element has no composite or the composite has no
      // components.
      if ( composite != null && composite.getComponentCount() > 0 ) {
        EdiComponent comp = composite.getComponent(composite.getComponentCount() - 1);
        comp.addSubcomponent(subComp);
      }
    }
  }

  /**
   * clearLast - clear the last element's data, giving placeholder.
   */
  public void clearLast() {
    if ( elements.size() > 0 ) {
      ((EdiElement)elements.get(elements.size() - 1)).clear();
    }
  }

  /**
   * rebuildLastElement - Rebuilt the last element.
   * 
   * @param charInfo
   */
  public void rebuildLastElement(Delimiters charInfo) {
    // Build last element
    if ( elements.size() > 0 ) {
      EdiElement ele = (EdiElement)elements.get(elements.size() - 1);
      StringBuilder tmp = new StringBuilder();
      // The last element's value is replaced by its rendered text, delimiters included.
      ele.appendTo(charInfo, true, tmp);
      ele.setValue(tmp.toString());
    }

  }

  /**
   * rebuildLastSubcomponent - Rebuild the Last subcomponent.
   * 
   * @param charInfo
   */
  public void rebuildLastSubcomponent(Delimiters charInfo) {
    // Get the last element
    if ( elements.size() > 0 ) {
      EdiElement ele = (EdiElement)elements.get(elements.size() - 1);
      EdiComposite composite = ele.getComposite();
      if ( composite != null && composite.getComponentCount() > 0 ) {
        EdiComponent comp = composite.getComponent(composite.getComponentCount() - 1);
        StringBuilder subVals = new StringBuilder();
        comp.appendTo(charInfo, true, subVals);
        comp.setValue(subVals.toString());
      }
    }
  }

  public void resetElementCounts() {
    for ( int eleIdx = 0; eleIdx < elementCount(); eleIdx++ ) {
      EdiElement ele = getElement(eleIdx);
      // Each element goes back to its first repeat; appendTo leaves elements on the last repeat it
      // wrote.
      ele.selectRepeat(0);
    }
  }

  /**
   * requireElement - requireElement if this Element does not allow the element to be omitted
   * 
   * @param nepIdx
   */
  public void requireElement(int nepIdx) {
    if ( getOrCreateElement(nepIdx) == null )
      throw EdiHelper.missingElementError(getValue(), nepIdx);
  }

  /**
   * hasOptionalElement - Whether Element has outbound optional flag set.
   */
  @Override
  public boolean hasOptionalElement(String name) {
    for ( int i = 0; i < elements.size(); i++ ) {
      EdiElement ele = (EdiElement)elements.get(i);
      if ( EdiHelper.namesMatch(name, ele.getId()) ) {
        // True when the first element whose id matches is not present; false when no element
        // matches.
        return !ele.isPresent();
      }
    }
    return false;
  }

  public String toString() {
    return getValue();
  }

  public void appendTo(Delimiters charInfo, int eleIdx,boolean rebuild,StringBuilder tmp) {

    // Append data to segment
    tmp.append(getName());

    // A rebuild writes every element; otherwise trailing empty elements are left out through
    // trimmedCount.
    int eleCnt = rebuild ?  elementCount() : trimmedCount();
    
    // Loop through all elements appending them to the buffer
    for ( int i = eleIdx; i < eleCnt; i++ ) {
      // Append appropriate delimiter
      if ( i == eleIdx && charInfo.getLeadingSeparator() != '\0' )
        tmp.append(charInfo.getLeadingSeparator());
      else {
        if ( charInfo.getElementSeparator() != '\0' )
          tmp.append(charInfo.getElementSeparator());
      }

      // Append data to the element, including its repeats
      EdiElement ele = getElement(i);
      if (ele != null){
        // A rebuild writes all repeats, otherwise only used ones; repeats are joined by the
        // repetition separator with none after the last.
        int rptCnt =  rebuild ? ele.getRepeatCount() : ele.getUsedRepeatCount();
        if ( rptCnt > 0 ) {
          for ( int rpt = 0; rpt < rptCnt; rpt++ ) {
            ele.selectRepeat(rpt);
            ele.appendTo(charInfo, rebuild, tmp);
            if(rpt < (rptCnt - 1) ) 
              tmp.append(charInfo.getRepetitionSeparator());
          }
        } else {
          ele.appendTo(charInfo, rebuild, tmp);
        }
      }
    }

    // Terminate segment unless the terminator is the null delimiter
    char cDelim = charInfo.getSegmentTerminator();
    // A '\0' terminator writes nothing after the segment.
    if ( cDelim != '\0' )
      tmp.append(cDelim);

  }
  
  public void validateChildren(ValidationMonitor monitor,boolean x12_323) {
    
    // Ensure we have a schema
    if(schema == null || monitor == null)
      return;
    
    // Loop through elements which are parsed to ensure 
    // proper parsing of data and proper offsets index start of 0
    int eleCnt = elementCount();
    for ( int i = 0; i < eleCnt; i++ ){
      EdiElement element = getElement(i);
      
      // Call elements ability to validate itself
      element.validate(this,i+1,monitor);
      
      // A trailing delimiter is reported only for a last element that is present but null, and
      // only when x12_323 is false.
      if( !x12_323 && ((i+1) == eleCnt) && element.isPresent() && element.isNull() )
        monitor.report(14,"Segment has trailing delimiter.",getOccurrence(),getName()
            ,"000","8","6",eleCnt,getStartOffset(eleCnt),getEndOffset(eleCnt));
    }
    
    // Run through potential issues with data
    if ( schema.getElementCount() > elementCount() ){
      // Only the first missing definition is checked: with 5 defined and 3 present, only the 4th
      // is reported if required.
      ElementDefinition eleDef = schema.getElementDefinition(elementCount());
      if ( !eleDef.isOptional() )
        monitor.report(10
              ,"Data Element " + eleDef.getName() + " is required, but it's missing."
              ,getOccurrence(),getName(),"000","8","1"
              ,elementCount()+1,getStartOffset(elementCount()+1),getEndOffset(elementCount()+1));
    }
    else if ( schema.getElementCount() < elementCount() ){
      // Each element beyond the schema is reported with its 1-based position.
      for ( int i = schema.getElementCount(); i < elementCount(); i++ ){
        EdiElement ele = getElement(i);
        monitor.report(14
              ,"Element "+ ele.getName() +" is not defined in the schema, but is present."
              ,getOccurrence(),getName(),"000","8","13"
              ,(i+1),getStartOffset(i+1),getEndOffset(i+1));
      }
    }      
  }

  
  /**
   * validateAgainst - If we have a schema and a validation monitor then validate the segment using the specified
   * location and occurrence information (which comes from the containing transaction/group/etc.).
   * 
   * @param monitor
   *          the validation monitor
   */
  public void validateAgainst(SegmentDefinition sch,ValidationMonitor monitor) {
    
    // Ensure we have a schema
    if(sch == null || monitor == null)
      return;
    

    // Loop through elements which are parsed to ensure 
    // proper parsing of data and proper offsets index start of 0
    for ( int i = 0; i < elementCount(); i++ ){
      EdiElement element = getElement(i);
      
      // Call elements ability to validate itself
      element.validateAgainst(sch.getElementDefinition(i),i+1,this,monitor);
    }
    
    // Run through potential issues with data
    if ( sch.getElementCount() > elementCount() ){
      ElementDefinition eleDef = sch.getElementDefinition(elementCount());
      if ( !eleDef.isOptional() )
        monitor.report(10
              ,"Data Element " + eleDef.getName() + " is required, but it's missing."
              ,getOccurrence(),getName(),"000","8","1"
              ,elementCount()+1,getStartOffset(elementCount()+1),getEndOffset(elementCount()+1));
    }
    else if ( sch.getElementCount() < elementCount() ){
      for ( int i = sch.getElementCount(); i < elementCount(); i++ ){
        EdiElement ele = getElement(i);
        monitor.report(14
              ,"Element "+ ele.getName() +" is not defined in the schema, but is present."
              ,getOccurrence(),getName(),"000","8","13"
              ,(i+1),getStartOffset(i+1),getEndOffset(i+1));
      }
      
    }    
    

  }
  
  /**
   * validateSegment - If we have a schema and a validation monitor then validate the segment using the specified
   * location and occurrence information (which comes from the containing transaction/group/etc.).
   * 
   * @param monitor
   *          the validation monitor
   */
  public void validateSegment(ValidationMonitor monitor) {
    
    // Ensure we have a schema
    if(schema == null || monitor == null)
      return;
    
    // Validate the segment with supplied offsets
    // These are index values 0 based, and are aware of all
    // delimiters and characters within segment.
    schema.validate(this,getOccurrence(),getName(),0,startOffset,endOffset,monitor);
  
    // Also validate each element of the segment
    for ( int i = 0; i < elementCount(); i++ ){
      EdiElement ele = getElement(i);
      ele.validateOccurrence(getOccurrence(),getName(),i+1,monitor);
    }      
      
  }
  
  /**
   * validateComposite - Validates a composite instance within the specified segment instance and element instance
   * 
   * @param segment
   * @param monitor
   * @param vComposite
   *          the composite definition
   * @param iEle
   *          the element index (1-based)
   * @param composite
   *          the composite to validate
   */
  public static void validateComposite(Segment segment, ValidationMonitor monitor, CompositeDefinition vComposite, int iEle,EdiComposite composite) {

    // Only composite definitions are checked; anything else returns without a report.
    if ( (vComposite == null) || (monitor == null) || (composite == null) || !vComposite.isComposite() )
      return;

    // Run through each component within the composite
    // and validate its value against the definition
    // An optional composite without components or with an empty first component is skipped
    ElementDefinition vPart = null;
    // An optional composite with no components or an empty first component is skipped entirely.
    if ( vComposite.isOptional() )
      if ( composite.getComponentCount() <= 0 || composite.getComponent(0).isEmptyValue() )
        return;

    for ( int iComp = 0; iComp < composite.getComponentCount(); iComp++ ) {
      EdiComponent comp = composite.getComponent(iComp);

      // Verify if Component exists in definition
      // if yes then validate against it
      vPart = vComposite.getPart(iComp);
      if ( vPart != null ) {
        // Nested composites recurse with the same element index; simple parts get a 1-based
        // component index.
        if ( vPart.isComposite() )
          validateComposite(segment, monitor, (CompositeDefinition)vPart, iEle, comp);
        else
          validateSimple(segment, monitor, (SimpleDefinition)vPart, comp.getValue(), iEle, iComp + 1);
      } else 
        // Component does not exist as part of the composite
          monitor.report(0
                ,"Component at " + iComp + " is not required, but is present."
                ,segment.getOccurrence(),segment.getName(),"000","8","13", iEle, segment.getStartOffset(iEle), segment.getEndOffset(iEle));
    }

    // Verify we have not missed any required components in the composite
    if ( vComposite.getPartCount() > composite.getComponentCount() ) {
      // As for segments, only the first missing part is checked.
      vPart = vComposite.getPart(composite.getComponentCount());
      if ( !vPart.isOptional() )
        monitor.report(13,"Component " + vPart.getName() + " is required, but it's missing."
                ,segment.getOccurrence(),segment.getName(),"000","8","1", iEle, segment.getStartOffset(iEle), segment.getEndOffset(iEle));
    }
  }

  /**
   * validateSimple - Validate a simple (non-composite) element value
   * 
   * @param segment
   *          the segment
   * @param monitor
   *          thevalidation monitor
   * @param vElement
   *          the element definition
   * @param value
   *          the value to validate
   * @param sElementIdx
   *          the 1-based element index
   */
  // validateSimple - Validate a simple (non-composite) element value
  public static void validateSimple(Segment segment, ValidationMonitor monitor, SimpleDefinition vElement, String value,
      int sElementIdx,int iComp) {

    if ( monitor == null || vElement == null )
      return;

    // A required element without a value is missing
    if ( value == null && !vElement.isOptional() ) {
      monitor.report(10,"Data Element " + vElement.getName() + " is required, but it's missing."
            ,segment.getOccurrence(),segment.getName(),"000","8","1",sElementIdx,segment.getStartOffset(sElementIdx),segment.getEndOffset(sElementIdx));
      return;
    }

    // Verify length is valid
    if ( !isLengthValid(value, vElement.getMinLength(), vElement.getMaxLength(), vElement.isOptional()) ) {
      // Value is non-null here; "4" marks too short, "5" too long.
      String errorCode = value.length() < vElement.getMinLength() ? "4" : "5";
      
        monitor.report(11
              ,"Value for field " + vElement.getName() + " has length (" + value.length()
              + ") outside of range [" + vElement.getMinLength() + "," + vElement.getMaxLength() + "]."
          ,segment.getOccurrence(),segment.getName(),"000","8",errorCode,sElementIdx,segment.getStartOffset(sElementIdx),segment.getEndOffset(sElementIdx));
    }

    // Verify value not be within enumeration range
    if ( !vElement.isAllowedValue(value) ) {
      monitor.report(12
            ,"Value for field " + vElement.getName() + " has value (" + value
                + ") not included in enumeration."
            ,segment.getOccurrence(),segment.getName(),"000","8","7", sElementIdx, segment.getStartOffset(sElementIdx), segment.getEndOffset(sElementIdx));
    }

    // Additional Segment Validation enabled if segment in strict mode
    if(segment.isStrict() && value != null && value.length() > 0 && vElement.getDataType() > 3){
      
      switch(vElement.getDataType()){
      case 4:
      case 7:
          
          // Skip sign 
          int start = 0;
          // A leading minus is skipped. Type 4 rejects any dot; type 7 needs digits on both sides
          // of it, e.g. "-12.50" passes as 7 and fails as 4.
          if( value.charAt(0) == '-' )
              start = 1;
          
          // Format sign, integer, dot, fraction
          int     dot    = value.indexOf( '.' );
          if( 
              ( dot < 0 && !EdiHelper.isDigits(value.substring(start)) )
              || 
              (dot >= 0 && ( vElement.getDataType() == 4 
                  || !EdiHelper.isDigits(value.substring(start, dot)) || !EdiHelper.isDigits(value.substring(dot + 1)))) 
          ){
            monitor.report(12
                  ,"Value for field " + vElement.getName() + " is an invalid  decimal numeric."
                    ,segment.getOccurrence(),segment.getName()
                    ,"000","8","10", sElementIdx, segment.getStartOffset(sElementIdx), segment.getEndOffset(sElementIdx));
          }
        break;
        
      case 5:
          // Dates must be 6 or 8 characters, read as yyMMdd or yyyyMMdd.
          if( !((value.length() == 6 || value.length() == 8 ) && 
                EdiHelper.isValidDate(value, (value.length() == 6 ? "yyMMdd" : "yyyyMMdd"))) ){
            monitor.report(12
                  ,"Value for field " + vElement.getName() + " is an invalid date."
                    ,segment.getOccurrence(),segment.getName()
                    ,"000","8","8", sElementIdx, segment.getStartOffset(sElementIdx), segment.getEndOffset(sElementIdx));
        }
        break;
        
      case 6:
        // Times are 4, 6, 7 or 8 digits with hour up to 23 and minute up to 59, e.g. "2359" passes
        // and "2460" fails; later digits are not range-checked.
        if( !(( value.length() == 4 || value.length() == 6  || value.length() == 7  || value.length() == 8 ) && 
                EdiHelper.isDigits(value) && EdiHelper.parseNumber(value.substring(0,2)) <=23 &&  EdiHelper.parseNumber(value.substring(2,4)) <=59 ) ){
          monitor.report(12
                  ,"Value for field " + vElement.getName() + " is an invalid time."
                    ,segment.getOccurrence(),segment.getName()
                    ,"000","8","9", sElementIdx, segment.getStartOffset(sElementIdx), segment.getEndOffset(sElementIdx));
            
        }
        break;
      }    
    }
    
  }

  // isLengthValid - Det whether the length of the value is valid in comparison to the constraints and whether the element is needed
  private static boolean isLengthValid(String value, int minLen, int maxLen, boolean needed) {

    // needed receives the definition's optional flag: a null or empty value is valid when it is
    // set. With min 2 and max 5, "ABC" passes and "ABCDEF" fails; maxLen 0 means no upper bound.
    if ( value == null )
      return needed;
    if ( value.length() <= 0 && needed )
      return true;
    if ( value.length() < minLen )
      return false;
    if ( maxLen > 0 && value.length() > maxLen )
      return false;
    return true;

  }

  /**
   * getOrCreateElement - Gets the element at the specified index; it and any missing elements before it are created if needed.
   * 
   * @param eleIdx
   *          the 0-based element index
   * @return
   */
  private EdiElement getOrCreateElement(int eleIdx) {

    // Number of elements currently held
    int eleCnt = elements.size();
    
    // Retrieve the element, potentially null at this point
    EdiElement ele = (eleIdx < eleCnt ? (EdiElement)elements.get(eleIdx) : null);

    // If Element is null then create it and initialize it
    if ( ele == null ) {
      // An index inside the list replaces a null slot; past the end, filler elements are added
      // first, e.g. 2 elements and index 4 add fillers at 2 and 3.
      ele = new EdiElement();
      initializeElement(eleIdx, ele);

      // If Element is past end of list then create missing elements
      if ( eleIdx < eleCnt ) {
        elements.setElementAt(ele, eleIdx);
      } else if ( eleIdx >= eleCnt ) {
        // Fill in missing elements
        for ( int i = eleCnt; i < eleIdx; i++ ) {
          EdiElement filler = new EdiElement();
          initializeElement(i, filler);
          elements.add(filler);
        }
        // Set the element at index 
        elements.add(ele);
      }

      // Reset Element value in vector
      ele = (EdiElement)elements.get(eleIdx);
    }
    return ele;
  }

  /**
   * initializeElement - Attach the schema's definition for the element, if there is a schema
   * 
   * @param eleIdx
   * @param ele
   */
  private void initializeElement(int eleIdx, EdiElement ele) {
    
    // If A schema then attach the definition (SimpleDefinition or CompositeDefinition) for the
    // specified index
    if ( schema != null ) {
      // The definition at the same index is attached.
      ele.attachDefinition(schema.getElementDefinition(eleIdx));
    }
  }


}
