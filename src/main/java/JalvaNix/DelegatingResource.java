/*
 * Forwards frame access and request handling to another resource handler that resolve looks up by
 * file name, then points that handler's frame at the resolved directory and path; resolve must run
 * before getFrame or handle, since the delegate is null until then.
 */
package JalvaNix;

class DelegatingResource implements ResourceHandler {
    private String location;
    private String fileName;
    private String requestPathPrefix;
    private ResourceHandler delegate = null;

    @Override
    public ResourceFrame getFrame() {
        return this.delegate.getFrame();
    }

    @Override
    public void handle(ODataRequest odataRequest) throws PrefixedException {
        this.delegate.handle(odataRequest);
    }

    public DelegatingResource(String location, String requestPathPrefix) throws PrefixedException {
        this.location = location;
        this.requestPathPrefix = requestPathPrefix;
        // The key that resolve looks up is the location's base name and extension joined by a dot.
        this.fileName = FileNames.getBaseName(location) + '.' + FileNames.getExtension(location);
    }

    public boolean isResolved() {
        return this.delegate != null;
    }

    public void resolve(ODataRequest odataRequest) throws PrefixedException {
        this.delegate = odataRequest.findResource(this.fileName);
        applyPaths(odataRequest, this.delegate, this.requestPathPrefix, this.location);
    }

    public static void applyPaths(ODataRequest odataRequest, ResourceHandler resource, String requestPathPrefix, String location) {
        try {
            location = XmlEscaper.normalizePath(XmlEscaper.resolvePath(odataRequest, requestPathPrefix, location));
            // Everything before the last slash becomes the directory; a slash only at index 0, or
            // no slash at all, gives an empty directory.
            int pos = location.lastIndexOf('/');
            if (pos > 0) {
                requestPathPrefix = location.substring(0, pos);
            } else {
                requestPathPrefix = "";
            }
        } catch (Exception e) {
            // keep the paths resolved so far
        }
        // If resolving throws, the prefix and location passed in are applied unchanged.
        resource.getFrame().setDirectory(requestPathPrefix);
        resource.getFrame().setPath(location);
    }
}
