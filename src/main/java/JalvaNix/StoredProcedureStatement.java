/*
 * Executes stored procedure (SP) and EXEC statements. Procedures whose names match the two license
 * entries run locally through a ProcedureLoader; all others go through the dispatcher's executor,
 * with its statement reused while a connection is set. Procedure metadata is loaded lazily by
 * loadMetadata, which fills result, parameter and bound columns plus parameter-binding expressions
 * that line up index by index with the bound columns. bindParameters and rewriteToCall use these
 * lists to rename incoming parameters and CALL arguments to procedure column names, and the static
 * helpers turn named parameters or EXEC arguments into a CallStatement ordered by the procedure's
 * IN, OUT and INOUT columns. With query pass-through on, binding and rewriting are skipped.
 */
package JalvaNix;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Statement that executes stored procedures and EXEC statements.
 */
public class StoredProcedureStatement extends BaseStatement {
   /**
    * Compared case-insensitively with the resolved procedure name in isExecProcedure; a match
    * routes execution to executeRsbProcedure.
    */
   private static final String[] LICENSE_PROCEDURES = new String[] { 
      "sys_installtriallicense", "sys_activatelicense"};

   /* procedure columns from the metadata */
   protected ColumnList resultColumns;

   /* in, out and in/out procedure columns */
   protected ColumnList parameterColumns;

   /* columns bound to the statement parameters */
   protected ColumnList boundColumns;
   /**
    * Parameter expressions of the parsed statement; entry i corresponds to boundColumns entry i
    * after the positional binding in loadMetadata.
    */
   protected List<ColumnExpression> paramBindings; 

   private TableRef procedureName;
   /**
    * Cached result of isExecProcedure: -1 means not yet computed, 0 a license procedure, 1
    * anything else.
    */
   private int execState = -1;
   private boolean metadataLoaded;
   /**
    * Set when the metadata lists an IN column named "*", which is then removed from the result
    * columns.
    */
   protected boolean hasStarColumn; 
   /**
    * When true, loadMetadata does not query procedure columns, so resultColumns stays null and
    * each getter call runs loadMetadata again.
    */
   private boolean skipMetadata = false; 

   public StoredProcedureStatement() {
      metadataLoaded = false;
   }

   public void setSkipMetadata(boolean skipMetadata) {
      this.skipMetadata = skipMetadata; 
   }
   public boolean getSkipMetadata() {
      return  skipMetadata; 
   }

   /**
    * Each getter fills its list on demand through loadMetadata, which sets all four lists together
    * on its normal paths.
    */
   public ColumnList getResultColumns() throws Exception {
      if (this.resultColumns == null) {
         loadMetadata();
      }

      return this.resultColumns;
   }

   public ColumnList getParameterColumns() throws Exception {
      if (this.parameterColumns == null) {
         loadMetadata();
      }

      return this.parameterColumns;
   }

   public ColumnList getBoundColumns() throws Exception {
      if (this.boundColumns == null) {
         loadMetadata();
      }

      return this.boundColumns;
   }

   /**
    * @return a list of expressions that reference parameters in this stored procedure
    */
   public List<ColumnExpression> getParamBindings() throws Exception {
      if (paramBindings == null) {
         loadMetadata();
      }

      return paramBindings;
   }

   public boolean hasStarColumn() {
      return hasStarColumn;
   }

   @Override
   public ResultSource execute() throws Exception {
      // Parameters are renamed to procedure column names before anything runs, so both execution
      // paths see the final names.
      bindParameters();

      ResultSource op = null;

      // check whether the execute procedure is one of the RSB license procedure
      if (0 == isExecProcedure()) {
         op = executeRsbProcedure();
      } else {
         Executor executor = dispatcher();

         // The executor statement is built on first use and reused afterwards, and rebuilt when no
         // connection is set; Preparable statements get a back reference to this statement.
         if (this.cachedStatement == null || this.connection == null) {
            this.cachedStatement = executor(executor, 
                  new QueryRequest(this.command, getName(), null, null));

            if (this.cachedStatement instanceof Preparable) {
               ((Preparable) this.cachedStatement).setStatement(this);
            }
         }

         // initialize the proc exec with dispatcher and get results
         Hashtable<String, Object> hash = this.cachedStatement.getContext().getProperties();
         // The properties table is created when absent so the procedure name and data metadata can
         // be stored for the executor.
         this.cachedStatement.getContext().setProperties(hash == null ? new Hashtable<String, Object>() : hash);
         this.cachedStatement.getContext().getProperties().put("SpName",
               getProcedureName());
         this.cachedStatement.getContext().getProperties().put("DataMetadata",
               this.getDataMetadata());

         op = executor.execute(this.cachedStatement, this.parameters,
               getOptions());

         // A null result from the executor is reported as an unknown procedure, quoting the SQL
         // text.
         if (null == op) {
            throw ErrorWrapper.create(ErrorCategory.STMT,
                  "The \"{0}\" Stored Procedure is not found.",
                  new Object[] { this.command.getSql() });
         }
      }

      // After either path, configured create-schema procedures clear the cache; a failure there is
      // only logged and does not fail the statement.
      if (isCreateSchemaProcedure()) {
         try { 
            resetCache();
         } catch (Exception e) {
            config.log(3, LogCategory.METADATA_CACHE, 
                  "Resetting cache in CREATE SCHEMA procedure is failed. " + 
                  "Error: " + StringUtil.getMessage(e));
         }
      }

      return op;
   }

   @Override
   public void beforeExecute() throws Exception {
      super.beforeExecute();

      // The EXECUTE token is added only after the base preparation and only when execution was
      // requested.
      if (this.executeRequested) {
         addToken(32, "EXECUTE");
      }
   }

   @Override
   public void rewriteToCall() throws Exception {
      if (isPassThroughEnabled()) {
         return;
      }

      /*
       * for SP and EXEC, build a call statement out of the parameters
       * that are set on this query. 
       */
      CallStatement call = null;
      // SP statements are rebuilt from the bound parameter names and EXEC statements from their
      // argument list, each only when its option is on; both helpers receive the full result
      // column list and keep only IN, OUT and INOUT columns.
      if (config.getBoolean(Option.RebuildSPIntoCall, false) &&
            this.command.getKind() == StatementKind.SP) {
         call = buildCallFromParams(config.getParseContext(),
               getProcedureName(), getResultColumns(), this.parameters);
      } else if (config.getBoolean(Option.RebuildExecIntoCall, false) &&
            this.command.getKind() == StatementKind.EXEC) {
         call = buildCallFromExec(config.getParseContext(),
               getProcedureName(), getResultColumns(),
               this.command.getExecCall());
      }

      if (call != null) {
         // The original SQL text is kept while the parsed form becomes a CALL, and a cached
         // executor statement is pointed at the new command so it does not run the old one.
         this.command = new SqlStatement(this.command.getSql(),
               call, StatementKind.CALL);
         if (this.cachedStatement != null) {
            this.cachedStatement.getContext().setCommand(this.command);
         }
      }

      checkPassThroughOnce();

      // Each CALL argument that is one of the parameter bindings is renamed to its bound column
      // name with an "@" prefix: a binding at index 1 whose bound column is "id" becomes "@id",
      // while "@id" is kept as is.
      if (this.command.getStatement() instanceof CallStatement) {
         ColumnList boundList = getBoundColumns();
         List<ColumnExpression> paramBindings = getParamBindings();

         ExpressionList expressions = this.command.getStatement().getExpressions();
         for (int i = 0; i < expressions.size(); i++) {
            ColumnExpression expression = (ColumnExpression) expressions.get(i);

            int pos = paramBindings.indexOf(expression);
            if (pos > -1) {
               String name = boundList.getName(pos);
               if (name.startsWith("@")) {
                  expressions.set(i, expression.withName(name));
               } else {
                  expressions.set(i, expression.withName("@" + name));
               }
            }
         }
      }
   }

   /**
    * License procedures report type 0; everything else uses the base statement type.
    */
   @Override
   public int getType() {
      if (0 == isExecProcedure()) {
         return 0;
      } 

      return super.getType();
   }

   /**
    * On the first call this only records that metadata has been handled, whether or not
    * pass-through is on; later calls return at once.
    */
   protected void checkPassThroughOnce() throws Exception {
      if (this.metadataLoaded) {
         return;
      }

      try {
         if (!isPassThroughEnabled()) {
            return;
         }
      } finally {
         this.metadataLoaded = true;
      }
   }

   /**
    * Resolved once and cached. Resolved table refs take precedence; otherwise the raw SQL text is
    * resolved as an identifier and normalized, or split into catalog, schema and name, depending
    * on UseStoredProcedureIdentifiers, and if resolution throws, the whole SQL text is used as the
    * name.
    */
   protected TableRef getProcedureName() {
      if (this.procedureName != null) {
         return procedureName;
      }

      TableRef procRef = null;

      if (this.command.getTableRefs() != null) {
         // table refs were resolved, use those
         procRef = this.command.getStatement().getTable();
      } else {
         String name = this.command.getSql();

         try {
            if (this.config.isEnabled(Option.UseStoredProcedureIdentifiers)) {
               TableRef ref = NameResolver.resolveIdentifier(new RawName(name));

               procRef = NameResolver.normalize(ref);
            } else {
               TableRef ref = NameResolver.resolve(new RawName(name));
               procRef = TableRef.builder(ref.getCatalog(), ref.getSchema(), ref.getName()).build();
            }
         } catch (Exception e) {
            // if we get an exception here, just assume the name IS the procedure 
            procRef = TableRef.builder(name).build();
         }
      }

      this.procedureName = procRef;
      return procRef;
   }

   /**
    * Skipped in pass-through mode; a null list entry fails with its index. Names starting with "?"
    * are matched against bound column names, others against the statement's binding expressions
    * when a statement is parsed, and a match renames the parameter to the column name before named
    * parameters are applied.
    */
   protected void bindParameters() throws Exception {
      if (isPassThroughEnabled()) {
         return;
      }

      ParsedStatement node = this.command.getStatement();

      if (this.parameters != null) {

         for (int i = 0; i < this.parameters.size(); i++) {
            Parameter p = this.parameters.get(i);

            if (p == null) {
               throw ErrorWrapper.create(ErrorCategory.STMT,
                     "Unable to bind the parameter: {0}.",
                     Integer.valueOf(i));
            }

            String pname = p.getName();

            // first see if we can guess based on the name of the parameter...
            ResultColumn column = null;
            if (pname != null && pname.startsWith("?")) {
               column = findBoundColumn(pname, 1);
            } else if (node != null) {
               column = findBindingColumn(pname, 0);
            }

            if (column != null) {
               // found the column, give the parameter the column's name
               p.setName(column.getName());
            } 
         }

         // apply the command's named parameters
         if (this.command.getStatement() != null) {
            applyNamedParameters(this.command, this.parameters, 
                  this.config.getParameterOptions()); 
         }       
      } 
   }

   /**
    * Linear scan returning the first result column whose name matches through
    * StringUtil.matchesNameAt, or null when none does; metadata is loaded first if needed.
    */
   protected ResultColumn findResultColumn(String name, int stripLevel) throws Exception {
      ColumnList cl = getResultColumns();
      for (int i = 0; i < cl.size(); i++) {
         ResultColumn col = cl.get(i);

         if (StringUtil.matchesNameAt(col.getName(), 0, name, stripLevel)) {
            return col;
         }
      }

      return null;
   }

   /**
    * Binding expression names are compared through StringUtil.matchesNameAt with 1 as its second
    * argument, where the column searches pass 0; on a match the bound column at the same index is
    * returned, and the scan continues when that index lies past the bound list.
    */
   protected ResultColumn findBindingColumn(String name, int stripLevel) throws Exception {
      // we need to see if the parameter that we're about to set
      // corresponds to a bound column in the stored procedure
      List<ColumnExpression> params = getParamBindings();


      for (int i = 0; i < params.size(); i++) {
         ColumnExpression c = params.get(i);
         if (StringUtil.matchesNameAt(c.getName(), 1, 
               name, stripLevel)) {

            // this column matched it's corresponding param position
            // now, does that position correspond to a real column?
            ColumnList boundList = getBoundColumns();
            if (i < boundList.size()) {
               return boundList.get(i);
            }
         }
      }

      return null;
   }

   /**
    * Returns the first bound column whose name matches, or null.
    */
   protected ResultColumn findBoundColumn(String name, int stripLevel) throws Exception {
      // find a bound column whose name matches the parameter name
      ColumnList bl = getBoundColumns();
      for (int i = 0; i < bl.size(); i++) {
         ResultColumn col = bl.get(i);

         if (StringUtil.matchesNameAt(col.getName(), 0, name,
               stripLevel)) {
            return col;
         }
      }

      return null;
   }

   /**
    * Configured names are compared case-insensitively with the procedure name after any ".rsb"
    * suffix is removed; the result is false when the option is unset or the name is null.
    */
   private boolean isCreateSchemaProcedure() throws Exception {
      String[] createSchemaProcedures = (String[])ConfigReader.get
         (Option.CreateSchemaProcedures);
      if (createSchemaProcedures != null) {
         TableRef ref = getProcedureName();
         if (ref != null && ref.getName() != null) {
            for (int i = 0; i < createSchemaProcedures.length; i++) {
               if (StringUtil.equalsIgnoreCase(ref.getName(), 
                     stripRsbSuffix(createSchemaProcedures[i]))) { 
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Computed once; a null procedure reference is treated as a non-license procedure.
    */
   private int isExecProcedure() {
      if (-1 == this.execState) {
         this.execState = 1; // default to a non-exec procedure

         TableRef ref = getProcedureName();
         if (null != ref) {

            // look through the hardcoded list of procedures we support here and see if they match
            String[] array = LICENSE_PROCEDURES;
            for (String element : array) {
               if (StringUtil.equalsIgnoreCase(element, ref.getName()) == true) {
                  this.execState = 0;
               }
            }
         }
      }

      return this.execState;
   }

   /**
    * Executes an RSB procedure
    * 
    * @return an Operation handling the result
    * @throws Exception if it fails
    */
   private ResultSource executeRsbProcedure() throws Exception {
      // The definition is looked up under the procedure name plus ".rsb"; a null result means no
      // such procedure.
      TableRef procedure = getProcedureName();
      ProcedureLoader loader = new ProcedureLoader(this.config, 
            null);

      ProcedureDef procDef = loader.load(
            procedure.getName() + "." + "rsb", 
            2);

      if (null == procDef) {
         throw ErrorWrapper.create(ErrorCategory.STMT,
               "The procedure '{0}' does not exist.",
               new Object[] { procedure.getName() });
      }

      java.util.Hashtable<String, Object> params = 
         new java.util.Hashtable<String, Object>();

      // Parameters with null values are left out, and names are lowercased to form the argument
      // keys.
      if (this.parameters != null) {
         int paramsCount = this.parameters.size();
         for (int i = 0; i < paramsCount; i++) {
            Parameter param = this.parameters.get(i);
            if (param.getValue() != null) params.put(param.getName().toLowerCase(), param.getValue());
         }
      }

      ProcedureOutput out = new ProcedureOutput();

      // The procedure is compiled from a call built of its name and arguments and run against the
      // loaded definition; the caller then gets an empty result with no columns and no rows.
      loader.run(loader.compile(CallBuilder.build(procedure.getName(), params), out), procDef);

      // finish off results
      return new ResultBuilder(this.config, null)
            .build(new Argument[0], new java.util.Vector<Vector>()).toOperation();
   }

   /**
    * In pass-through mode bound columns mirror the statement metadata, numbered from 1, and every
    * other list is empty. Otherwise the procedure's columns come from DatabaseMetaData, overloads
    * are narrowed by filterProcedureColumns, IN, OUT and INOUT rows become parameter columns, and
    * failures are wrapped as STMT errors.
    */
   protected void loadMetadata() throws Exception {
      checkPassThroughOnce();

      // Runs only while resultColumns is null, so a completed load is not repeated.
      if (this.resultColumns == null) {
         if (isPassThroughEnabled()) {
            this.boundColumns = new ColumnList();
            int paramPos = 1;

            if (getMetadata() != null) {
               for (ColumnMeta md  : getMetadata().getColumns()) {
                  ResultColumn aCol = new ResultColumn(
                        paramPos++,
                        md.name,
                        "",
                        "",
                        "",
                        md.name,
                        md.dataType,
                        md.size,
                        md.scale,
                        md.radix,
                        md.nullable,
                        md.readOnly,
                        false,
                        null,
                        null,
                        null);

                  this.boundColumns.add(aCol);
               }
            }

            this.resultColumns = new ColumnList(); 
            this.parameterColumns = new ColumnList();
            this.paramBindings = new ArrayList<ColumnExpression>();
            return; 
         } 

         try {
            TableRef ref = getProcedureName();

            // The reference's catalog is passed as the catalog argument of getProcedureColumns.
            String productName = ref.getCatalog();
            String schemaName = ref.getSchema();
            String simpleName = ref.getName();

            if (!skipMetadata) {        	
               this.resultColumns = new ColumnList(getDataMetadata().
                     getProcedureColumns(productName, schemaName, simpleName));
               //Filter Procedure columns
               this.resultColumns = filterProcedureColumns(this.resultColumns); 
               this.parameterColumns = new ColumnList();

               if (this.resultColumns != null) {
                  for (ResultColumn col : this.resultColumns.columns()) {
                     // An IN column named "*" is removed and only flagged; OUT, INOUT and other IN
                     // rows become parameter columns, while other types stay only in the result
                     // columns.
                     if("*".equals(col.getName()) && col.getColumnType() == DatabaseMetaData.procedureColumnIn) {
                        this.hasStarColumn = true;
                        this.resultColumns.remove(col);
                     } else if (col.getColumnType() == DatabaseMetaData.procedureColumnIn
                           || col.getColumnType() == DatabaseMetaData.procedureColumnOut
                           || col.getColumnType() == DatabaseMetaData.procedureColumnInOut) {
                        this.parameterColumns.add(col);
                     }
                  }
               } 
            }
         } catch (Exception ex) {
            throw ErrorWrapper.wrap(ex, ErrorCategory.STMT);
         }

         if (this.command != null && this.command.getStatement() != null &&
               this.command.getKind() != StatementKind.EXEC) {
            // Parameter columns are null when metadata was skipped, leaving nothing to bind.
            int paramCount = this.parameterColumns == null ? 0 : this.parameterColumns.size();

            ExpressionList expressions = this.command.getStatement().getExpressions();
            
            this.boundColumns = new ColumnList();
            this.paramBindings = new ArrayList<ColumnExpression>(paramCount);
            boolean validParams = true;

            if (validParams) {
               for (int i = 0; i < paramCount; i++) {
                  if (i < expressions.size()) {
                     ColumnExpression e = (ColumnExpression) expressions.get(i);

                     // Only parameter-marker expressions bind, by position: for CALL p(?, 5, ?)
                     // with columns a, b and c, boundColumns becomes [a, c] and paramBindings
                     // holds the first and third expressions.
                     if (e != null && e.isParameter()) { 		
                        ResultColumn col = this.parameterColumns.get(i);
                        this.boundColumns.add(col);
                        this.paramBindings.add(e);
                     }
                  } else {
                     // fewer expressions than parameter columns is only OK if
                     // every unspecified required column has a default
                     ResultColumn col =
                     this.parameterColumns.get(i);
                     // Missing trailing arguments are allowed only for optional columns or columns
                     // with a default: two parameter columns and one expression fail if the second
                     // column is required and has no default.
                     if (col.isRequired() && 
                           col.getAttribute("default") == null) {
                        throw ErrorWrapper.create(ErrorCategory.STMT, 
                        "The number of parameters specified does not match the number of required parameters to execute this procedure.");
                     }
                  }
               }	
            }
         } else {
            // no expressions, all parameter columns are also bound
            this.boundColumns = this.parameterColumns;
            // EXEC statements reach this branch as well, so their parameters are matched by bound
            // column name alone, with no binding expressions.
            this.paramBindings = new ArrayList<ColumnExpression>(); 
         }
      }
   }

   /**
    * Checks whether passthrough mode is enabled 
    * @return TRUE if passthrough is enabled, FALSE otherwise 
    */
   private boolean isPassThroughEnabled() {
      // Both the AllowQueryPassThroughForSP option and the QueryPassthrough property must be true.
      return this.config.getBoolean(Option.AllowQueryPassThroughForSP, false) &&
      this.config.getBooleanProperty("QueryPassthrough", false) ;
   }

   /**
    * In case of overloaded stored procedures with the same name and a different number of parameters,
    * find the stored procedure which matches the number of parameters in the Call statement.
    * @param pcolList Output of getDataMetadata().getProcedureColumns()
    */
   private ColumnList filterProcedureColumns(ColumnList pcolList) throws Exception {
      // Consecutive rows with the same procedure name, compared case-insensitively, form one
      // group, and a change of name starts a new one; RETURN, RESULT and UNKNOWN rows are not
      // added to a group, though such a row can still open one.
      List<ResultColumn> list = pcolList.toList();
      List<List<ResultColumn>> procList = new ArrayList<List<ResultColumn>>();
      List<ResultColumn> subList = null ;

      String preProcName = null;
      for (int i=0; i< list.size(); i++) {
         ResultColumn col = list.get(i); 
         boolean skipColumn = (col.getColumnType() == DatabaseMetaData.procedureColumnReturn ||
               col.getColumnType() == DatabaseMetaData.procedureColumnResult ||
               col.getColumnType() == DatabaseMetaData.procedureColumnUnknown) ? true : false;

         if (i > 0 && StringUtil.equalsIgnoreCase(preProcName, col.getProcedureName())) {

            if (!skipColumn) {
               subList.add(col);
            }
         } else {
            preProcName = col.getProcedureName();
            subList = new ArrayList<ResultColumn>(list.size());
            if (!skipColumn) {
               subList.add(col);
            }
            procList.add(subList);
         }
      }

      /* procList contains all the overloaded procedures
       * subList contains one procedure information
       * */
      //In case we did not get more than one procedure, return current columns
      if (procList.size() <= 1) {
         // With zero or one group the list is returned unfiltered, including any RETURN or RESULT
         // rows.
         return pcolList;
      } else {
         ExpressionList parameters = this.command.getStatement().getExpressions();

         //Check for no of parameters -- return that procedure details which matches
         for (int i=0; i<procList.size(); i ++) {
            List<ResultColumn> paramList = procList.get(i);
            // The first group whose size equals the CALL's expression count wins: rows named P1,
            // P2, P2 with one argument pick the P1 group and with two the P2 group, while no equal
            // size fails.
            if (parameters.size() == paramList.size()) {
               return new ColumnList(procList.get(i).toArray(new ResultColumn[paramList.size()]));
            } 
         }

         throw ErrorWrapper.create(ErrorCategory.STMT, 
         "The number of parameters specified does not match the number of required parameters to execute this procedure.");
      }     
   }

   /** 
    * Utility method to remove the suffix from RSB procedures. 
    */
   private static String stripRsbSuffix(String in) {
      // A trailing ".rsb" is cut by its four characters, so "sys_activatelicense.rsb" becomes
      // "sys_activatelicense".
      if (StringUtil.endsWith(in, ".rsb", true)) {
         return in.substring(0, in.length()-4);
      }
      return in;
   }


   public static CallStatement buildCallFromParams(ParseContext context, 
         TableRef procedureName, 
         ColumnList procInput, ParameterList params) throws Exception {   
      HashMap<String, ColumnExpression> map = new HashMap<String, ColumnExpression>();
      for ( Parameter param : params ) {
         if ( param == null) {
            continue;
         }
         String key = param.getName();
         map.put((key.startsWith("@") ? key.substring(1) : key).toLowerCase(), new ColumnExpression(key));
      }
      return buildCallFromMap(context, procedureName, procInput, map);
   }

   public static CallStatement buildCallFromExec(ParseContext context,
         TableRef procName, ColumnList procInput,
         StoredProcedureCall exec) throws Exception {
      ExpressionList execExprs = exec.getFields();
      boolean positional;
      // No arguments, or a first argument without a name, selects positional mapping; the first
      // argument alone decides the mode.
      if (execExprs.size() == 0) {
         positional = true;
      } else {
         positional = StringUtil.isNullOrEmpty(((Identifier)execExprs.get(0)).getName());
      }

      // Unnamed arguments are mapped by position
      if(positional) {
         return buildCallFromPositional(context, procName, procInput, execExprs);
      }

      // Named arguments are mapped by name; we can't mix positional and named parameters
      HashMap<String, ColumnExpression> map = new HashMap<String, ColumnExpression>();
      // In named mode every argument must carry a name; keys are lowercased with one leading "@"
      // removed, so "@Qty" matches a column named "Qty".
      for (ExecArgument arg : (ExpressionList<ExecArgument>) execExprs) {
         if (StringUtil.isNullOrEmpty(arg.getName())) {
            throw ErrorWrapper.create(ErrorCategory.STMT, 
                  "Error converting EXEC query to CALL syntax: {0}",
                  new Object[] {"Cannot mix named and positional EXEC parameters"});
         }
         String key = arg.getName().toLowerCase();
         if (key.startsWith("@")) {
            key = key.substring(1);
         }
         map.put(key, (ColumnExpression) arg.getBindValue());
      }
      return buildCallFromMap(context, procName, procInput, map);
   }

   private static CallStatement buildCallFromMap(ParseContext context, 
         TableRef procedureName, 
         ColumnList procInput,
         HashMap<String,ColumnExpression> map)
   throws Exception{
      CallStatement call = new CallStatement(context);
      call.setTable(procedureName);
      call.setProcedureName(procedureName.getName());

      // Note - the order here must match the order returned by getParameterColumns()
      ExpressionList expressions = new ExpressionList();
      // Arguments follow column order and include OUT and INOUT columns, since isInputColumn
      // accepts all three types; a column with no map entry gets a NULL value, and map entries
      // without a matching column are dropped.
      for(int i = 0; i < procInput.size(); i++) {
         ResultColumn column = procInput.getColumn(i);
         if(!isInputColumn(column)) {
            continue;
         }
         String name = procInput.getName(i);
         String key = name.toLowerCase();
         if(map.containsKey(key)) {
            expressions.add(map.get(key));
         } else {
            expressions.add(new ColumnExpression(Value.nullValue()));
         }
      }
      call.setArguments(expressions);

      return call;
   }

   private static CallStatement buildCallFromPositional(ParseContext context,
         TableRef procedureName, ColumnList procInput,
         ExpressionList<ExecArgument> execExprs)
   throws Exception {

      CallStatement call = new CallStatement(context);
      call.setTable(procedureName);
      call.setProcedureName(procedureName.getName());

      // Count number of input parameters for procedure
      int numberProcInputs = 0;
      // Counts IN, OUT and INOUT columns, the same set buildCallFromMap fills.
      for(int i = 0; i < procInput.size(); i++) {
         if(isInputColumn(procInput.getColumn(i))) {
            numberProcInputs++;
         }
      }

      // Extra arguments beyond the procedure inputs are ignored
      ExpressionList expressions = new ExpressionList();
      Iterator<ExecArgument> execIter = execExprs.iterator();
      while(execIter.hasNext()) {
         ExecArgument arg = execIter.next();
         // Once every input slot is filled, the remaining arguments are skipped before the name
         // check, so only the arguments that are used are tested for names.
         if(numberProcInputs == 0) {
            continue;
         }
         numberProcInputs--;

         if(!StringUtil.isNullOrEmpty(arg.getName())) {
            // Sorry, no mixing named and positional EXECARGs
            throw ErrorWrapper.create(ErrorCategory.STMT, 
                  "Error converting EXEC query to CALL syntax: {0}",
                  new Object[] {"Cannot mix named and positional EXEC parameters"});
         }
         expressions.add((ColumnExpression) arg.getBindValue());
      }

      // If not enough EXEC args, pad out with nulls
      for(; numberProcInputs > 0; numberProcInputs--) {
         expressions.add(new ColumnExpression(Value.nullValue()));
      }
      call.setArguments(expressions);

      return call;
   }

   /**
    * OUT columns count too, so they also receive an argument slot in the CALL.
    */
   private static boolean isInputColumn(ResultColumn column) {
      return column.getColumnType() == DatabaseMetaData.procedureColumnIn ||
      column.getColumnType() == DatabaseMetaData.procedureColumnOut ||
      column.getColumnType() == DatabaseMetaData.procedureColumnInOut;
   }

}
