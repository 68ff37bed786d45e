/*
 * Combines the query, write and admin bitmap contracts into one interface.
 */
package org.welbevik.bitmap.service;

public interface BitmapService extends BitmapQueryService, BitmapWriteService, BitmapAdminService {
}
