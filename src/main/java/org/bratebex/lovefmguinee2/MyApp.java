/*
 * Sets up the pjsua2 library. init creates and starts one shared static Endpoint with a UDP
 * transport, addAcc creates accounts on it and keeps them in accList, and deinit clears the list
 * and destroys the endpoint. init must come before addAcc. Errors in init are only printed, so the
 * steps after a failing one don't run and ep may be set without being started.
 */
package org.bratebex.lovefmguinee2;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * The pjsua application: one endpoint with a UDP SIP transport, and its accounts.
 */
class MyApp {
    public static Endpoint ep = null;
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    private MyLogWriter logWriter;

    public void init(MyAppObserver obs, String app_dir) {
        observer = obs;

        try {
            ep = new Endpoint();
            // libCreate, libInit, transportCreate and libStart must run in this order, since a
            // transport needs the initialised library.
            ep.libCreate();

            EpConfig epConfig = new EpConfig();
            // Held in a field, which keeps the writer reachable while the library holds it.
            logWriter = new MyLogWriter();
            epConfig.getLogConfig().setWriter(logWriter);
            ep.libInit(epConfig);

            // SIP transport on any free port
            TransportConfig sipTpConfig = new TransportConfig();
            sipTpConfig.setPort(0);
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);

            ep.libStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed create returns null and leaves accList unchanged, so callers must check for
            // null.
            return null;
        }

        accList.add(acc);
        return acc;
    }

    public void deinit() {
        // The list is cleared before the library is destroyed, and ep is nulled so that a second
        // deinit does nothing.
        accList.clear();
        if (ep != null) {
            ep.libDestroy();
            ep = null;
        }
    }
}
