/*
 * Stand-in for db4o's EmbeddedConfiguration (db4o is not served by any reachable registry). The
 * app passes the default configuration on unchanged, so it holds no settings.
 */
package com.db4o.config;

/**
 * Empty here, unlike db4o's, which holds settings.
 */
public interface EmbeddedConfiguration {
}
