/*
 * Wraps an HTTP response entity so its content stream is gunzipped as it is read, adding nothing
 * to the Apache HttpClient base class.
 */
package com.melteVan.core;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;

/**
 * A gzip-encoded response body, read decompressed.
 */
public class GzipResponseEntity extends GzipDecompressingEntity {

    public GzipResponseEntity(HttpEntity entity) {
        super(entity);
    }
}
