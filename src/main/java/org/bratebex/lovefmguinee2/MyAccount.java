package org.bratebex.lovefmguinee2;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;

/**
 * A SIP account made from its configuration, which it keeps.
 */
class MyAccount extends Account {
    public AccountConfig cfg;

    MyAccount(AccountConfig config) {
        super();
        cfg = config;
    }
}
