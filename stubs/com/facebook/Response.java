// Stand-in for the Facebook SDK 3.x Response (the Graph API is not rebuilt).
package com.facebook;

/**
 * Empty here; the SDK's Response also offers getError and getGraphObject.
 */
public class Response {
}
