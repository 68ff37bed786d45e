/*
 * Contract for admin requests that check their own fields before use.
 */
package org.welbevik.client;

public interface AdminRequest {

  boolean validateRequest();
}
