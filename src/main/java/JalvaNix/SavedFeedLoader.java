package JalvaNix;

import java.util.Vector;

/**
 * This is for loading saved feeds from cached
 * entities.  The items retrieved from the cache
 * are merged into the result items of the context.
 */
public class SavedFeedLoader implements FeedLoader {
	private String baseUrl;
	private String suffix = "";
	private String resolvedUrl;
	/**
	 * Creates a loader for the entity feed.
	 */
	public SavedFeedLoader(String baseUrl) {
		this.baseUrl = baseUrl;
	}


	/**
	 * Load the data from the saved feed into the importer context.
	 */
	@Override
	public void loadFeedInto(ODataRequest context, boolean reset)
		throws PrefixedException
	{
		resolvedUrl = baseUrl + suffix;

		Vector feed  = null;
		SavedFeedStore saved = null;
		String key = "";
		int ndx = 0;

		// Matches the prefix anywhere in the URL. The memory prefix is tested first, so it wins if
		// both appear.
		if (resolvedUrl.indexOf("rsbcache://local/mem/") != -1)
		{
			feed = (Vector) context.cache.get(resolvedUrl);
		}
		else if (resolvedUrl.indexOf("rsbcache://local/disk/") != -1)
		{
			// The key is unescaped before serving as both the store name and the feed key.
			key = resolvedUrl.substring("rsbcache://local/disk/".length());
			ndx = SavedFeedStore.DEFAULT_MODE;
			saved = new SavedFeedStore((String) context.contextStack.peek(),
				  				       XmlEscaper.unescape(key));
			saved.feedKey = XmlEscaper.unescape(key);
			saved.saveMode = ndx;
			saved.feedType = SavedFeedStore.DISK_TYPE;
			saved.load(context);
			feed = saved.getFeed();
		}
		else
		{
			throw new PrefixedException("rsb:saved_feed",
				"The URL specified '" + resolvedUrl + "', is not a valid Acme saved feed URL.");
		}

		// An empty feed adds nothing and raises no error; only a missing feed is an error.
		if (feed != null)
		{
			Object obj = null;
			AttributeItem parent = null;
			AttributeItem searchItem = null;
			if (feed.size() > 0)
			{
				parent = context.getResultItem();
				searchItem = context.getSearchItem();
				// The first item fills the context's result item. Each later item becomes a
				// separate result.
				parent.mergeFrom((AttributeItem) (feed.get(0)), true);
				for (int n = 1; n < feed.size(); n++)
				{
					obj = feed.get(n);
					// Cleared first so fields from the previous item do not carry into the next
					// result.
					searchItem.clearValues("*");
					searchItem.mergeFrom((AttributeItem) obj, true);
					context.addResult(searchItem);
				}
			}
		}
		else
		{
			throw new PrefixedException("rsb:saved_feed",
				"The feed '" + resolvedUrl + "' is not one of the saved feeds.");
		}
	}
}
