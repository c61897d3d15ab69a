package org.bratebex.lovefmguinee2;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Observer class to get SIP events notification.
 *
 */
interface MyAppObserver {
    /**
     * Notify application when registration state has changed.
     *
     * @param code SIP status code.
     * @param reason SIP reason phrase.
     * @param expiration Expiration interval in second, or -1 for unregistration.
     */
    public void notifyRegState(pjsip_status_code code,
                               String reason,
                               int expiration);

    /**
     * Notify application when invite state has changed.
     *
     * @param call The call instance where the state has changed.
     */
    public void notifyCallState(MyCall call);

    /**
     * Notify application when incoming call has been received.
     *
     * @param call The call instance where the call arrives.
     */
    public void notifyIncomingCall(MyCall call);


    /**
     * Notify application when buddy state has changed.
     *
     * @param buddy The buddy instance that changed its state.
     */
    public void notifyBuddyState(MyBuddy buddy);
}
