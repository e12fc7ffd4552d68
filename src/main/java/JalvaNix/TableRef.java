/*
 * Represents one entry of a FROM clause: a named table with optional database, schema and alias, a
 * nested query, a nested join wrapped through parent, or a table-valued function held in
 * nestedRef. Instances are created only through Builder, whose build stores the three name parts
 * in a columns array as database, schema, name and sets the alias to the name when none was given.
 * qualifiedName joins the non-null parts of that array, and getRoot walks parents and subqueries
 * to the outermost reference. clone and Builder(TableRef) copy the array so later builds cannot
 * change the source reference.
 */
package JalvaNix;

import java.util.ArrayList;

/**
 * Reference to a table in a FROM clause.
 *
 * Supports:
 * <ul>
 * <li>Table names.</li>
 * <li>Table aliases.</li>
 * <li>Database schemas.</li>
 * <li>Nested queries.</li>
 * <li>Join trees.</li>
 * </ul>
 *
 * It's possible for the name or alias to be NULL, by itself or member of a join tree.
 * In this case TableRef refers to a nested query or a set of joined tables
 */
public final class TableRef implements SyntaxNode, Visitable {

    private final String database;
    private final String schema;
    private final String name;
    private final String alias;
    private final JoinClause join;
    private final TableRef parent;
    private final QueryNode query;
    private final TableOption option;
    private final TableInfo info;
    private final TableExtras extra;
    /**
     * Built as {database, schema, name}; qualifiedName reads it, and elements beyond index 2 are
     * placed before the first three.
     */
    private final String[] columns;
    /**
     * Defaults to -1 in the builder; it is copied by clone and by the copy builder.
     */
    private int index;
    private NodeReference ref;
    private SyntaxNode nestedRef;

    /**
     * Private, so build is the only path in, which guarantees that columns is filled and alias is
     * defaulted.
     */
    private TableRef(Builder builder) {
        this.columns = builder.columns;
        this.database = builder.database;
        this.schema = builder.schema;
        this.name = builder.name;
        this.alias = builder.alias;
        this.option = builder.option;
        this.join = builder.join;
        this.parent = builder.parent;
        this.query = builder.query;
        this.info = builder.info;
        this.extra = builder.extra;
        this.index = builder.index;
        this.ref = builder.ref;
        this.nestedRef = builder.nestedRef;
    }

    /**
     * Creates a placeholder table reference with the given alias.
     */
    public static TableRef placeholder(String alias) {
        // The "____" name is what isPlaceholder checks, ignoring case; the alias is the only
        // meaningful field.
        return new Builder("____").alias(alias).build();
    }

    // Copies this reference, cloning the nested parts
    @Override
    public Object clone() {
        // Database and schema are not passed; build restores them from the cloned columns array,
        // elements 0 and 1. Option, info, extra and ref are shared with the original, while join,
        // parent, query and nestedRef are cloned.
        Builder builder = new Builder(this.name)
                .columns(this.columns.clone()).index(this.index)
                .alias(this.alias)
                .join(this.join != null ? (JoinClause) this.join.clone() : null)
                .parent(this.parent != null ? (TableRef) this.parent.clone() : null)
                .query(this.query != null ? (QueryNode) this.query.clone() : null)
                .option(this.option)
                .info(this.info)
                .extra(this.extra)
                .ref(this.ref)
                .nestedRef(this.nestedRef != null ? (SyntaxNode) this.nestedRef.clone() : null);

        return builder.build();
    }

    public String getCatalog() {
        return this.database;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public JoinClause getJoin() {
        return this.join;
    }

    public TableRef getParent() {
        return this.parent;
    }

    public QueryNode getSubquery() {
        return this.query;
    }

    public TableOption getOption() {
        return this.option;
    }

    public String qualifiedName() {
        // Character 0 means no quoting, because the quote appends below skip zero.
        return qualifiedName((char) 0);
    }

    public String qualifiedName(char openQuote) {
        return qualifiedName(openQuote, openQuote);
    }

    public String qualifiedName(char openQuote, char closeQuote) {
        // With neither database nor schema, only the bare name is returned, quoted when a quote
        // character is given.
        if (null == this.database && null == this.schema) {
            return quotedName(openQuote, closeQuote);
        } else {
            // Example: database null, schema "dbo", name "t", quote '"' gives the parts "\"dbo\""
            // and "\"t\"", joined as "dbo"."t"; the null database is skipped.
            ArrayList<String> cols = new ArrayList<String>();
            for (int i = 0; i < this.columns.length; i++) {
                if (null != this.columns[i]) {
                    StringBuilder col = new StringBuilder();

                    // A non-null empty part still adds an empty segment, which produces a leading
                    // or doubled dot in the output.
                    if (!StringUtil.isNullOrEmpty(this.columns[i])) {
                        if (openQuote != 0) col.append(openQuote);
                        col.append(this.columns[i]);
                        if (closeQuote != 0) col.append(closeQuote);
                    }

                    // Indices 0 to 2 keep their order; index 3 is inserted at position 0, index 4
                    // at position 1, and so on.
                    if (i < 3)
                        cols.add(col.toString());
                    else
                        cols.add(i - 3, col.toString());
                }
            }

            return StringUtil.join(".", cols);
        }
    }

    /**
     * Example: name "t" with quotes '[' and ']' gives "[t]". A null name with quoting gives a
     * literal "null" between the quotes.
     */
    private String quotedName(char openQuote, char closeQuote) {
        if (openQuote != 0)
            return openQuote + this.name + closeQuote;
        return this.name;
    }

    public String getEffectiveName() {
        String ret = getName();
        // The alias is used only when Identifiers.isValid rejects the name and an alias exists;
        // otherwise the name is returned even when it is invalid.
        if (!Identifiers.isValid(ret) && this.alias != null)
            ret = this.alias;
        return ret;
    }

    public String[] getColumns() {
        return this.columns;
    }

    public TableRef getRoot() {
        // Recursion through parent comes first, so a nested join resolves to the root of the table
        // it wraps.
        if (this.parent != null) {
            return this.parent.getRoot();
        } else if (this.query != null) {
            // For a subquery, the root is taken from the query's own table when it has one;
            // otherwise this reference is the root.
            TableRef parent = this.query.getTable();
            if (parent != null)
                return parent.getRoot();
        }
        return this;
    }

    public TableInfo getInfo() {
        return this.info;
    }

    public TableExtras getExtra() {
        return this.extra;
    }

    public NodeReference getRef() {
        return this.ref;
    }

    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    public boolean isSubquery() {
        return this.query != null;
    }

    public boolean hasParent() {
        return this.parent != null;
    }

    public boolean hasOption() {
        return this.option != null;
    }

    public boolean isSimple() {
        return !isSubquery() && !hasParent() && !hasJoin();
    }

    public boolean isPlaceholder() {
        // Matches the name set by placeholder without regard to case.
        return StringUtil.equalsIgnoreCase(this.name, "____");
    }

    public boolean hasJoin() {
        return this.join != null;
    }

    public boolean hasInfo() {
        return this.info != null;
    }

    public boolean aliasDiffers() {
        // True when only an alias exists, or when both exist and differ with case-sensitive
        // comparison; false when the alias is null.
        return (getName() == null && getAlias() != null)
                || (getName() != null && getAlias() != null && !getName().equals(getAlias()));
    }

    // A derived table whose columns can be looked up in its query
    public boolean isResolved() {
        return this.query != null;
    }

    public ParsedStatement getQueryNode() {
        return this.query;
    }

    // The name the query uses for this table: its alias, else its name
    public String getLookupName() {
        // After build this is normally the alias, since build fills a missing alias with the name.
        return this.alias != null ? this.alias : this.name;
    }

    public String getKeyspace() {
        return this.name;
    }

    public String getDisplayName() {
        return qualifiedName();
    }

    // The table-valued function this table reads, if any
    public FunctionCall getFunctionCall() {
        // Any other kind of node in nestedRef yields null.
        return this.nestedRef instanceof FunctionCall ? (FunctionCall) this.nestedRef : null;
    }

    public boolean isFunction() {
        return getFunctionCall() != null;
    }

    public Object getInlineTable() {
        return null;
    }

    public Object getDerivedSource() {
        return this.query;
    }

    public boolean isDerived() {
        return this.query != null;
    }

    public boolean isGenerated() {
        return false;
    }

    public boolean isUnnest() {
        return false;
    }

    public boolean isNest() {
        return false;
    }

    public String getUnnestPath() {
        return null;
    }

    public JoinHint getHint() {
        return null;
    }

    public JoinHint getIndexHint() {
        return null;
    }

    // A table with no alias at all (the builder gives every table one)
    public boolean isAliasOmitted() {
        // True only when the name was null as well, because build copies the name into a missing
        // alias.
        return this.alias == null;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder builder(TableRef table) {
        return new Builder(table);
    }

    public static Builder builder(String database, String schema, String name) {
        return new Builder(database, schema, name);
    }

    public static NestedQueryBuilder nestedQuery(QueryNode query) {
        return new NestedQueryBuilder(query);
    }

    public static NestedJoinBuilder nestedJoin(TableRef table) {
        return new NestedJoinBuilder(table);
    }

    public static final class NestedJoinBuilder {

        private String alias = null;
        private final TableRef table;

        public NestedJoinBuilder(TableRef table) {
            this.table = table;
        }

        public NestedJoinBuilder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public TableRef build() {
            // The wrapped table becomes the parent, so getRoot and hasParent see through the
            // "NESTED_JOIN" wrapper; without an alias, build sets the alias to "NESTED_JOIN".
            return TableRef.builder("NESTED_JOIN")
                    .alias(this.alias)
                    .parent(this.table)
                    .build();
        }
    }

    public static final class NestedQueryBuilder {

        private String alias = null;
        private final QueryNode query;

        public NestedQueryBuilder(QueryNode query) {
            this.query = query;
        }

        public NestedQueryBuilder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public TableRef build() {
            // Without an alias, build sets the alias to "NESTED_QUERY", so isAliasOmitted is false
            // for the result.
            return TableRef.builder("NESTED_QUERY")
                    .alias(this.alias)
                    .query(this.query)
                    .build();
        }
    }

    public static final class Builder {
        private String name;
        private String alias = null;
        private TableOption option = null;
        private String database = null;
        private String schema = null;
        private JoinClause join = null;
        private TableRef parent = null;
        private QueryNode query = null;
        private TableInfo info = null;
        private TableExtras extra = null;
        /**
         * When supplied, it must hold at least three elements; build writes into elements 0 to 2
         * of the given array directly.
         */
        private String[] columns = null;
        /**
         * -1 unless set through index or copied from an existing reference.
         */
        private int index = -1;
        private NodeReference ref = null;
        private SyntaxNode nestedRef = null;

        public Builder(String name) {
            this.name = name;
        }

        public Builder(String database, String schema, String name) {
            this.database = database;
            this.schema = schema;
            this.name = name;
        }

        public Builder(TableRef in) {
            this.name = in.getName();
            this.alias = in.getAlias();
            this.option = in.getOption();
            this.database = in.getCatalog();
            this.schema = in.getSchema();
            this.join = in.getJoin();
            this.parent = in.getParent();
            this.query = in.getSubquery();
            this.info = in.getInfo();
            this.extra = in.getExtra();
            // Copied so that build's writes into elements 0 to 2 do not change the source
            // reference's array.
            this.columns = in.getColumns() == null ? null : in.getColumns().clone();
            // Private fields are read directly, because no getters exist for index and nestedRef.
            this.index = in.index;
            this.ref = in.ref;
            this.nestedRef = in.nestedRef;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder option(TableOption option) {
            this.option = option;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder join(JoinClause join) {
            this.join = join;
            return this;
        }

        public Builder parent(TableRef parent) {
            this.parent = parent;
            return this;
        }

        public Builder query(QueryNode query) {
            this.query = query;
            return this;
        }

        public Builder info(TableInfo info) {
            this.info = info;
            return this;
        }

        public Builder extra(TableExtras extra) {
            this.extra = extra;
            return this;
        }

        public Builder columns(String[] columns) {
            this.columns = columns;
            return this;
        }

        public Builder index(int index) {
            this.index = index;
            return this;
        }

        public Builder ref(NodeReference ref) {
            this.ref = ref;
            return this;
        }

        public Builder nestedRef(SyntaxNode nestedRef) {
            this.nestedRef = nestedRef;
            return this;
        }

        public TableRef build() {
            // Without an explicit array, the name parts are packed in a fixed order, so columns[0]
            // is database, columns[1] is schema and columns[2] is name.
            if (this.columns == null) {
                this.columns = new String[]{this.database, this.schema, this.name};
            } else {
                // Database and schema are merged with array elements 0 and 1 through
                // StringUtil.defaultIfNull and written back, so the fields and the array stay
                // equal.
                this.database = StringUtil.defaultIfNull(this.database, this.columns[0]);
                this.columns[0] = this.database;
                this.schema = StringUtil.defaultIfNull(this.schema, this.columns[1]);
                this.columns[1] = this.schema;
                // The builder's name always overwrites element 2, so renaming through name(...) on
                // a copied builder updates the array too.
                this.columns[2] = this.name;
            }
            // Every built reference gets an alias unless its name is also null.
            if (this.alias == null)
                this.alias = this.name;
            return new TableRef(this);
        }
    }
}
