package JalvaNix;

import java.util.Enumeration;
import java.util.Hashtable;

public class IncludeTag implements StatementVisitor {
	/**
	 * Every tag name under which this include tag is recognised.
	 */
	static final TagNames INCLUDE_NAMES = new TagNames("include", "rsb:include", "api:include", "arc:include");

	private String name = null;
	private PathNode tagContext;
	private ValueExpression fileRef;
	private Hashtable cache = new Hashtable();
	private Hashtable contentCache = new Hashtable();
	private String language = null;
	private String basePath = null;

	public IncludeTag(PathNode tagContext) throws TagException {
		super();
		this.tagContext = tagContext;
		this.name = INCLUDE_NAMES.resolve(tagContext);
		basePath = this.tagContext.kind.directory;
		
		Enumeration enumeration = this.tagContext.tagAttributes.elements();
		
		TagAttribute condition;
		String attributeName;
		String value;
		
		boolean resolveLocal = false;
		
		while (enumeration.hasMoreElements()) {
			condition = (TagAttribute) enumeration.nextElement();
			attributeName = condition.getName();
			value = condition.getValue();
			
			// Any attribute whose name starts with "file" or "document", in any case, sets the
			// file; a later one replaces an earlier one. The other prefixes match
			// case-sensitively.
			if (attributeName.toLowerCase().startsWith("file") || attributeName.toLowerCase().startsWith("document")) {
				this.fileRef = new ValueExpression(value, this.tagContext);
			} else if (attributeName.startsWith("resolvelocal")) {
				if (value.toLowerCase().equals("true")) {
					resolveLocal = true;
				}
			} else if (attributeName.startsWith("language")) {
				this.language = value;
			} else {
				// Any other attribute fails construction.
				throw new TagException(getName(), "Unknown attribute " + attributeName + ".", this.tagContext);
			}
		}
		
		// When a language is set, the file must also be set and must not be empty.
		if (this.language != null && (this.fileRef == null || this.fileRef.toString().equals(""))) {
			throw new TagException(getName(), "The file to be included must be specified when language is set.", this.tagContext);
		}
		
		// resolve the file against the base path only and hand its root node to the parent element
		if (resolveLocal && language == null && fileRef != null)
		{
			// No request exists yet, so the file is resolved with a null request and the base path
			// as home directory.
			ParsedScript parseCache = resolveFile(null, fileRef.toString(), true);
			if (parseCache != null) {
				this.tagContext.getParent().userData = parseCache.getRootNode();
			}
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see JalvaNix.StatementVisitor#visit(JalvaNix.ODataRequest)
	 */
	@Override
	public void visit(ODataRequest request) throws PrefixedException {
		
		// nothing is run when a script language is set
		if ( this.language != null) {
			return;
		}
		
		// The include is bracketed by enter and leave so that failures are reported against this
		// tag; leave runs even on error.
		request.setPosition(this.tagContext.ordinal);
		request.enter(this);
		try {
			IncludeTag.processInclude(this,  request);
		} catch (PrefixedException e) {
			request.fail(this, e);
			throw e;
		} finally {
			request.leave(this);
		}
	}
	
	static public void processInclude(IncludeTag include, ODataRequest request) throws PrefixedException {
		// nothing is run when a script language is set
		if ( include.language != null) {
			return;
		}
		
		// return if we can not find the file 
		if (include.fileRef == null)
			return;
		// The file expression is evaluated per request; a null result from resolveFile means there
		// is nothing to include.
		ParsedScript parseCache = include.resolveFile(request, include.fileRef.evaluate(request), false);
		if (parseCache == null)
			return;
		
		// we have a safety check for include loops, if the include stack 
		// reaches more than 200 then we throw an error 
		if (request.state.scriptStack.size() > 200)
			throw new TagException(include.getName(), "Unable to include file because scripts circular references.", include.tagContext);
			
		// push the new root node to the stack
		request.state.scriptStack.push(parseCache.getRootNode());
		// The pop in finally keeps the script stack balanced even when the included script throws.
		try {
			// interpret the new root node
			parseCache.execute(request);
		} finally {
			// pop root node from the stack
			request.state.scriptStack.pop();
		}
	}

	/**
	 * Returns the script language.
	 */
	public String getLanguage() {
		return this.language;
	}
	
	/**
	 * Returns the source code of the included file independent of 
	 * parameters or variables, you have to do that your self.
	 */
	public String getContent() throws TagException {
		
		// The file attribute must have been given, because fileRef is used here directly.
		String fullPath = XmlEscaper.resolvePath(null, this.basePath, this.fileRef.toString());
		
		// Content is cached per resolved path for the lifetime of this tag and never re-read.
		if (this.contentCache.containsKey(fullPath)) {
			return (String)this.contentCache.get(fullPath);
		}
		
		String content = null;
		try {
			content = XmlEscaper.readFile((RequestContext) null, fullPath);
		} catch (PrefixedException e) {
			throw new TagException(getName(), "Unable to read the file specified in include." + StringUtil.getMessage(e), this.tagContext);
		}
		
		this.contentCache.put(fullPath, content);
		return content;
	}

	/**
	 * Loads the script of the given file, or returns it from the cache 
	 * if it was loaded before. Returns null if no file is given.
	 * 
	 * if useBasePath is set, only the basePath is used as home directory.
	 */
	private ParsedScript resolveFile(ODataRequest request, String file, boolean useBasePath) throws TagException {
		try {
			String originalFile = file;
			// The cache key is the name as given, before prefix stripping and path resolution, so
			// two spellings of one file are loaded separately.
			String cacheKey = file;
			
			// check if we stored before, yes then return
			if (this.cache.containsKey(cacheKey)) {
				return (ParsedScript)this.cache.get(cacheKey);
			}
	
			if (file == null || file.equals(""))
				return null;
			
			String basePath = this.basePath;
	
			// strip the compiled:// prefix
			if (file.startsWith("compiled://")) {
				file = file.substring("compiled://".length());
			}
	
			// A path with '~' resolves against the home directory and also replaces originalFile;
			// other paths resolve against the base path, and originalFile keeps the caller's text.
			if (file.indexOf('~') != -1) {
				file = XmlEscaper.resolveHome(request, file);
				originalFile = file;
			} else if (basePath != null) {
				file = XmlEscaper.resolvePath(request, basePath, file);
			}
	
			String fullPath = file;
			String homeDir = XmlEscaper.getHomeDir(file);
			
			// these lines of code take fullPath and break it into base dir and file name.
			if (request != null) {
				PathParts parts = XmlEscaper.splitPath(request, file);
				homeDir = parts.homeDir;
				fullPath = parts.path;
			}
			
			// The tag's base path overrides any home directory taken from the split.
			if (useBasePath) {
				homeDir = basePath;
			}
			
			// --- CACHE FOR COMPILED SCRIPT ---
			
			ParsedScript result = null;
			
			// check if we have compiled script files to include!
			if (FeatureFlags.isEnabled(1)) {
				result = XmlEscaper.loadScript(request, fullPath, homeDir);
			}

			// --- LOAD THE SOURCE INSTEAD ---
			
			if (result == null) {
				result = XmlEscaper.loadSource(request, file, this.basePath, originalFile);
			}
			
			if (result == null) {
				result = XmlEscaper.loadScript(request, fullPath, homeDir);
			}
			
			// --- COMPILE THE CONTENT ---
			
			if (result == null) {
				// As a last resort, the script is compiled from the resolved path.
				CompiledScript script = new CompiledScript(fullPath, homeDir);
				script.compile();
				result = script;
			}
	
			// --- APPEND THE INCLUDE DEPENDANCIES ---
			
			if (result instanceof CompiledScript && this.tagContext != null) {
				// The root of a CompiledScript is attached under this tag; the cache below keeps
				// that from repeating for the same key.
				PathNode includedRoot = ((CompiledScript)result).rootNode;
				this.tagContext.appendChild(includedRoot);
				includedRoot.setParent(this.tagContext);
			}
			
			// store the file content
			this.cache.put(cacheKey, result);
			
			return result;
		} catch (Exception e) {
			// Every failure, including path resolution, becomes a TagException naming the file.
			throw new TagException(getName(), "Could not include file " + file + ". " + StringUtil.getMessage(e), this.tagContext);
		}
	}
		
	/**
	 * Returns the tag name this include was declared with.
	 */
	public String getName() { 
		return this.name;
	}
}
