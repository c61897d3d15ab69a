package org.bratebex.lovefmguinee2;

/**
 * A buddy whose presence MyAppObserver.notifyBuddyState reports (the app keeps no buddy list).
 */
class MyBuddy {
}
