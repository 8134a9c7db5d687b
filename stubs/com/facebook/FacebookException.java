// Stand-in for the Facebook SDK's FacebookException: no Facebook behind it.
package com.facebook;

public class FacebookException extends RuntimeException {
}
