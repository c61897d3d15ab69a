// Stand-in for the Facebook SDK 3.x GraphUser (the Graph API is not rebuilt).
package com.facebook.model;

/**
 * Only getId here; the SDK's GraphUser also gives name and other fields.
 */
public interface GraphUser {
	String getId();
}
