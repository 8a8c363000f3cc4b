package net.duohuo.dhroid.net.cache;

/**
 * How DhNet uses cached bodies. Without a policy it uses the network only and stores nothing.
 */
public enum CachePolicy {
	/** Deliver the cached body only; no network request. */
	POLICY_CACHE_ONLY,
	/** Network first; the cached body is delivered only when the request fails. */
	POLICY_ON_NET_ERROR,
	/** Deliver the cached body, then the network reply. */
	POLICY_BEFORE_AND_AFTER_NET,
	/** Deliver the cached body if there is one and only refresh the cache; else deliver the network reply. */
	POLICY_CACHE_AndRefresh
}
